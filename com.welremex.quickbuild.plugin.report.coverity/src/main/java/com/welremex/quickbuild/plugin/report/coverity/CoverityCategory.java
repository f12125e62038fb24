/*
 * Defines the Coverity report category, whose settings are loaded from the setting.xml resource
 * beside this class when it is constructed.
 */
package com.welremex.quickbuild.plugin.report.coverity;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

public class CoverityCategory extends ReportCategory {

	private static final long serialVersionUID = 1L;

	public CoverityCategory() {
		init();
	}
	
	protected void init() {
		initFromStream(CoverityCategory.class, "setting.xml");
	}
}
