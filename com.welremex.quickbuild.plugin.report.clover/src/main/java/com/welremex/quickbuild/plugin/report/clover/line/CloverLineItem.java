/*
 * Renders a source listing in which every line inside a CloverLine block gets a hits cell showing
 * the block's execute count, tinted by coverage and carrying the block's description as a tooltip.
 * createSourceViewPage supplies a page whose renderContent walks the blocks in order, filling the
 * gaps with plain rows, and getBlockColor picks the tint for each block.
 */
package com.welremex.quickbuild.plugin.report.clover.line;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.ViewSourceLinkItem;
import com.welremex.quickbuild.web.page.source.Block;
import com.welremex.quickbuild.web.page.source.SourceViewPage;

public class CloverLineItem extends ViewSourceLinkItem {

	private static final long serialVersionUID = 1L;
	
	public CloverLineItem(AbstractRenderer renderer) {
		super(renderer);
	}

	protected SourceViewPage createSourceViewPage(String title, String sourceType, String[] lines, Block[] blocks, int startLine) {
		return new SourceViewPage(title, sourceType, lines, blocks, startLine) {
			private static final long serialVersionUID = 1L;

			protected String renderContent(String[] lines, Block[] blocks) {
				StringBuffer sb = new StringBuffer();
				int i = 1;
				sb.append("<table>");
				if (blocks.length > 0) {
					for (Block each: blocks) {
						// i is a 1-based line number shared by all blocks and never moves back, so
						// blocks must be sorted by start line and must not overlap; lines before a
						// block get an empty hits cell.
						for (; i < each.getStartLine(); i++) {
							sb.append("<tr>");
							sb.append("<td class='line-no'><a name='").append(i).append("'>").append(i).append("</td>");
							sb.append("<td class='hits'></td>");
							sb.append("<td class='line-content'>").append(lines[i-1]).append("</td>");
							sb.append("</tr>");
						}
						// Every block is cast to CloverLine, so any other Block subtype throws
						// ClassCastException.
						CloverLine line = (CloverLine) each;
						String color = getBlockColor(line);
						String message = line.toString();
						for (; i <=  each.getEndLine(); i++) {
							sb.append("<tr>");
							sb.append("<td class='line-no'><a name='").append(i).append("'>").append(i).append("</td>");
							sb.append("<td class='hits' style='background-color: ").append(color).append("'>")
									.append("<div class='with-msg' ")
									.append("title='").append(message).append("'>")
									.append(line.getExecuteCount()).append("</div>")
									.append("</td>");
							sb.append("<td class='line-content' style='border-color: ").append(color).append("'>").append(lines[i-1]).append("</td>");
							sb.append("</tr>");
						}
					}
				}

				// Emits the lines after the last block; with no blocks at all the table has no
				// hits column.
				for (; i <= lines.length; i++) {
					sb.append("<tr>");
					sb.append("<td class='line-no'><a name='").append(i).append("'>").append(i).append("</td>");
					if (blocks.length > 0)
						sb.append("<td class='hits'></td>");
					sb.append("<td class='line-content'>").append(lines[i-1]).append("</td>");
					sb.append("</tr>");
				}
				sb.append("</table>");

				return sb.toString();
			}
		};
	}
	

	/**
	 * Red when the block never ran, or when a branch took only one side (e.g. true 4, false 0);
	 * green otherwise.
	 */
	static String getBlockColor(CloverLine line) {
		if (line.getExecuteCount() == 0)
			return "#FF1A00";
		if (line.getLineType() == CloverLine.LineType.CONDITIONAL) {
			if (line.getTrueCount() == 0 || line.getFalseCount() == 0)
				return "#FF1A00";
		}
		return "#008C00";
	}

}
