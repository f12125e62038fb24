/*
 * Merges the rows of a source report into the destination report, matching them by each row's key
 * string. A source row whose key is not yet in the destination is appended. A row whose key
 * already exists is either dropped or folded into the existing row by per-column expression rules,
 * depending on the policy. The policy round-trips through the "duplicatePolicy" XML attribute.
 * When source and destination are the same report, the rows go into a new instance obtained from
 * it, and that instance is stored back into the context at the end.
 */
package com.welremex.quickbuild.plugin.report.engine.generator.duplicate;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datatype.BooleanType;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractRule;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorResource;
import com.welremex.quickbuild.plugin.report.engine.generator.expression.ExpressionProcessor;
import com.welremex.quickbuild.plugin.report.engine.generator.expression.ExpressionRule;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * 移除重复数据的规则
 */
public class DuplicateProcessor extends ExpressionProcessor {
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to DISCARD, so a processor built in code, or read from XML that lacks the
     * attribute, drops duplicates.
     */
    private DuplicatePolicy strategy = DuplicatePolicy.DISCARD;
    
    public DuplicateProcessor(ReportCategory category) {
        super(category);
    }

    @Override
    public void fromXML(Element element) throws ReportException {
        super.fromXML(element);
        // An absent or empty attribute resets the policy to DISCARD. Otherwise the text is
        // upper-cased before valueOf, so "accumulate" gives ACCUMULATE, while unknown text makes
        // valueOf throw IllegalArgumentException rather than ReportException.
        String strategy = XMLHelper.getString(element, "duplicatePolicy");
        if (StringUtils.isEmpty(strategy)) {
            this.strategy = DuplicatePolicy.DISCARD;
        } else {
            this.strategy = DuplicatePolicy.valueOf(strategy.toUpperCase());
        }
    }

    @Override
    public Element toXML() throws ReportException {
        Element element = super.toXML();
        // Writes the constant's name, which fromXML reads back unchanged through its upper-casing.
        element.addAttribute("duplicatePolicy", strategy.name());
        
        return element;
    }
    
    public DuplicatePolicy getStrategy() {
        return strategy;
    }

    public void setStrategy(DuplicatePolicy strategy) {
        this.strategy = strategy;
    }

    /**
     * 覆盖缺省规则，主要是用于计算一些字段的数值
     */
    @Override
    protected AbstractRule createDefaultRule() {
        return new ExpressionRule(category);
    }

	/**
	 * 查找重复的数据，并按照一定的策略进行合并
	 */
	@Override
	protected void processResource(GeneratorResource resource) {
        DataReport sourceReport = loadSourceReport(resource);
        GeneratorContext context = getContext();
        DataReport destReport = context.getDestReport();
        
        if (sourceReport == null) {
        	return;
        }
        
        // Without a separate instance, each source row would be looked up in, and appended to, the
        // very report being iterated.
        if (sourceReport == destReport) {
            destReport = destReport.newInstance(false);
        }
        
        ReportMetaData meta = destReport.getMeta();
        // Both arguments are the destination metadata, so default column rules are not filtered by
        // source columns. The list is built once and reused for every duplicate row.
        List<AbstractRule> rules = getRules(meta, meta);
        // Key-to-position index, kept in step by the put below, so duplicates inside the same
        // source are caught too. Example: source keys A, B, A into an empty destination give A at
        // 0 and B at 1; the third row finds A at 0 and is discarded or accumulated.
        Map<String, Integer> destIndexes = destReport.getRowIndexMap();
        for (DataRow sourceRow : sourceReport.getRows()) {
            DataRow destRow = null;
            
            String key = sourceRow.getRowKeyString();
            Integer index = destIndexes.get(key);
            if (index != null) {
                destRow = destReport.getRow(index);
            }
            
            if (destRow == null) {
                // The row count before addRow is the position the new row takes when it is
                // appended at the end.
                destIndexes.put(sourceRow.getRowKeyString(), destReport.getRowsCount());
                destReport.addRow(sourceRow);
            } else {
                if (strategy == DuplicatePolicy.DISCARD) {
                    continue;   // just discard the duplicate data
                } else {
                    // calculate column value by expression
                    context.setSourceRow(sourceRow);
                    context.setDestRow(destRow);
                    for (AbstractRule rule : rules) {
                        executeRule(rule);
                    }
                }
            }
        }
        
        // Publishes the destination, which may be the new instance, so later steps see the merged
        // rows.
        context.setDestReport(destReport);
	}
	
    @Override
    protected AbstractRule createColumnRule(DataColumn column) {
        // Accumulation expression by column: buildId comes from the build, numeric columns are
        // summed (current 3 plus source 4 gives 7), and booleans are ANDed. Every other type,
        // including collections that the inherited version merges with addAll, takes the source
        // value.
        ExpressionRule rule = new ExpressionRule(this.category);
        String columnName = column.getColumnName();
        rule.setColumnName(columnName);
        
        if (column.getColumnName().equals("buildId")) {
            rule.setValueExpression("build.getId()");
        } else if (column.getDataType().isNumericType()) {
            rule.setValueExpression("current." + columnName+" + source."+ columnName);
        } else if (column.getDataType() instanceof BooleanType) {
            rule.setValueExpression("source." + columnName+" && current."+ columnName);
        } else {
            rule.setValueExpression("source."+columnName);
        }
        
        return rule;
    }

	@Override
	public String getType() {
		return "DUPLICATE";
	}

}
