/*
 * A source-view link that marks bug locations in a file. rowsToBlocks turns each row's
 * "sourceLines" blocks into BugBlocks with clamped line ranges, a message, a color and a short
 * tag. createSourceViewPage then returns a page whose renderContent builds an HTML table. That
 * table has a hits column holding the tag and hover message, and its cell colors come from each
 * block's color.
 */
package com.welremex.quickbuild.plugin.report.findbugs.renderer;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.ViewSourceLinkItem;
import com.welremex.quickbuild.web.page.source.Block;
import com.welremex.quickbuild.web.page.source.SourceViewPage;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public class ViewBugSourceItem extends ViewSourceLinkItem {

	private static final long serialVersionUID = 1L;

	public ViewBugSourceItem(AbstractRenderer renderer) {
		super(renderer);
	}

	/**
	 * The anonymous page reuses SourceViewPage and changes only how the content table is produced.
	 */
	@Override
	protected SourceViewPage createSourceViewPage(String title,
			String fileName, 
			String[] lines,
			Block[] blocks,
			int highlightLine) {
		return new SourceViewPage(title, fileName, lines, blocks, highlightLine) {

			private static final long serialVersionUID = 1L;

			@Override
			protected String renderContent(String[] lines, Block[] blocks) {
				StringBuffer buffer = new StringBuffer();
				
				// One 1-based cursor is shared by all three loops, so each line is written exactly
				// once.
				int i = 1;
				buffer.append("<table>");
				
				if (blocks.length > 0) {
					for (Block block: blocks) {
						// render unblocked lines 
						for (; i < block.getStartLine() && i <= lines.length; i++) {
							buffer.append("<tr>");
							buffer.append("<td class='line-no'><a name='").append(i).append("'>").append(i).append("</td>");
							buffer.append("<td class='hits'></td>");
							buffer.append("<td class='line-content'>").append(StringEscapeUtils.escapeHtml(lines[i-1])).append("</td>");
							buffer.append("</tr>");
						}
						
						// The cast relies on the blocks coming from rowsToBlocks below, which
						// builds only BugBlocks.
						BugBlock bugBlock = (BugBlock) block;
						String color = block.getColor();
						String message = escapeMessage(block.getMessage());
						
						// render blocked lines
						for (; i <= block.getEndLine() && i <= lines.length; i++) {
							buffer.append("<tr>");
							
							buffer.append("<td class='line-no'>");
							buffer.append("<a name='").append(i).append("'>").append(i).append("</td>");
							
							buffer.append("<td class='hits' style='background-color: ").append(color).append("'>");
							buffer.append("<div class='with-msg' ");
							buffer.append("title=\"").append(message).append("\">");
							// The tag appears only on a block's first line, and the later lines
							// get spaces so the column keeps its width.
							if (i == block.getStartLine())
								buffer.append(StringEscapeUtils.escapeHtml(bugBlock.getAbbrev()));
							else
								buffer.append("&nbsp;&nbsp;&nbsp;");
							buffer.append("</div>");
							buffer.append("</td>");
							
							buffer.append("<td class='line-content' style='border-color: ").append(color).append("'>");
							buffer.append(StringEscapeUtils.escapeHtml(lines[i-1]));
							buffer.append("</td>");
							
							buffer.append("</tr>");
						}
					}
				}

				// render remaining lines
				for (; i <= lines.length; i++) {
					buffer.append("<tr>");
					buffer.append("<td class='line-no'><a name='").append(i).append("'>").append(i).append("</td>");
					// The empty hits cell is added only when blocks exist, so every row has the
					// same number of cells as the marked rows.
					if (blocks.length > 0)
						buffer.append("<td class='hits'></td>");
					buffer.append("<td class='line-content'>").append(StringEscapeUtils.escapeHtml(lines[i-1])).append("</td>");
					buffer.append("</tr>");
				}
				
				buffer.append("</table>");
				return buffer.toString();
			}
			
		};
	}

	/**
	 * Each row can hold several source blocks, and all of them share that row's message, priority
	 * and fix state.
	 */
	@Override
	protected Block[] rowsToBlocks(List<DataRow> rows) {
		List<Block> blocks = Lists.newArrayList();
		for (DataRow row: rows) {
			@SuppressWarnings("unchecked")
			List<Block> sourceBlocks = (List<Block>) row.getValue("sourceLines");
			
			for (Block each: sourceBlocks) {
				BugBlock bugBlock = new BugBlock();
				
				int startLine = each.getStartLine();
				if (startLine <= 0)
					startLine = 1;
				bugBlock.setStartLine(startLine);

				int endLine = each.getEndLine();
				if (endLine <= 0)
					endLine = 1;
				bugBlock.setEndLine(endLine);
				
				// A case-insensitive match, so "fixed" or "Fixed" also counts as fixed.
				boolean fixed = "FIXED".equalsIgnoreCase(row.getValueAsString("diffStatus"));
				bugBlock.setFixed(fixed);
				String message = row.getValueAsString("longMessage");
				if (fixed)
					message = "Fixed: " + message;
				bugBlock.setMessage(message);
				
				String priority = row.getValueAsString("priority");
				bugBlock.setPriority(priority);
				
				if (fixed) {
					bugBlock.setColor("#008C00");
					bugBlock.setAbbrev("FIX");
				} else {
					bugBlock.setColor(getBlockColor(priority));
					// Non-fixed blocks are tagged with the first three characters of the priority,
					// so "MEDIUM" becomes "MED", and a null priority gives an empty tag.
					bugBlock.setAbbrev(priority==null?"":priority.substring(0, 3));
				}
				blocks.add(bugBlock);
			}
		}
		return Iterables.toArray(blocks, Block.class);
	}
	
	/**
	 * Maps the three known priorities to their own colors, and any other value, including null,
	 * gets the same color as fixed blocks.
	 */
	static String getBlockColor(String priority) {
		if ("HIGH".equals(priority))
			return "#FF1A00";
		else if ("MEDIUM".equals(priority))
			return "#FF7400";
		else if ("NORMAL".equals(priority))
			return "#3274D0";
		else
			return "#008C00";
	}

}
