package com.welremex.quickbuild.plugin.report.emma;

import com.welremex.quickbuild.plugin.report.emma.migration.EMMAMigrator;
import com.welremex.quickbuild.plugin.report.emma.setting.EMMAPluginSetting;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;

public class EMMACategory extends ReportCategory {

	private static final long serialVersionUID = 1L;

	public EMMACategory() {
		// Category metadata is read from the setting.xml resource resolved relative to this class.
		initFromStream(EMMACategory.class, "setting.xml");
	}

	@Override
	public Class<? extends ReportCategoryMigrator> getMigratorClass() {
		return EMMAMigrator.class;
	}
	
	/**
	 * Returns a color string (in HTML format) based on specified coverage.
	 * 
	 * @param coverage
	 *            specified coverage
	 * @return a color string
	 */
	public String getCoverageColor(double coverage) {
		String color = EMMAPluginSetting.getColor(coverage);
		// The configured color may be stored with or without a leading '#'; this makes sure the
		// returned string starts with one.
		if (color.charAt(0) == '#')
			return color;
		else
			return "#" + color;
	}

}
