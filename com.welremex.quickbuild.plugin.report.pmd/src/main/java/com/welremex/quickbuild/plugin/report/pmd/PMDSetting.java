/*
 * Plugin setting for PMD reports; the constructor calls init to prepare it.
 */
package com.welremex.quickbuild.plugin.report.pmd;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportPluginSetting;

public class PMDSetting  extends ReportPluginSetting {
	
	public PMDSetting() {
		init();
	}
}
