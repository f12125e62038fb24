/*
 * Fills the namespace, suite and test name columns of the current destination row from a matched
 * test element. It splits the element's name attribute into package, class and method parts, and
 * corrects the method part using the enclosing suite's recorded name.
 */
package com.welremex.quickbuild.plugin.report.nunit;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.xpath.XPathRule;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;

import org.dom4j.Element;

/**
 * Parse Test element.
 */
public class NUnitNameRule extends XPathRule {

    private static final long serialVersionUID = 1L;
    
    public NUnitNameRule(ReportCategory category) {
        super(category);
    }

    @Override
    public String getType() {
        return getClass().getName();
    }

    @Override
    public void execute() {
        GeneratorContext context = getContext();

        DataRow destRow = context.getDestRow();

        Element element = context.getCurrentElement();
        String fullTestName = element.attributeValue("name");
        // This is the name attribute of the element two levels up, read as the enclosing suite's
        // name; it is compared with the class parsed from the full test name.
        String suiteName = element.valueOf("../../@name");
        
        String testName = ReportUtils.getMethodFromMethodName(fullTestName);
        String nsName = ReportUtils.getPackageFromMethodName(fullTestName);
        String realSuiteName = ReportUtils.getClassFromMethodName(fullTestName);

        // When the recorded suite name differs from the parsed class and contains the method name
        // after its first character, the test name becomes the suite name's tail from that point.
        // A match at position 0, or no match, keeps the parsed method name.
        if (!ReportHelper.isEquals(suiteName, realSuiteName)) {
        	int pos = suiteName.indexOf(testName);
        	if (pos>0) {
        		testName = suiteName.substring(pos);
        	}
        }

        destRow.setValue("namespace", nsName);
        destRow.setValue("suiteName", realSuiteName);
        destRow.setValue("testName", testName);
    }
}
