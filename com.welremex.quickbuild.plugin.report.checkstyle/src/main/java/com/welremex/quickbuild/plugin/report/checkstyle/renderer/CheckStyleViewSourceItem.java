package com.welremex.quickbuild.plugin.report.checkstyle.renderer;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.welremex.quickbuild.plugin.report.checkstyle.CheckStyleBlock;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.ViewSourceLinkItem;
import com.welremex.quickbuild.web.page.source.Block;
import com.welremex.quickbuild.web.page.source.SourceViewPage;

import java.util.List;
import java.util.Map;

public class CheckStyleViewSourceItem extends ViewSourceLinkItem {
	private static final long serialVersionUID = 1L;

	public CheckStyleViewSourceItem(AbstractRenderer renderer) {
		super(renderer);
	}

	enum DiffStatus {
		ADDED, FIXED, NOT_FIXED
	}
	
	/**
	 * Builds one list item such as "<li>High (col: 5) Missing javadoc</li>"; severity and message
	 * are escaped, and the column is an int, so it needs no escaping.
	 */
	private String lineMessage(String severity, int col, String message) {
		StringBuffer sb = new StringBuffer();
		sb.append("<li>").append(escapeHtml(severity))
				.append(" (col: ").append(col).append(") ").append(escapeHtml(message)).append("</li>");
		return sb.toString();
	}
	
	/**
	 * Five HTML-special characters are replaced with entities and every other character is copied.
	 * String.valueOf turns null into the text "null" instead of throwing.
	 */
	private static String escapeHtml(String text) {
		String value = String.valueOf(text);
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	@Override
	protected Block[] rowsToBlocks(List<DataRow> rows) {
		// The linked map keeps blocks in the order their lines first appear. renderContent only
		// moves forward through the file, so blocks must come in ascending line order, or a block
		// whose line was already passed emits no rows.
		Map<Integer, CheckStyleBlock> blocks = Maps.newLinkedHashMap();
		
		for (DataRow each : rows) {
			int line = each.getInt("line");
			if (line == 0) line = 1;
			CheckStyleBlock block = blocks.get(line);
			// The first row for a line creates a one-line block with an empty message.
			if (block == null) {
				block = new CheckStyleBlock();
				blocks.put(line, block);
				block.setStartLine(line);
				block.setEndLine(line);
				block.setMessage("");
			}
			StringBuffer sb = new StringBuffer();
			String message = each.getValueAsString("message");
			
			int column = each.getInt("column");
			String severity = each.getValueAsString("severity");
			sb.append(lineMessage(severity, column, message));
			block.setViolations(block.getViolations() + 1);
			if (Strings.isNullOrEmpty(block.getMessage())) {
				block.setMessage(sb.toString());
			} else {
				block.setMessage(block.getMessage() + sb.toString());
			}
			// The color is the same for every block, whatever the severity.
			block.setColor("#FF1A00");
		}
		return Iterables.toArray(blocks.values(), Block.class);
	}

	@Override
	protected SourceViewPage createSourceViewPage(String title,
			String sourceType, String[] lines, Block[] blocks, int startLine) {
		return new SourceViewPage(title, sourceType, lines, blocks, startLine) {
			private static final long serialVersionUID = 1L;

			@Override
			protected String renderContent(String[] lines, Block[] blocks) {
				StringBuffer sb = new StringBuffer();
				// i is the next 1-based source line to write and only moves forward across all
				// three loops, so each line is written at most once.
				int i = 1;
				sb.append("<table>");
				if (blocks.length > 0) {
					for (Block each : blocks) {
						CheckStyleBlock line = (CheckStyleBlock)each;
						// Writes plain rows up to the block's start; the lines.length bound keeps
						// this loop inside the array when a block starts past the end of the file.
						for (; i < each.getStartLine() && i <= lines.length; i++) {
							sb.append("<tr>");
							sb.append("<td class='committers'></td>");
							sb.append("<td class='line-no'><a name='").append(i)
									.append("'>").append(i).append("</td>");
							sb.append("<td class='hits'></td>");
							sb.append("<td class='line-content'>").append(lines[i - 1])
									.append("</td>");
							sb.append("</tr>");
						}

						String color = each.getColor();
						// The block's list items are wrapped in a ul and run through escapeMessage
						// because the result is placed inside a double-quoted title attribute.
						String message = "<ul class='square'>"+each.getMessage() + "</ul>";
						message = escapeMessage(message);
						
						// Each row of the block gets the committers cell when set, the violation
						// count in a colored hits cell with the messages as its title, and a
						// content border in the block color.
						for (; i <= each.getEndLine(); i++) {
							sb.append("<tr>");
							if(!Strings.isNullOrEmpty(line.getCommitters()))
								sb.append("<td class='committers'>").append(line.getCommitters()).append("</td>");
							else
								sb.append("<td class='committers'></td>");
							sb.append("<td class='line-no'><a name='").append(i)
									.append("'>").append(i).append("</td>");
							sb.append("<td class='hits' style='background-color: ")
									.append(color).append("'>").append("<div class='with-msg' ")
									.append("title=\"").append(message).append("\">")
									.append(line.getViolations()).append("</div>")
									.append("</td>");
							sb.append("<td class='line-content' style='border-color: "
									+ color + "'>").append(lines[i - 1])
									.append("</td>");
							sb.append("</tr>");
						}
					}
				}
				// Writes the lines left after the last block; when there are no blocks, this loop
				// writes the whole file.
				for (; i <= lines.length; i++) {
					sb.append("<tr>");
					sb.append("<td class='committers'></td>");
					sb.append("<td class='line-no'><a name='").append(i)
							.append("'>").append(i).append("</td>");
					// The hits cell is added only when some block exists, so that with no blocks
					// every row has three cells and with blocks every row has four.
					if (blocks.length > 0) {
						sb.append("<td class='hits'></td>");
					}
					sb.append("<td class='line-content'>").append(lines[i - 1])
							.append("</td>");
					sb.append("</tr>");
				}
				sb.append("</table>");
				return sb.toString();
			}
			
		};
	}
}
