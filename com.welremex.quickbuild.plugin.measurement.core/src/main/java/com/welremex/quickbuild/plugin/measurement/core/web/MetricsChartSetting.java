/*
 * Holds one chart's display settings as a serializable bean: a preset timespan or an explicit
 * period, the metric grouping, chart and legend style, width, and which controls appear. The
 * period only matters when the timespan is CUSTOM, which isCustomTime reports. clear resets just
 * part of the state. getKey returns a constant string built from two class names.
 */
package com.welremex.quickbuild.plugin.measurement.core.web;

import com.google.common.collect.Range;
import com.welremex.quickbuild.plugin.alert.engine.util.TimeSpan;
import com.welremex.quickbuild.web.page.grid.GridPage;

import java.io.Serializable;

public class MetricsChartSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    public static enum ChartType {
        TABLE, LINE, AREA, BAR, HBAR
    }

    public static enum LegendType {
        LINK, LABEL
    }

    /**
     * Defaults to LAST_HOUR, but clear() sets it to null rather than back to this default, so code
     * reading it after clear must handle null.
     */
    private TimeSpan timespan = TimeSpan.LAST_HOUR;

    /**
     * Explicit start and end pair; it stays null until setPeriod is called.
     */
    private Range<Long> period;

    private String primaryGroup;

    private String secondGroup;

    private ChartType chartType = ChartType.LINE;

    private LegendType legendType = LegendType.LINK;

    /**
     * Zero until set; this class places no limits on the value.
     */
    private int chartWidth;

    private boolean showChartButtons = true;

    private boolean showMetricGroupControls = true;

    private boolean showDetails = false;

    public TimeSpan getTimespan() {
        return timespan;
    }

    public void setTimespan(TimeSpan timespan) {
        this.timespan = timespan;
    }

    public Range<Long> getPeriod() {
        return period;
    }

    public void setPeriod(Range<Long> period) {
        this.period = period;
    }

    /**
     * A null timespan, as left by clear(), counts as not custom.
     */
    public boolean isCustomTime() {
        return timespan == TimeSpan.CUSTOM;
    }

    public String getPrimaryGroup() {
        return primaryGroup;
    }

    public void setPrimaryGroup(String primaryGroup) {
        this.primaryGroup = primaryGroup;
    }

    public String getSecondGroup() {
        return secondGroup;
    }

    public void setSecondGroup(String secondGroup) {
        this.secondGroup = secondGroup;
    }

    public ChartType getChartType() {
        return chartType;
    }

    public void setChartTypes(ChartType chartType) {
        this.chartType = chartType;
    }

    public LegendType getLegendType() {
        return legendType;
    }

    public void setLegendType(LegendType legendType) {
        this.legendType = legendType;
    }

    public int getChartWidth() {
        return chartWidth;
    }

    public void setChartWidth(int chartWidth) {
        this.chartWidth = chartWidth;
    }

    public boolean isShowChartButtons() {
        return showChartButtons;
    }

    public void setShowChartButtons(boolean showChartButtons) {
        this.showChartButtons = showChartButtons;
    }

    public boolean isShowMetricGroupControls() {
        return showMetricGroupControls;
    }

    public void setShowMetricGroupControls(boolean showMetricGroupControls) {
        this.showMetricGroupControls = showMetricGroupControls;
    }

    public boolean isShowDetails() {
        return showDetails;
    }

    public void setShowDetails(boolean showDetails) {
        this.showDetails = showDetails;
    }

    /**
     * Resets timespan, chart type, both groups and the details flag. Period, legend type, width
     * and the two control-visibility flags keep their values.
     */
    public void clear() {
        timespan = null;
        chartType = ChartType.LINE;
        primaryGroup = null;
        secondGroup = null;
        showDetails = false;
    }

    /**
     * Computed once from this class's name, so renaming or moving the class changes every key
     * built from it.
     */
    private static final String KEY = MetricsChartSetting.class.getName();

    /**
     * Both full class names are joined with ':', giving
     * "com.welremex.quickbuild.web.page.grid.GridPage:" followed by this class's full name.
     */
    public static String getKey() {
        return GridPage.class.getName() + ":" + KEY;
    }
}
