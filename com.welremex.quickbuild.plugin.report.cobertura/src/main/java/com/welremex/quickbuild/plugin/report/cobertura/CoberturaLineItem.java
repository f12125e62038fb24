/*
 * Renders a source file as an HTML table in which lines covered by Cobertura blocks get a colored
 * hits cell and a tooltip message. createSourceViewPage returns a SourceViewPage whose
 * renderContent walks the blocks with a single line cursor. It writes plain rows for the gaps,
 * colored rows for each block's range, and finally the remaining lines. getBlockColor and
 * formatBlockMessage supply each block's color and tooltip text.
 */
package com.welremex.quickbuild.plugin.report.cobertura;

import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.ViewSourceLinkItem;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.web.page.source.Block;
import com.welremex.quickbuild.web.page.source.SourceViewPage;

import org.apache.commons.lang.StringEscapeUtils;

public class CoberturaLineItem extends ViewSourceLinkItem {

	private static final long serialVersionUID = 1L;

	public CoberturaLineItem(AbstractRenderer renderer) {
		super(renderer);
	}
	
    @Override
    protected SourceViewPage createSourceViewPage(String title, String sourceType, String[] lines, Block[] blocks, final int startLine) {
        return new SourceViewPage(title, sourceType, lines, blocks, startLine) {

			private static final long serialVersionUID = 1L;

			@Override
            protected String renderContent(String[] lines, Block[] blocks) {
                StringBuffer sb = new StringBuffer();
                // The cursor is a 1-based line number shared across all blocks, and lines[i - 1]
                // reads the matching entry. Every block's end line must therefore lie within
                // lines.length.
                int i = 1;
                sb.append("<table>");
                if (blocks.length > 0) 
                {
                    for (Block each : blocks) 
                    {
                        // Fills the gap before this block with rows that have an empty hits cell.
                        // Blocks are expected in ascending, non-overlapping order. A block that
                        // starts at or before the cursor gets no gap rows, and any of its lines
                        // already written are not written again.
                        while (i < each.getStartLine()) 
                        {
                            sb.append("<tr>");
                            sb.append("<td class='line-no'><a name='").append(i).append("'>").append(i).append("</td>");
                            sb.append("<td class='hits'></td>");
                            sb.append("<td class='line-content'>").append(StringEscapeUtils.escapeHtml(lines[i - 1])).append("</td>");
                            sb.append("</tr>");

                            i++;
                        }
                        
                        // The cast requires every block passed in to be a CoberturaLine.
                        CoberturaLine line = (CoberturaLine) each;
                        String color = getBlockColor(line);
                        String message = formatBlockMessage(line);
                        // Every line of the block shares the block's color and message. The hits
                        // cell shows the block's hit count, and the content cell gets a border in
                        // the same color.
                        while (i <= each.getEndLine()) 
                        {
                            sb.append("<tr>");
                            sb.append("<td class='line-no'><a name='").append(i).append("'>").append(i).append("</td>");
                            
                            sb.append("<td class='hits' style='background-color: ").append(color).append("'>")
                                .append("<div class='with-msg' ")
                                    .append("title='").append(message).append("'>")
                                        .append(line.getHits())
                                .append("</div>")
                            .append("</td>");
                            
                            sb.append("<td class='line-content' style='border-color: ").append(color).append("'>").append(StringEscapeUtils.escapeHtml(lines[i - 1])).append("</td>");
                            sb.append("</tr>");

                            i++;
                        }
                    }
                }
                // Writes the lines after the last block, or all lines when there are no blocks.
                // The empty hits cell is added only when blocks exist, so those rows keep the
                // three columns of block rows, while a page without blocks has two columns.
                while (i <= lines.length) 
                {
                    sb.append("<tr>");
                    sb.append("<td class='line-no'><a name='").append(i).append("'>").append(i).append("</td>");
                    if (blocks.length > 0)
                    	sb.append("<td class='hits'></td>");
                    
                    sb.append("<td class='line-content'>").append(StringEscapeUtils.escapeHtml(lines[i - 1])).append("</td>");
                    sb.append("</tr>");

                    i++;
                }
                
                sb.append("</table>");
                return sb.toString();
            }
        };
    }
    
    static double coverage(double detected, double total) {
        return (total == 0) ? 0 : detected / total;
    }	
    
    /**
     * A branch line takes its color from ReportUtils based on the ratio of detected to total
     * branches. Any other line is green when hit at least once and red when never hit.
     */
    static String getBlockColor(CoberturaLine line) {
        if (line.isBranch())
            return ReportUtils.getCoverageColor(line.getCoverage());
        else
            return (line.getHits() > 0) ? "#008C00" : "#FF1A00";
    }  
    
    static String formatBlockMessage(CoberturaLine line) {
        if(line.getMessage().contains("conditional")) {
            System.out.println(line.getMessage());    
        }        
        // Builds the tooltip text. For example, 5 hits with 3 of 4 branches gives 'Hits: 5,
        // conditional coverage [75% (3/4)]', and a non-branch line gives just 'Hits: 5'.
        StringBuffer sb = new StringBuffer();
        sb.append("Hits: ").append(line.getHits());
        if (line.isBranch()) 
            sb.append(", conditional coverage [")
                .append(DataTypes.PERCENT.asString(line.getCoverage(), "#%"))
                .append(" (").append(line.getBranchesDetected()).append("/").append(line.getBranchesTotal()).append(")]");
        return sb.toString();
    }    	
}
