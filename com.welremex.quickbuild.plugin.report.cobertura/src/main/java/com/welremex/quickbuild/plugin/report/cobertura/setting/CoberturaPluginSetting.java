/*
 * Holds four editable coverage levels, each pairing a threshold with a color, and maps a coverage
 * value to one of those colors. The static getColor fetches the setting from the current
 * configuration through get, then tests the levels from High down to Low. When no configuration is
 * available, get returns null and getColor falls back to ReportUtils.
 */
package com.welremex.quickbuild.plugin.report.cobertura.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.cobertura.CoberturaPlugin;
import com.welremex.quickbuild.plugin.report.engine.util.CoverageLevel;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;

import javax.validation.constraints.NotNull;

@Editable(name="Cobertura Setting", category="Report Settings", 
		description="Define the Cobertura report coverage threshold and color.")
public class CoberturaPluginSetting {
	/**
	 * Thresholds are fractions on the same scale as the coverage value passed to getColor, so 0.9
	 * means ninety percent under the defaults.
	 */
	CoverageLevel levelHigh = new CoverageLevel("HIGH", 0.9, "#008C00");
	CoverageLevel levelMedium = new CoverageLevel("MEDIUM", 0.75, "#999966");
	CoverageLevel levelNormal = new CoverageLevel("NORMAL", 0.5, "#FF7400");
	CoverageLevel levelLow = new CoverageLevel("LOW", 0.0, "#FF1A00");
	
	/**
	 * Returns null whenever Context has no configuration, and callers must handle that case;
	 * getColor does so by switching to the ReportUtils colors.
	 */
	public static CoberturaPluginSetting get() {
		Configuration c = Context.getConfiguration();
		if (c == null)
			return null;
		else 
			return (CoberturaPluginSetting) PluginSettingHelper.findConfigurationSetting(CoberturaPlugin.class, c, true);
	}
	
	/**
	 * The first threshold that coverage meets or exceeds wins. With the defaults, 0.8 fails the
	 * 0.9 check, passes 0.75, and returns "#999966". If the thresholds are edited out of order, a
	 * higher level shadows the ones after it. Low is returned for any value below Normal, whatever
	 * Low's own threshold is.
	 */
	public static String getColor(double coverage) {
		CoberturaPluginSetting setting = get();
		if (setting == null)
			return ReportUtils.getCoverageColor(coverage);
		else if (coverage >= setting.levelHigh.getThreshold())
			return setting.levelHigh.getColor();
		else if (coverage >= setting.levelMedium.getThreshold())
			return setting.levelMedium.getColor();
		else if (coverage >= setting.levelNormal.getThreshold())
			return setting.levelNormal.getColor();
		else 
			return setting.levelLow.getColor();
	}
	
    @Editable(name="Coverage High", order=100)
	@NotNull
	public CoverageLevel getLevelHigh() {
		return levelHigh;
	}

	public void setLevelHigh(CoverageLevel levelHigh) {
		this.levelHigh = levelHigh;
	}

    @Editable(name="Coverage Medium", order=200)
	@NotNull
	public CoverageLevel getLevelMedium() {
		return levelMedium;
	}

	public void setLevelMedium(CoverageLevel levelMedium) {
		this.levelMedium = levelMedium;
	}

    @Editable(name="Coverage Normal", order=300)
	@NotNull
	public CoverageLevel getLevelNormal() {
		return levelNormal;
	}

	public void setLevelNormal(CoverageLevel levelNormal) {
		this.levelNormal = levelNormal;
	}

    @Editable(name="Coverage Low", order=400)
	@NotNull
	public CoverageLevel getLevelLow() {
		return levelLow;
	}

	public void setLevelLow(CoverageLevel levelLow) {
		this.levelLow = levelLow;
	}
}
