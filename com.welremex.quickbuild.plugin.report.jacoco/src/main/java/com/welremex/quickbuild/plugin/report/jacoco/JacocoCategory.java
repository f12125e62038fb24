/*
 * Report category for JaCoCo coverage, built from a bundled setting.xml, that maps a coverage
 * ratio to a color string and adds a leading '#' when the configured color lacks one.
 */
package com.welremex.quickbuild.plugin.report.jacoco;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

public class JacocoCategory extends ReportCategory {
	private static final long serialVersionUID = 1L;

	public JacocoCategory() {
		initFromStream(getClass(), "setting.xml");
	}
	
	public String getCoverageColor(double value) {
		String requiredColor = JacocoPluginSetting.getColor(value);
		
		if (requiredColor.charAt(0) == '#') {
			return requiredColor;
		} else {
			return "#" + requiredColor;
		}
	}

}
