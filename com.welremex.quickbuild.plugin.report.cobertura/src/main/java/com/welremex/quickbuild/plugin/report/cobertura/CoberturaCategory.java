/*
 * Defines the Cobertura report category. Its constructor loads the category metadata from a
 * setting.xml resource next to this class, and it names CoberturaMigrator as the migrator.
 * getCoverageColor turns a coverage ratio into a CSS color by way of the plugin settings.
 */
package com.welremex.quickbuild.plugin.report.cobertura;

import com.welremex.quickbuild.plugin.report.cobertura.migration.CoberturaMigrator;
import com.welremex.quickbuild.plugin.report.cobertura.setting.CoberturaPluginSetting;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;

public class CoberturaCategory extends ReportCategory {

	private static final long serialVersionUID = 1L;

	public CoberturaCategory() {
		init();
	}
	
	protected void init() {
		initFromStream(CoberturaCategory.class, "setting.xml");
	}
	
    public Class<? extends ReportCategoryMigrator> getMigratorClass() {
        return CoberturaMigrator.class;
    }
	
	public String getCoverageColor(double coverage) {
		String color = CoberturaPluginSetting.getColor(coverage);
		// Adds the leading '#' only when the configured color lacks it, so 'FF0000' and '#FF0000'
		// both return '#FF0000'.
		if (color.charAt(0) == '#') {
			return color;
		} else {
			return "#" + color;
		}
	}

}
