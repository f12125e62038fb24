/*
 * Holds the editable coverage-to-color bands for JaCoCo reports in a configuration and resolves a
 * color for a coverage ratio. The static get methods look the setting up for a given configuration
 * or the current one. When no setting is found, getColor falls back to ReportUtils' default
 * coloring. Levels are tested from high to low, so each threshold is the lower bound of its band.
 */
package com.welremex.quickbuild.plugin.report.jacoco;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.util.CoverageLevel;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;

import javax.validation.constraints.NotNull;

@Editable(name = "JaCoCo Setting", category = "Report Settings",
description = "Define the JaCoCo report coverage threshold and color.")
public class JacocoPluginSetting {

    /**
     * Defaults: 0.9 and above is high, 0.75 is medium, 0.5 is normal, and anything lower is low.
     * Each color is a '#'-prefixed hex string.
     */
    CoverageLevel levelHigh = new CoverageLevel("HIGH", 0.9, "#008C00");

    CoverageLevel levelMedium = new CoverageLevel("MEDIUM", 0.75, "#999966");

    CoverageLevel levelNormal = new CoverageLevel("NORMAL", 0.5, "#FF7400");

    CoverageLevel levelLow = new CoverageLevel("LOW", 0.0, "#FF1A00");

    public static JacocoPluginSetting get(Configuration configuration) {
        // No configuration means no setting; getColor treats this null as "use the default
        // coloring".
        if (configuration == null)
            return null;

        return (JacocoPluginSetting) PluginSettingHelper.findConfigurationSetting(JacocoPlugin.class, configuration, true);

    }

    public static JacocoPluginSetting get() {
        return get(Context.getConfiguration());
    }

    public static String getColor(double value) {
        JacocoPluginSetting setting = get();

        if (setting == null) {
            return ReportUtils.getCoverageColor(value);
        } else {
            return setting.getCoverageColor(value);
        }

    }

    /**
     * The first matching level wins. With the defaults, 0.8 fails 0.9 but meets 0.75, so it gets
     * the medium color #999966. The low threshold is never compared, so any value under the normal
     * threshold, negative ones included, gets the low color.
     */
    public String getCoverageColor(double value) {
        if (value >= levelHigh.getThreshold()) {
            return levelHigh.getColor();
        }
        if (value >= levelMedium.getThreshold()) {
            return levelMedium.getColor();
        }
        if (value >= levelNormal.getThreshold()) {
            return levelNormal.getColor();
        }
        return levelLow.getColor();
    }

    @Editable(name = "Coverage High", order = 100)
    @NotNull
    public CoverageLevel getLevelHigh() {
        return levelHigh;
    }

    public void setLevelHigh(CoverageLevel levelHigh) {
        this.levelHigh = levelHigh;
    }

    @Editable(name = "Coverage Medium", order = 200)
    @NotNull
    public CoverageLevel getLevelMedium() {
        return levelMedium;
    }

    public void setLevelMedium(CoverageLevel levelMedium) {
        this.levelMedium = levelMedium;
    }

    @Editable(name = "Coverage Normal", order = 300)
    @NotNull
    public CoverageLevel getLevelNormal() {
        return levelNormal;
    }

    public void setLevelNormal(CoverageLevel levelNormal) {
        this.levelNormal = levelNormal;
    }

    @Editable(name = "Coverage Low", order = 400)
    @NotNull
    public CoverageLevel getLevelLow() {
        return levelLow;
    }

    public void setLevelLow(CoverageLevel levelLow) {
        this.levelLow = levelLow;
    }

}
