/*
 * A "View source" link item that shows PMD violations over a source file. rowsToBlocks turns each
 * data row into a ViolationBlock carrying a line range, priority, diff status, colour and "rule:
 * message" text. The anonymous SourceViewPage then renders the file as an HTML table with one row
 * per line. Lines inside a block get that block's colour, a tooltip and, on the first line, an
 * abbreviation.
 */
package com.welremex.quickbuild.plugin.report.pmd.renderer;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.ViewSourceLinkItem;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.web.page.source.Block;
import com.welremex.quickbuild.web.page.source.SourceViewPage;

import java.util.List;

public class ViewViolationSourceItem extends ViewSourceLinkItem {

	private static final long serialVersionUID = 1L;

	public ViewViolationSourceItem(AbstractRenderer renderer) {
		super(renderer);
		this.setImageUrl("report/viewsource.gif");
		this.setTextExpression("View source");
		this.setTooltip("View source code of the violations");
	}

	@Override
	protected SourceViewPage createSourceViewPage(String title, 
			String sourceType, String[] lines, Block[] blocks, int startLine) {
		return new SourceViewPage(title, sourceType, lines, blocks, startLine) {

			private static final long serialVersionUID = 1L;

			@Override
			protected String renderContent(String[] lines, Block[] blocks) {
				StringBuffer sb = new StringBuffer();
				// pos is 1-based, which is why every lookup reads lines[pos - 1].
				int pos = 1; // line position for rendering loop

				sb.append("<table>");

				if (blocks.length > 0) {
					for (Block each : blocks) {
						// Writes plain rows up to the line before this block starts. Blocks are
						// expected in ascending start-line order. If a block starts at or before
						// pos, this loop writes nothing and lines already written are not
						// repeated.
						while (pos < each.getStartLine() && pos <= lines.length) {
							sb.append("<tr>");
							sb.append("<td class='line-no'><a name='").append(pos)
									.append("'>").append(pos).append("</td>");
							sb.append("<td class='hits'></td>");
							sb.append("<td class='line-content'>").append(lines[pos-1])
									.append("</td>");
							sb.append("</tr>");
							pos++;
						}
						
						String color = each.getColor();
						String message = escapeMessage(each.getMessage());
						
						while (pos <= each.getEndLine() && pos <= lines.length) {
							sb.append("<tr>");
							sb.append("<td class='line-no'><a name='")
									.append(pos)
									.append("'>")
									.append(pos)
									.append("</td>");
							
							sb.append("<td class='hits' style='background-color: ")
									.append(color).append("'>")
									.append("<div class='with-msg' ")
									.append("title=\"").append(message).append("\">");
							// The cast holds for blocks built by rowsToBlocks, which creates only
							// ViolationBlocks. Only the first line gets the abbreviation; later
							// lines are padded so the cell keeps its width.
							if (pos == each.getStartLine())
								sb.append(((ViolationBlock)each).getAbbrev());
							else
								sb.append("&nbsp;&nbsp;&nbsp;");
							sb.append("</div>").append("</td>");
							
							sb.append("<td class='line-content' style='border-color: ").append(color).append("'>")
									.append(lines[pos - 1]).append("</td>");
							sb.append("</tr>");
							pos++;
						}
					}
				}
				
				while (pos <= lines.length) {
					sb.append("<tr>");
							
					sb.append("<td class='line-no'><a name='")
							.append(pos)
							.append("'>")
							.append(pos)
							.append("</td>");
					// The empty hits cell is added only when blocks exist, so every row has the
					// same number of columns as the block rows.
					if (blocks.length > 0)
						sb.append("<td class='hits'></td>");
					sb.append("<td class='line-content'>").append(lines[pos - 1])
							.append("</td>");
					sb.append("</tr>");
					pos++;
				}

				sb.append("</table>");

				return sb.toString();
			}
		};
	}

	@Override
	protected Block[] rowsToBlocks(List<DataRow> rows) {
		List<Block> blocks = Lists.newArrayList();

		for (DataRow each : rows) {
			// valueOf throws IllegalArgumentException if the column holds a name outside the enum.
			ViolationBlock.DiffStatus diffStatus = ViolationBlock.DiffStatus.valueOf(each.getValueAsString("diffStatus"));
			
			ViolationBlock block = new ViolationBlock();
			block.setStartLine(each.getInt("beginLine"));
			block.setEndLine(each.getInt("endLine"));
			block.priority = ViolationBlock.Priority.valueOf(each.getValueAsString("priority"));
			block.diffStatus = diffStatus;
			// The message is built here and escaped later by renderContent before it goes into the
			// title attribute.
			block.setMessage(each.getValueAsString("rule") + ": " + each.getValueAsString("message"));
			// The colour depends on diffStatus and priority, so it is computed only after both are
			// set.
			block.setColor(getColor(block));
			blocks.add(block);
		}

		if (rows.size() > 0 && blocks.isEmpty()) {
			ViolationBlock block = new ViolationBlock();
			block.setStartLine(1);
			block.setEndLine(1);
			block.setColor("#008C00");
			block.setMessage("All violations were fixed.");
			blocks.add(block);
		}

		return Iterables.toArray(blocks, Block.class);
	}
	
	/**
	 * Fixed violations are always green, whatever their priority; any other status takes the
	 * colour that ReportUtils gives for the priority name.
	 */
	static String getColor(ViolationBlock block) {
		if (block.getDiffStatus() == ViolationBlock.DiffStatus.FIXED)
			return "#008C00";
		else
			return ReportUtils.getPriorityColor(block.priority.name());
	}
}
