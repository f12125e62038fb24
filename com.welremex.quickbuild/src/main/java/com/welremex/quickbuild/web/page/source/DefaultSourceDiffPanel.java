/*
 * Builds a Wicket panel that shows two versions of a source file as one HTML diff table, with each
 * line marked as kept, removed or added. On initialization it picks a header fragment based on
 * page mode and renders the whole table once into an unescaped Label. Both line arrays are
 * highlighted with a jhighlight renderer chosen by file type, or only escaped when there is none.
 * They are then diffed, and each diff block becomes table rows holding both line numbers, a marker
 * and the text. In page mode, startBlock is set during rendering and read later by the head script
 * that scrolls to that block's anchor.
 */
package com.welremex.quickbuild.web.page.source;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.web.page.source.diff.DiffBlock;
import com.welremex.quickbuild.web.page.source.diff.DiffBlock.BlockType;
import com.welremex.quickbuild.web.page.source.diff.DiffChunk;
import com.welremex.quickbuild.web.page.source.diff.DiffLine;
import com.welremex.quickbuild.web.page.source.diff.Difference;
import com.uwyn.jhighlight.renderer.Renderer;
import com.uwyn.jhighlight.renderer.XhtmlRendererFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.tools.generic.EscapeTool;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;

public class DefaultSourceDiffPanel extends Panel {
	private final String title;

	private final String sourceType;

	private final String[] revised;

	private final String[] original;

	private final boolean pageMode; 
	
	public DefaultSourceDiffPanel(String id, String title, String sourceType,
			String[] revised, String[] original, boolean pageMode) {
		super(id);
		this.title=title;
		this.sourceType=sourceType;
		this.revised=revised;
		this.original=original;
		this.pageMode=pageMode;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		// Both branches add the same title bar under the id "sourcetitle", so each of the two
		// fragments must contain that id; only the fragment markup differs.
		if (pageMode) {
			Fragment fragment = new Fragment("header", "titleWithNavsFrag", this);
			fragment.add(createTitleBar("sourcetitle", title));
			add(fragment);
		} else {
			Fragment fragment = new Fragment("header", "titleFrag", this);
			fragment.add(createTitleBar("sourcetitle", title));
			add(fragment);
		}

		add(createContent("sources", sourceType, revised,original));
		// Needed because renderHead passes getMarkupId() to the client-side onSourceDiffReady
		// hook, which has to find this element in the page.
		setOutputMarkupId(true);
	}
    /**
     * One table row. A line number of -1 marks a side where the line does not exist and is shown
     * as a blank cell. isFirst and isLast mark the edges of a block.
     */
    static class SingleLine {
        int origNo;
        int revisedNo;
        String symbol;
        String text;
        String trClass;
        boolean isFirst;
        boolean isLast;
    }

	protected Component createTitleBar(String id, final String title) {
		return new Label(id, title);
	}
	/**
	 * Index of the diff block that the page scrolls to. singleColumnContent overwrites it with the
	 * first non-equal block only while it is 0, so with the initial 1 it changes only if
	 * setStartBlock(0) runs before onInitialize.
	 */
	private int startBlock=1;

	public Component createContent(String id, String sourceType,String[] revised,String[] original) {
		Label content;
		content = new Label(id, renderContent(sourceType,revised,original)) {
			private static final long serialVersionUID = 1L;

			@Override
			public void renderHead(IHeaderResponse response) {
				super.renderHead(response);
				// Runs after onInitialize has already rendered the content, so this reads
				// startBlock as it stands after singleColumnContent. It targets the block-N anchor
				// that renderSingleLine writes.
				if(pageMode)
					response.renderOnLoadJavaScript("window.location.href='#block-" + startBlock + "';");
			}
		};

		// The model holds ready-made HTML, including escaped or highlighted source, so Wicket must
		// not escape it again.
		return content.setEscapeModelStrings(false);
	}

	protected String renderContent(String sourceType, String[] revised, String[] original)
	{
		// The arguments are reordered here on purpose, because singleColumnContent takes original
		// before revised.
		return singleColumnContent(sourceType,original, revised);	
	}
	
	protected String singleColumnContent(String sourceType, String[] original, String[] revised) {
		long begin = System.currentTimeMillis();

		String[] originalRendered;
		String[] revisedRendered;
		// If there is no renderer for this type, each line is escaped on its own. Otherwise the
		// whole file is highlighted as one text, so constructs that span several lines are colored
		// in context.
		Renderer renderer = XhtmlRendererFactory.getRenderer(sourceType);
		if (renderer == null) {
			originalRendered = renderAsText(original);
			revisedRendered = renderAsText(revised);
		} else {
			originalRendered = renderAsHtml(Joiner.on("\n").join(original), renderer);
			revisedRendered = renderAsHtml(Joiner.on("\n").join(revised), renderer);
		}

		Difference diff = new Difference();
		// The diff runs on the rendered strings, not the raw lines, so equal blocks can later
		// reuse the rendered text.
		diff.diff(originalRendered, revisedRendered);
		
		List<DiffBlock> blocks = diff.getBlocks();
		
		StringBuffer sb = new StringBuffer();
		sb.append("<div class='source-table-wrapper'><table>");
		int changeNum = 0;
		for (int i = 0; i < blocks.size(); i++) {
            DiffBlock block = blocks.get(i);
            // Only change blocks get a changeNum. For blocks EQUAL, MODIFY, EQUAL, INSERT, the
            // blockNum values are 0 to 3 and the changeNum values are 0, 1, 0, 2.
            if(block.getType() != BlockType.EQUAL && startBlock==0)
            	startBlock = i;
            if (block.getType() == BlockType.EQUAL) {
            	sb.append(renderBlock(i, 0, blocks.get(i), original, revised));
            } else {
            	changeNum += 1;
            	sb.append(renderBlock(i, changeNum, blocks.get(i), original, revised));
            }

		}
		sb.append("</table></div>");
		
		long end = System.currentTimeMillis();
		if (Context.getLogger().isDebugEnabled()) {
			Context.getLogger().debug("Rendering diff content to html cost " + (end - begin) + " millis");
		}

		return sb.toString();
	}

	// escapes the line and wraps it in plain, non-highlighted markup
	String simpleProcessSourceLine(String line) {
		// Escapes HTML first and then turns each tab into four spaces. The bold pre wrapper marks
		// these lines as plain text, with no highlighting.
		EscapeTool escape=new EscapeTool();
		
		String src = escape.html(line);
		
		src = StringUtils.replace(src, "\t", "    ");
		StringBuffer sb=new StringBuffer();
		sb.append("<pre>");
		sb.append("<b>").append(src).append("</b>");
		sb.append("</pre>");
		return sb.toString();
	}

	String[] renderAsText(String[] lines) {
		String[] result;
		result = new String[lines.length];
		for (int i = 0; i < lines.length; i++) {
			result[i] = simpleProcessSourceLine(lines[i]);
		}

		return result;
	}

	/**
	 * Turns one block into rows. Equal blocks pair the two sides line by line and reuse the diff
	 * text. Changed rows instead re-escape the raw source line at the same index, so they lose
	 * highlighting.
	 */
	String renderBlock(int blockNum, int changeNum, DiffBlock block, String orignal[], String revised[]) {
		DiffChunk originalChunk = block.getOriginal();
		DiffChunk revisedChunk = block.getRevised();

		List<SingleLine> rows = Lists.newArrayList();
		/*
		 * for equal block, 
		 * we don't show diff marks ('+/-') again.
		 */
		if (block.getType() == BlockType.EQUAL) {
			// This relies on the revised chunk of an equal block having at least as many lines as
			// the original chunk.
			for (int i = 0; i < originalChunk.getLength(); i++) {
				DiffLine origLine = originalChunk.getLines().get(i);
				DiffLine revLine = revisedChunk.getLines().get(i);
				
				SingleLine single = new SingleLine();
				single.origNo = origLine.getLineNo() + 1;
				single.revisedNo = revLine.getLineNo() + 1;
				single.symbol = "";
				single.text = origLine.getText();
				single.trClass = "";
				if (i == 0)
					single.isFirst = true;
				if (i + 1 == originalChunk.getLength())
					single.isLast = true;
				rows.add(single);
			}
		} else {
			if (originalChunk != null) {
				for (int i = 0; i < originalChunk.getLength(); i++) {
					DiffLine origLine =originalChunk.getLines().get(i);

					SingleLine single = new SingleLine();
					single.origNo = origLine.getLineNo() + 1;
					single.revisedNo = -1;
					single.symbol = "-";
					// Line numbers index the raw array. A number at or past its end gives an empty
					// cell instead of an exception.
					if (origLine.getLineNo() < orignal.length) {
						single.text = simpleProcessSourceLine(orignal[origLine.getLineNo()]);
					} else {
						single.text="";
					}
					single.trClass = block.getType() == BlockType.MODIFY ? "mdelete" : "delete";
					if (i == 0)
						single.isFirst = true;
					// In a MODIFY block the deleted rows get only the first mark and the inserted
					// rows get only the last mark. With 2 removed lines and 1 added line the rows
					// are -, -, +, with first on row 0 and last on row 2, framing the pair as one
					// group.
					if (block.getType() == BlockType.DELETE && i + 1 == originalChunk.getLength())
						single.isLast = true;
					rows.add(single);
				}
			}
			if (revisedChunk != null) {
				for (int i = 0; i < revisedChunk.getLength(); i++) {
					DiffLine revLine = revisedChunk.getLines().get(i);

					SingleLine single = new SingleLine();
					single.origNo = -1;
					single.revisedNo = revLine.getLineNo() + 1;
					single.symbol = "+";
					if (revLine.getLineNo() < revised.length)
						single.text = simpleProcessSourceLine(revised[revLine.getLineNo()]);
					else
						single.text = "";
					single.trClass = block.getType() == BlockType.MODIFY ? "minsert" : "insert";
					// A MODIFY block already got its first mark on its first deleted row, so only
					// a pure INSERT block marks its first added row.
					if (block.getType() == BlockType.INSERT && i == 0)
						single.isFirst = true;
					if (i + 1 == revisedChunk.getLength())
						single.isLast = true;
					rows.add(single);
				} 
			}
		}
		StringBuffer sb = new StringBuffer();
		for (SingleLine each : rows) {
			sb.append(renderSingleLine(block, each, blockNum, changeNum)).append("\n");
		}
		return sb.toString();
	}

	String renderSingleLine(DiffBlock diffBlock, SingleLine Line, int blockNum, int changeNum) {
		StringBuffer sb = new StringBuffer();

		String trClass;
		if (diffBlock.getType() == BlockType.EQUAL)
			trClass = "";
		else
			trClass="change-section ";
		// For example, the first row of change 1 in a MODIFY block becomes "source-line
		// change-section mdelete first". Equal rows end up with just "source-line" plus any first
		// or last marks.
		sb.append("<tr class='source-line ").append(Line.trClass==null?trClass:trClass + Line.trClass);
		if (Line.isFirst)
			sb.append(" first");
		if (Line.isLast)
			sb.append(" last");
		sb.append("' ");

		// add id and data for change block
		if (Line.isFirst && changeNum > 0) {
			// Only the opening row of a change block gets this id and the number that client-side
			// navigation between changes can use.
			sb.append("id='change-block-").append(changeNum).append("'");
			sb.append(" data-change-num=").append(changeNum).append(" ");
		}

		sb.append(">");
		// original no
		sb.append("  <td class='line-anno line-no original'>")
				.append(Line.origNo > 0 ? String.valueOf(Line.origNo) : "&nbsp;");
		if (Line.isFirst && diffBlock.getType() != BlockType.EQUAL) {
			/*
			 * anchor for block navigation, 
			 * only added to the first line of a diff block
			 */
			sb.append("<a name='block-" + blockNum + "'>"+"</a>");
		}
		sb.append("</td>");
		
		// revised no
		sb.append("  <td class='line-anno line-no revised'>")
				.append(Line.revisedNo > 0 ? String.valueOf(Line.revisedNo) : "&nbsp;")
				.append("</td>");

		// change type for single line
		sb.append("  <td class='line-action'>")
		  .append("<div class='action-wrapper'>")
		  .append(Strings.isNullOrEmpty(Line.symbol) ? "&nbsp;" :Line.symbol)
		  .append("</div></td>");
			
		// line content
		sb.append("  <td class='line-content'>")
		  .append("<div class='content-wrapper'>")
		  .append(Line.text).append("</div></td>");
				
		sb.append("</tr>");

		return sb.toString();
	}

	String[] renderAsHtml(String source, Renderer renderer) {
		String[] result;

		source = renderSource(renderer, source);
		// Drops everything up to and including the first newline of the highlighter output. If
		// there is no newline, indexOf returns -1 and the whole string is kept.
		source = source.substring(source.indexOf("\n") + 1);

		String separator = "<br />\n";
		// Example: "X\nA<br />\n<br />\nB" yields ["A", "&nbsp;", "B"], so blank lines still take
		// up a table row.
		result = StringUtils.splitByWholeSeparator(source, separator);
		// fill empty lines with &nbsp; so they are still rendered
		for (int i = 0; i < result.length; i++) {
			// Lines that hold only whitespace are also replaced, so a row keeps its height.
			if (result[i].trim().length() == 0)
				result[i] = "&nbsp;";
		}

		return result;
	}

	public static String renderSource(Renderer renderer, String source) {
		try {
			InputStream is = new ByteArrayInputStream(source.getBytes("UTF-8"));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Runs in fragment mode with an empty name, encoding and decoding as UTF-8 on both
			// sides. An IOException is rethrown unchecked, which aborts rendering.
			renderer.highlight("", is, baos, "UTF-8", true);
			baos.flush();
			return new String(baos.toByteArray(), "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public int getStartBlock() {
		return startBlock;
	}

	/**
	 * This only has an effect when it is called before onInitialize, because that is when the
	 * content is rendered.
	 */
	public void setStartBlock(int startBlock) {
		this.startBlock = startBlock;
	}

	public String getTitle() {
		return title;
	}

	public String getSourceType() {
		return sourceType;
	}

	public String[] getRevised() {
		return revised;
	}

	public String[] getOriginal() {
		return original;
	}

	@Override
	public void renderHead(IHeaderResponse response) {
		super.renderHead(response);
		// Runs on every render of the panel, independent of pageMode, so the client hook always
		// receives this panel's markup id.
		response.renderOnDomReadyJavaScript(String.format("onSourceDiffReady('%s');", getMarkupId()));
	}
}
