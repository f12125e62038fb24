/*
 * Fills one data row from the stats element of the current NCover XML row during report
 * generation. It copies the raw counts and percentages, then derives symbol, branch and method
 * coverage from the stored counts.
 */
package com.welremex.quickbuild.plugin.report.ncover;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractRule;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import org.dom4j.Element;

public class NCoverStatsRule extends AbstractRule {

	private static final long serialVersionUID = 1L;
	
	public NCoverStatsRule(ReportCategory category) {
		super(category);
	}

	@Override
	protected void doExecute() {
		GeneratorContext context = getContext();
		
		DataRow destRow = context.getDestRow();
		Element rowElement = context.getCurrentElement();
		
		final Element element = (Element) rowElement.selectSingleNode("./stats");
		
		// Percentages are stored as fractions, so an acp of 87.5 becomes 0.875. Each value that is
		// absent falls back to 0.
		final double HUNDRED = 100.0;
		destRow.setValue("acp", XMLHelper.getDouble(element, "acp", 0)/HUNDRED);
		destRow.setValue("afp", XMLHelper.getDouble(element, "afp", 0)/HUNDRED);
		destRow.setValue("abp", XMLHelper.getDouble(element, "abp", 0)/HUNDRED);
		destRow.setValue("acc", XMLHelper.getInt(element, "acc", 0));
		destRow.setValue("ccavg", XMLHelper.getDouble(element, "ccavg", 0));
		destRow.setValue("ccmax", XMLHelper.getInt(element, "ccmax", 0));
		// Visited and unvisited counts are read as long values, matching the getLong calls
		// NCoverHelper makes on them.
		destRow.setValue("ubp", XMLHelper.getLong(element, "ubp", 0));
		destRow.setValue("ul", XMLHelper.getLong(element, "ul", 0));
		destRow.setValue("um", XMLHelper.getLong(element, "um", 0));
		destRow.setValue("usp", XMLHelper.getLong(element, "usp", 0));
		destRow.setValue("vbp", XMLHelper.getLong(element, "vbp", 0));
		destRow.setValue("vl", XMLHelper.getLong(element, "vl", 0));
		destRow.setValue("vsp", XMLHelper.getLong(element, "vsp", 0));
		destRow.setValue("mvc", XMLHelper.getLong(element, "mvc", 0));
		destRow.setValue("vm", XMLHelper.getLong(element, "vm", 0));
		destRow.setValue("svc", XMLHelper.getLong(element, "svc", 0));
		
		// These lines must follow the count assignments, because getCoverage reads vsp, usp and
		// the other counts back from destRow rather than from the XML.
		destRow.setValue("symbolCoverage", NCoverHelper.getCoverage(destRow, "vsp", "usp"));
		destRow.setValue("branchCoverage", NCoverHelper.getCoverage(destRow, "vbp", "ubp"));
		destRow.setValue("methodCoverage", NCoverHelper.getCoverage(destRow, "vm", "um"));
	}

	/**
	 * Returns the fully qualified class name as the rule's type identifier.
	 */
	@Override
	public String getType() {
		return NCoverStatsRule.class.getName();
	}
}
