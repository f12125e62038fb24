/*
 * Fills the methods, classes and packages reports from one coverage document. PackageParser must
 * run after ClassParser, because it totals the class rows of each package.
 */
package com.welremex.quickbuild.plugin.report.cobertura.parser;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;

import org.dom4j.Element;

public class CoberturaParser {
	public static void parse(Element root, DataReport packages, DataReport classes, DataReport methods) {
		MethodParser.parse(root, methods);
		ClassParser.parseClasses(root, classes);
		PackageParser.parsePackages(root, packages, classes);
	}
}
