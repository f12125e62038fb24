/*
 * Copies the text of the current XML element's system-out and system-err children into the sysout
 * and syserr columns of the destination row; an absent child yields an empty string.
 */
package com.welremex.quickbuild.plugin.report.junit;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.xpath.XPathRule;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import org.dom4j.Element;

public class TestOutputRule extends XPathRule {

	private static final long serialVersionUID = 1L;

	public TestOutputRule(ReportCategory category) {
		super(category);
	}
	
	@Override
	protected void doExecute() {
		GeneratorContext context = getContext();
		DataRow destRow = context.getDestRow();
		Element element = context.getCurrentElement();

		String sysout = element.valueOf("./system-out");
		String syserr = element.valueOf("./system-err");
		
		destRow.setValue("sysout", sysout);
		destRow.setValue("syserr", syserr);
	}

	@Override
	protected String[] forColumns() {
		return new String[] {"sysout", "syserr"};
	}

	/**
	 * The runtime class name serves as the rule's type identifier, so a subclass reports its own
	 * name.
	 */
	@Override
	public String getType() {
		return this.getClass().getName();
	}

}
