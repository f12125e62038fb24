/*
 * Fills the packageName and className columns of the destination row from the node at the
 * configured path under the current element. When that node's package attribute is empty, its name
 * attribute is split by ReportUtils.splitClassName, and the two parts become the package and the
 * class.
 */
package com.welremex.quickbuild.plugin.report.junit.generator;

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

	public String getType() {
		return this.getClass().getName();
	}

	@Override
	protected void doExecute() {
		GeneratorContext context = getContext();
		DataRow destRow = context.getDestRow();
		
		Element element = context.getCurrentElement();

		String packageName = element.valueOf(path + "/@package");
		String className = element.valueOf(path + "/@name"); 
		
		// For example, package="com.foo" with name="BarTest" is used as is. An absent package
		// attribute also yields an empty string and takes this branch.
		if (StringUtils.isEmpty(packageName)) {
			String[] tokens = ReportUtils.splitClassName(className);
			packageName = tokens[0];
			className = tokens[1];
		}
		
		destRow.setValue("packageName", packageName);
		destRow.setValue("className", className);
	}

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
