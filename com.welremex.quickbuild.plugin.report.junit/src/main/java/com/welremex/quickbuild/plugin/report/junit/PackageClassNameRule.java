/*
 * Fills packageName and className on the destination row from the package and name attributes
 * found under an XPath prefix relative to the current XML element. When no package attribute is
 * present, the name is treated as a full class name and split into both parts by
 * ReportUtils.splitClassName.
 */
package com.welremex.quickbuild.plugin.report.junit;

import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.xpath.XPathRule;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class PackageClassNameRule extends XPathRule {
	
	private static final long serialVersionUID = 1L;

	@Alias(name="path")
	private String path;

	public PackageClassNameRule(ReportCategory category) {
		super(category);
	}

	@Override
	public String getType() {
		return this.getClass().getName();
	}

	@Override
	protected void doExecute() {
		GeneratorContext context = getContext();
		DataRow destRow = context.getDestRow();
		Element element = context.getCurrentElement();

		// A missing attribute evaluates to an empty string, which is what sends the rule into the
		// splitting branch below.
		String packageName = element.valueOf(path + "/@package");
		String className = element.valueOf(path + "/@name");
		
		// In some cases, package name and class name are concatenated together
		if (StringUtils.isEmpty(packageName)) {
			String[] tokens = ReportUtils.splitClassName(className);
			packageName = tokens[0]; 
			className = tokens[1];
		}
		
		destRow.setValue("packageName", packageName);
		destRow.setValue("className", className);
	}

	@Override
	protected String[] forColumns() {
		return new String[] {"packageName", "className"};
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

}
