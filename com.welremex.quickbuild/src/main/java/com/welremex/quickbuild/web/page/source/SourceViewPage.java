/*
 * A Wicket page that shows a text file as an HTML table of numbered lines and marks chosen line
 * ranges (blocks) with a colour and a tooltip. The text comes either from a build's repository,
 * through readSource and the page parameters, or straight from the constructor arguments.
 * onInitialize trims the lines and then either runs them through a JHighlight renderer picked by
 * source type or HTML-escapes them. renderContent and renderBlock then walk the blocks in their
 * sorted order and emit rows with named anchors, and renderHead scrolls to startLine. The static
 * helpers build parameters and URLs with the same keys that readSource reads.
 */
package com.welremex.quickbuild.web.page.source;

import com.google.common.base.Strings;
import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.repositorysupport.Revision;
import com.welremex.quickbuild.repositorysupport.SourceViewSupport;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.web.page.BasePage;
import com.uwyn.jhighlight.renderer.Renderer;
import com.uwyn.jhighlight.renderer.XhtmlRendererFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.mapper.parameter.PageParameters;

@SuppressWarnings("serial")
public class SourceViewPage extends BasePage {

	private static final long serialVersionUID = 1L;

	/**
	 * These parameter keys are shared by paramsFor, url4Revision, url4Edition and readSource, so
	 * renaming one changes the page's URLs.
	 */
	public static final String BUILD_ID = "build";
	
	public static final String REPOSITORY = "repository";

	public static final String FILE_PATH = "file";
	
	public static final String FILE_EDITION = "edition";
	
	/**
	 * Permission is checked before Context.push, so a refused request leaves the context
	 * untouched. The pop in finally keeps push and pop paired even when the repository lookup or
	 * read throws.
	 */
	private static String[] readSource(PageParameters params) {
		Long buildId = params.get(BUILD_ID).toLong();
		String repositoryName = params.get(REPOSITORY).toString();
		String filePath = params.get(FILE_PATH).toString();
		String fileEdition = params.get(FILE_EDITION).toString();
		
		Build build = Quickbuild.getInstance(BuildManager.class).load(buildId);
		if (!SecurityHelper.hasPermission(build.getConfiguration(), ConfigurationPermission.VIEW_SOURCE.name())) {
			throw new AccessDeniedException("You have no permission to access the source code for configuration "
					+ build.getConfiguration().getPathName());
		} 
		
		try {
			Context.push(build);

			Repository<? extends Revision> repository = build.getRepository(repositoryName);
			if (repository == null)
				throw new QuickbuildException("Repository '" + repositoryName + "' is not found.");

			SourceViewSupport sourceViewSupport = repository.getSourceViewSupport();
			if (sourceViewSupport == null)
				throw new QuickbuildException("Source view of repository '" + repositoryName + "' is not supported.");

			List<String> sourceLines; 
			// A missing or empty edition reads the file at the repository's current revision; any
			// other value is handed to the source view support as the edition.
			if (Strings.isNullOrEmpty(fileEdition)) {
				Revision revision = repository.getRevision();
				sourceLines = sourceViewSupport.readSourceByRevision(filePath, revision);
			} else {
				sourceLines = sourceViewSupport.readSourceByEdition(filePath, fileEdition);
			}
			// A null read gives an empty array, so the page renders an empty table rather than
			// failing.
			if (sourceLines == null)
				sourceLines = new ArrayList<>();
			return sourceLines.toArray(new String[sourceLines.size()]);
		} finally {
			Context.pop();
		}
	}
	
	/**
	 * Never null once a constructor has run, and sorted in the order Block's compareTo defines.
	 */
	private Block[] blocks;

	/**
	 * The line anchor the browser jumps to on load, set at the end of onInitialize.
	 */
	private int startLine;
	
	private String title;
	
	private String sourceType;

	private String[] sourceLines;
	
	private int toLine;
	
	/**
	 * Encodes only the value, for example key "file" and value "a b/c.java" give
	 * "file=a+b%2Fc.java". UTF-8 is a charset every JVM must support.
	 */
	static String appendUrl(String key, String value) {
		try {
			return new StringBuffer().append(key).append("=").append(URLEncoder.encode(value, "UTF-8")).toString();
		} catch (UnsupportedEncodingException e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
	}
	
	public static PageParameters paramsFor(Long buildId, String repository, String filePath) {
		return paramsFor(buildId, repository, filePath, null);
	}

	public static PageParameters paramsFor(Long buildId, String repository, String filePath, String edition) {
		PageParameters params = new PageParameters();
		params.add(BUILD_ID, buildId);
		params.add(REPOSITORY, repository);
		params.add(FILE_PATH, filePath);
		// The edition is left out when null or empty, so readSource falls back to the current
		// revision.
		if (!Strings.isNullOrEmpty(edition))
			params.add(FILE_EDITION, edition);
		return params;
	}
	
	/**
	 * Outside a request cycle no Wicket URL can be made, so the URL is written by hand from the
	 * configured server URL with its trailing slashes stripped. Inside a cycle Wicket builds it
	 * from paramsFor.
	 */
	public static String url4Revision(Long buildId, String repository, String filePath) {
		RequestCycle cycle = RequestCycle.get();
		if (cycle == null) {
			StringBuffer sb = new StringBuffer();
			sb.append(StringUtils.stripEnd(Quickbuild.getInstance().getUrl(), "/")).append("/source/view?")
			.append(appendUrl(BUILD_ID, String.valueOf(buildId)))
			.append("&").append(appendUrl(REPOSITORY, repository))
			.append("&").append(appendUrl(FILE_PATH, filePath));
			
			return sb.toString();
		} else {
			return cycle.urlFor(SourceViewPage.class, SourceViewPage.paramsFor(buildId, repository, filePath)).toString();
		}
	}
	
	public static String url4Edition(Long buildId, String repository, String filePath, String edition) {
		RequestCycle cycle = RequestCycle.get();
		if (cycle == null) {
			StringBuffer sb = new StringBuffer();
			// In this branch url4Revision sees the same null cycle on this thread, so it also
			// returns the hand-built URL, and the edition is appended to it.
			sb.append(url4Revision(buildId, repository, filePath));
			sb.append("&").append(appendUrl(FILE_EDITION, edition));
			return sb.toString();
		} else {
			return cycle.urlFor(SourceViewPage.class, SourceViewPage.paramsFor(buildId, repository, filePath, edition)).toString();
		}
	}
	
	public SourceViewPage(PageParameters params) {
		// The file path is the title and its extension is the source type, for example
		// "src/Foo.java" gives "java", which selects the highlighter.
		this(params.get(FILE_PATH).toString(), FilenameUtils.getExtension(params.get(FILE_PATH).toString()), readSource(params));
	}
	
	public SourceViewPage(String title, String sourceType, String[] sourceLines) {
		this(title, sourceType, sourceLines, null);
	}
	
	/**
	 * With no toLine given, the start line of the first block as passed is used, or 0 when there
	 * are no blocks.
	 */
	public SourceViewPage(String title, String sourceType, String[] sourceLines, Block[] blocks) {
		this(title, sourceType, sourceLines, blocks, 
				(blocks == null || blocks.length == 0) ? 0 : blocks[0].getStartLine());
	}
	
	public SourceViewPage(String title, String sourceType, String[] sourceLines, Block[] blocks, int toLine) {
		this.title = title;
		this.blocks = blocks;
		if (this.blocks == null)
			this.blocks = new Block[0];
		// Arrays.sort reorders the caller's array in place and needs Block to be Comparable;
		// renderContent depends on this order.
		Arrays.sort(this.blocks);
		this.sourceLines = sourceLines;
		this.sourceType = sourceType;
		this.toLine = toLine;
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();

		// written before the sources, in the body: before the page it would come ahead of the doctype
		Behavior loadingWarning = new Behavior() {

			private static final long serialVersionUID = 1L;

			// Written just before the component's own markup, so the warning div comes ahead of
			// the source table in the body.
			@Override
			public void beforeRender(Component component) {
				component.getResponse().write("<div id='loadingWarning' style='text-align: center;"
						+ "background-color: #fff;"
						+ "border: 5px solid #c6c6c6;"
						+ "padding: 10px;"
						+ "position: absolute;"
						+ "top: 37%;"
						+ "left: 35%;"
						+ "z-index: 1000;"
						+ "width: 12em;"
						+ "color: #868686;"
						+ "font-family: arial, sans-serif;"
						+ "font-size: 20px;'>"
						+ "LOADING..."
						+ "</div>");
				
			}
			
		};
		
		add(new Label("sourcetitle", title));

		// Used as it is only by the plain branch; the highlight branch replaces it with the split
		// output, whose length can differ from the source.
		String[] lines = new String[sourceLines.length];
		for (int i=0; i<sourceLines.length; i++) {
			// Rewrites the caller's sourceLines in place. A blank line becomes one space, and
			// every other line loses its trailing spaces, tabs and line breaks.
			if (sourceLines[i].trim().length() == 0)
				sourceLines[i] = " ";
			else  
				sourceLines[i] = StringUtils.stripEnd(sourceLines[i], " \n\t\r");
		}
		
		// Looked up by source type; null means no highlighter fits, and the lines are then only
		// escaped.
		Renderer renderer = XhtmlRendererFactory.getRenderer(sourceType);
		if (renderer != null) {
			try {
				InputStream is = new ByteArrayInputStream(StringUtils.join(sourceLines, "\n").getBytes("UTF-8"));
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				renderer.highlight("", is, os, "UTF-8", true);
				String html = os.toString("UTF-8");
				// drop the first line of the highlighter output
				html = html.substring(html.indexOf("\n") + 1);
				// Each "<br />\n" marks a line end in the highlighted HTML. Blank pieces get
				// "&nbsp;" so their table cell is not empty.
				lines = StringUtils.splitByWholeSeparator(html, "<br />\n");
				for (int i=0; i<lines.length; i++) {
					if (lines[i].trim().length() == 0) {
						lines[i] = "&nbsp;";
					}
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else {
			// Whitespace is turned into entities so HTML keeps it, for example "\tif (a<b)"
			// becomes four "&nbsp;" then "if&nbsp;(a&lt;b)".
			for (int i=0; i<sourceLines.length; i++) {
				lines[i] = StringEscapeUtils.escapeHtml(sourceLines[i]);
				lines[i] = StringUtils.replace(lines[i], " ", "&nbsp;");
				lines[i] = StringUtils.replace(lines[i], "\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
			}
		}
		
		// Escaping is off because renderContent returns finished HTML whose line text is already
		// escaped or highlighted.
		add(new Label("sources", renderContent(lines, blocks)).setEscapeModelStrings(false).add(loadingWarning));
		
		// For example, toLine 0 with the first block starting at 12 gives 12, and no blocks gives
		// 1.
		startLine = toLine>0? toLine: blocks.length>0? blocks[0].getStartLine(): 1;
	}

	@Override
	public void renderHead(IHeaderResponse response) {
		super.renderHead(response);
		// Jumps to the anchor with this number, which renderBlock or renderContent emitted for
		// each line.
		response.renderOnLoadJavaScript("window.location.href='#" + startLine + "';");
	}
	
	protected static String escapeMessage(String from) {
		// Only double quotes are replaced, because the message goes into a double-quoted title
		// attribute.
		return StringUtils.replace(from, "\"", "&quot;");
	}
	
	/**
	 * Emits plain rows from lineno up to the block start, then bordered rows to the block end, and
	 * returns the next unrendered line. For example, with lineno 1, a block of 3..4 and 10 lines,
	 * rows 1-2 are plain, 3-4 are marked and 5 is returned. Lines of a block that fall before
	 * lineno are not repeated, and neither loop goes past the last line.
	 */
	protected int renderBlock(int lineno, StringBuffer sb, String[] lines, Block each) {
		int startLine = each.getStartLine();
		int endLine = each.getEndLine();
		if (startLine < 1) 
			startLine = 1;
		if (endLine < 1)
			endLine = 1;
		
		while (lineno < startLine && lineno <= lines.length) {
			sb.append("<tr>");
			sb.append("<td class='line-no'><a name='").append(lineno).append("'>").append(lineno).append("</td>");     	 
			sb.append("<td class='line-content'>").append(lines[lineno-1]).append("</td>");
			sb.append("</tr>");
			lineno++;
		}
		
		// An empty colour becomes grey, and a bare hex value gets a '#', for example "ff0000"
		// becomes "#ff0000".
		String color = each.getColor();
		if (StringUtils.isEmpty(color)) 
			color = "#666666";
		else if (color.charAt(0) != '#')
			color = "#" + color;
		
		String message = each.getMessage();	
		
		message = escapeMessage(message);
		
		while (lineno <= endLine && lineno <= lines.length) {
			sb.append("<tr>");
			sb.append("<td class='line-no'><a name='").append(lineno).append("'>").append(lineno).append("</td>");    
			sb.append("<td class='line-content' style='border-color: ").append(color).append("'>");
			sb.append("<span");
			if (!StringUtils.isEmpty(message)) 
				sb.append(" class='with-msg' ").append("title=\"").append(message).append("\"");
			sb.append(">").append(lines[lineno-1]).append("</span>");
			sb.append("</td></tr>");
			lineno++;
		}
		
		return lineno;
	}
	
	protected String renderContent(String[] lines, Block[] blocks) {
		StringBuffer sb = new StringBuffer();
		// The 1-based line counter is threaded through every renderBlock call, so each line is
		// emitted at most once.
		int i = 1;
		
		sb.append("<table>");
		if (blocks != null && blocks.length > 0) {
			for (Block each: blocks) {
				i = renderBlock(i, sb, lines, each);
			}
		}
		
		// Lines after the last block, or all lines when there are no blocks, are emitted as plain
		// rows.
		while (i <= lines.length) {
			sb.append("<tr>");
			sb.append("<td class='line-no'><a name='").append(i).append("'>").append(i).append("</td>");       
			sb.append("<td class='line-content'>").append(lines[i-1]).append("</td>");
			sb.append("</tr>");
			i++;
		}
		sb.append("</table>");
		return sb.toString();
	}

	/**
	 * Builds a different layout with warning icons, block navigation arrows and background
	 * colours, and adds it as the "body" label. It reads this.blocks, not the blocks parameter.
	 */
	protected void renderAsLabel(String[] lines, Block[] blocks) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<table>");
		
		int lineNo = 0;
		for (String line: lines) {
			lineNo++;
			
			buffer.append("<tr><td align='right' nowrap class='line-no'>");
			String message = null;
			// The first block starting on this line supplies the tooltip; apostrophes are replaced
			// because the title attribute is single-quoted.
			for (Block block: this.blocks) {
				if (lineNo == block.getStartLine()) {
					message = block.getMessage();
					message = StringUtils.replace(message, "'", "&rsquo;");
					break;
				}
			}
			if (message != null) {
				buffer.append("<img src='/images/tiny-warn.gif' style='cursor:pointer' title='" + message + "'></img> ");
			}

			if (lineNo == 1) {
				String onclick = null;
				if (this.blocks.length > 0) {
					if (this.blocks[0].getStartLine() != 1)
						onclick = "self.location.hash = '#" + this.blocks[0].getStartLine() + "';";
					else if (this.blocks.length > 1)
						onclick = "self.location.hash = '#" + this.blocks[1].getStartLine() + "';";
					if (onclick != null) {
						buffer.append("<img src='/images/tiny-down.gif' style='cursor:pointer' title='next block' onclick=\"" + onclick + "\"></img> ");
					}
				}
			} else if (lineNo != lines.length){
				int i=0;
				for (i=0; i<this.blocks.length; i++) {
					if (lineNo == this.blocks[i].getStartLine()) {
						if ((i+1) < this.blocks.length) {
							buffer.append("<img src='/images/tiny-down.gif' style='cursor:pointer' title='next block' onclick=\"self.location.hash = '#" + this.blocks[i+1].getStartLine() + "';\"></img> ");										
						}
						if (i != 0) {
							buffer.append("<img src='/images/tiny-up.gif' style='cursor:pointer' title='previous block' onclick=\"self.location.hash = '#" + this.blocks[i-1].getStartLine() + "';\"></img> ");										
						}
						break;
					}
				}
			} else {
				String onclick = null;
				if (this.blocks.length > 0) {
					if (this.blocks[this.blocks.length-1].getStartLine() != lineNo)
						onclick = "self.location.hash = '#" + this.blocks[this.blocks.length-1].getStartLine() + "';";
					else if (this.blocks.length > 1)
						onclick = "self.location.hash = '#" + this.blocks[this.blocks.length-2].getStartLine() + "';";
					if (onclick != null) {
						buffer.append("<img src='/images/tiny-up.gif' style='cursor:pointer' title='previous block' onclick=\"" + onclick + "\"></img> ");
					}
				}
			}

			buffer.append("<a name='" + lineNo + "'>");
			buffer.append(lineNo);
			buffer.append("</a></td><td class='line'>");
			
			String color = null;
			// The first block covering the line gives its colour, always prefixed with '#' here,
			// unlike in renderBlock.
			for (Block block: this.blocks) {
				if (lineNo >= block.getStartLine() && lineNo <= block.getEndLine()) {
					color = block.getColor();
					break;
				}
			}
			if (color != null)
				buffer.append("<td class='line-content colored' style='background:#" + color + "'>");
			else
				buffer.append("<td class='line-content'>");
			buffer.append(line);
			
			buffer.append("</td></tr>");					
		}
		
		buffer.append("</table>");
		
		add(new Label("body", buffer.toString()));
		get("body").setEscapeModelStrings(false);
	}
	
}
