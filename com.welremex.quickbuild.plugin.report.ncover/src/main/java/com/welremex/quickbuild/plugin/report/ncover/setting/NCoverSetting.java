/*
 * Holds the four coverage levels for NCover reports, each built from a name, a threshold fraction
 * and a color, as an editable setting kept on a configuration. Callers get the stored instance
 * through the static lookup, which reads the current configuration. The getter annotations label
 * the levels for the editor, order them from high to low and mark each one as required.
 */
package com.welremex.quickbuild.plugin.report.ncover.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.util.CoverageLevel;
import com.welremex.quickbuild.plugin.report.ncover.NCoverPlugin;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;

import javax.validation.constraints.NotNull;

@Editable(name="NCover Setting", description="Define the NCover report coverage threshold and color.")
public class NCoverSetting {

	/**
	 * Default thresholds fall from 0.9 to 0.0 in the same order as the editor order values 100 to
	 * 400 on the getters below.
	 */
	CoverageLevel levelHigh = new CoverageLevel("HIGH", 0.9, "#008C00");
	
	CoverageLevel levelMedium = new CoverageLevel("MEDIUM", 0.75, "#999966");
	
	CoverageLevel levelNormal = new CoverageLevel("NORMAL", 0.5, "#FF7400");
	
	CoverageLevel levelLow = new CoverageLevel("LOW", 0.0, "#FF1A00");
	
	/**
	 * Get NCoverSetting object from current configuration setting.
	 * 
	 * @return
	 * Null if not defined in current configuration.
	 */
	public static NCoverSetting get() {
		// With no current configuration there is nothing to search, so null is returned before the
		// plugin setting helper is called.
		Configuration c = Context.getConfiguration();
		if (c == null)
			return null;
		// The helper's result is cast straight to this class, so the setting found for the NCover
		// plugin must be of this type.
		return (NCoverSetting) PluginSettingHelper.findConfigurationSetting(
				NCoverPlugin.class, c, true);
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
