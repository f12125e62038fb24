/*
 * Holds four editable coverage levels, each with a threshold and a color, and maps a coverage
 * value to a color. getColor fetches the current setting through get on every call and falls back
 * to the ReportUtils defaults when no configuration is present.
 */
package com.welremex.quickbuild.plugin.report.emma.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.emma.EMMAPlugin;
import com.welremex.quickbuild.plugin.report.engine.util.CoverageLevel;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;

import javax.validation.constraints.NotNull;

@Editable(
		name="EMMA Setting", 
		category="Report Settings",
		description="Define the EMMA report coverage threshold and color.") 
public class EMMAPluginSetting {

	/**
	 * These defaults apply until a setter replaces them, with thresholds of 0.9, 0.75, 0.5 and 0
	 * from High down to Low.
	 */
	CoverageLevel levelHigh = new CoverageLevel("HIGH", 0.9, "#008C00");
	CoverageLevel levelMedium = new CoverageLevel("MEDIUM", 0.75, "#999966");
	CoverageLevel levelNormal = new CoverageLevel("NORMAL", 0.5, "#FF7400");
	CoverageLevel levelLow = new CoverageLevel("LOW", 0, "#FF1A00");
	
	public static EMMAPluginSetting get() {
		Configuration c = Context.getConfiguration();
		// With no configuration in the context, no setting can be found, so callers get null.
		if (c == null) {
			return null;
		}
		return (EMMAPluginSetting)PluginSettingHelper.
				findConfigurationSetting(EMMAPlugin.class, c, true); 
	}
	
	public static String getColor(double coverage) {
		EMMAPluginSetting setting = get();
		if (setting == null) {
			return ReportUtils.getCoverageColor(coverage);
		}
		// Levels are tested from High down, and the first threshold the value reaches wins: 0.8
		// fails 0.9, passes 0.75, and gets Medium's color.
		if (coverage >= setting.levelHigh.getThreshold()) {
			return setting.levelHigh.getColor();
		} else if (coverage >= setting.levelMedium.getThreshold()) {
			return setting.levelMedium.getColor();
		} else if (coverage >= setting.levelNormal.getThreshold()) {
			return setting.levelNormal.getColor();
		} else {
			// Low's threshold is not checked here, so any value below Normal's threshold,
			// including a negative one, gets Low's color.
			return setting.levelLow.getColor();
		}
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
