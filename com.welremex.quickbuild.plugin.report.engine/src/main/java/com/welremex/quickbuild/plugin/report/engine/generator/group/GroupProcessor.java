/*
 * Groups source rows into destination rows that share values in a set of comparison columns,
 * running the merge rules for each source row against its group's row. The comparison columns are
 * the parent columns of a relation between the destination and source reports when the category
 * defines one, else the destination's primary columns. A source row with an unseen key gets a new
 * empty destination row. Its index is recorded so later rows with that key merge into it. The
 * destination report is changed in place and not set back on the context.
 */
package com.welremex.quickbuild.plugin.report.engine.generator.group;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractRule;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorResource;
import com.welremex.quickbuild.plugin.report.engine.generator.expression.ExpressionProcessor;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportRelation;

import java.util.List;
import java.util.Map;

/**
 * 数据分组处理器
 */
public class GroupProcessor extends ExpressionProcessor {
    private static final long serialVersionUID = 1L;

    public GroupProcessor(ReportCategory category) {
        super(category);
    }

	@Override
    protected void processResource(GeneratorResource resource) {
		GeneratorContext context = getContext();
        DataReport sourceReport = loadSourceReport(resource);
        
        if (sourceReport == null) {
        	return;
        }
        
        DataReport destReport = context.getDestReport();
        DataColumn[] compareColumns = null;
        
        ReportMetaData meta = destReport.getMeta();
        ReportCategory category = context.getReportCategory();
        if (category != null) {
            // The relation is looked up with the destination report name first and the source name
            // second.
            ReportRelation relation = category.getRelation(meta.getReportName(), sourceReport.getReportName());
            if (relation != null) {
                compareColumns = relation.getParentColumns();
            } else {
                compareColumns = meta.getPrimaryColumns();
            }
        } else {
            compareColumns = meta.getPrimaryColumns(); 
        }
        
        // Passing the source metadata limits default column rules to columns the source also has,
        // unless both metadata objects are the same.
        List<AbstractRule> rules = getRules(meta, sourceReport.getMeta());
        Map<String, Integer> destIndexes = destReport.getRowIndexMap(compareColumns);
        
        for (DataRow row : sourceReport.getRows()) {
        	String key = row.getRowKeyString(compareColumns);
            Integer destIndex = destIndexes.get(key);
            
        	DataRow destRow = null;
        	if (destIndex != null) {
        		destRow = destReport.getRow(destIndex);
        	} else {
        		// The first source row of each group runs its rules against this freshly added
        		// empty row.
        		destRow = destReport.addRow();
        	}
        	
        	context.setSourceRow(row);
        	context.setDestRow(destRow);
        	
        	for (AbstractRule rule : rules) {
        		executeRule(rule);
        	}
            
            if (destIndex == null) {
                // The row count minus one is the index of the row just appended, recorded only
                // after its rules ran. Example: empty destination and source keys X, Y, X give X
                // at 0 and Y at 1, and the third row merges into row 0.
                destIndexes.put(key, destReport.getRowsCount() - 1);
            }
        }
    }
    
	@Override
	public String getType() {
		return "GROUP";
	}

}
