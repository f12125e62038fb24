/*
 * Defines the NCover report category, set up from the setting.xml resource with NCoverMigrator for
 * migration, and picks display colors for coverage values.
 */
package com.welremex.quickbuild.plugin.report.ncover;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.plugin.report.ncover.migration.NCoverMigrator;
import com.welremex.quickbuild.plugin.report.ncover.setting.NCoverSetting;

public class NCoverCategory extends ReportCategory {

	private static final long serialVersionUID = 1L;
	
	public NCoverCategory() {
		initFromStream(NCoverCategory.class, "setting.xml");
	}
	
	public Class<? extends ReportCategoryMigrator> getMigratorClass() {
		return NCoverMigrator.class;
	}
	
	/**
	 * Checks the levels from high down and returns the color of the first threshold the value
	 * reaches. With thresholds 0.8, 0.6 and 0.4, a coverage of 0.65 gets the medium color and 0.3
	 * gets the low one. Without a setting, the shared default is used.
	 */
	public static String getCoverageColor(double coverage) {
		NCoverSetting setting = NCoverSetting.get();
		if (setting == null)
			return ReportUtils.getCoverageColor(coverage);
		else if (coverage >= setting.getLevelHigh().getThreshold())
			return setting.getLevelHigh().getColor();
		else if (coverage >= setting.getLevelMedium().getThreshold())
			return setting.getLevelMedium().getColor();
		else if (coverage >= setting.getLevelNormal().getThreshold())
			return setting.getLevelNormal().getColor();
		else 
			return setting.getLevelLow().getColor();
	}
	
}
