package com.welremex.quickbuild.plugin.report.jmeter;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

public class JMeterCategory extends ReportCategory {

	private static final long serialVersionUID = 1L;

	/**
	 * Category metadata is read from the setting.xml resource beside this class.
	 */
	public JMeterCategory() {
		initFromStream(JMeterCategory.class, "setting.xml");
	}
}
