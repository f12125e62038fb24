/*
 * Holds the settings of a line chart gadget and turns them into a line chart option on the
 * renderer context before rendering. The chosen indicator titles are resolved against the
 * statistics items of the subclass's renderer. The first becomes the primary series and the rest
 * become comparison series. Group-by is kept as an enum constant name, so it can be offered as
 * plain text choices and converted back with valueOf.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.renderer.CompareOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.GroupOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.LineChartOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

import java.util.List;

import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotEmpty;

public abstract class LineChartGadget extends ReportStatisticsGadget {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Titles of statistics items; order matters, since the first one is the primary item.
	 */
	private List<String> indicators = Lists.newArrayList();
	
	/**
	 * Stored as a GroupOption name; valueOf throws for any string that is not one.
	 */
	private String groupBy = GroupOption.BY_DAY.name();
	
	private boolean excludingFailed = false;
	
	private boolean ignoreNoBuildDays = false;
	
	@Override
	protected abstract StatisticsRenderer createRenderer();	
	
	@Override
	protected void configureRendererContext(RendererContext rc) {
		LineChartOption option = new LineChartOption();
		option.setIgnoreNoBuildDays(isIgnoreNoBuildDays());
		option.setExcludingFailed(isExcludingFailed());
		option.setGroupOption(GroupOption.valueOf(getGroupBy()));
		
		// Needs at least one entry, as the Size constraint asks; get(0) throws on an empty list.
		// Example: [A, B, C] gives primary A, comparisons [B, C] and OTHER_METRICS; [A] gives no
		// comparisons and ONE_METRIC.
		List<String> indicators = getIndicators();
		option.setPrimaryItem(getStatisticsItem(indicators.get(0)));
		List<StatisticsItem> compared = Lists.newArrayList();
		for (int i=1; i<indicators.size(); i++) {
			compared.add(getStatisticsItem(indicators.get(i)));
		}
		option.setComparisonItems(compared);
		if (indicators.size()>1) {
			option.setCompareOption(CompareOption.OTHER_METRICS);
		} else {
			option.setCompareOption(CompareOption.ONE_METRIC);
		}
		rc.setLineChartOption(option);
	}
	
	protected StatisticsItem getStatisticsItem(String name) {
		// Titles are compared ignoring case and the first match wins; an unknown name throws,
		// naming the renderer id.
		for (StatisticsItem each : getRenderer().getItems()) {
			if (each.getTitle().equalsIgnoreCase(name))
				return each;
		}
		throw new QuickbuildException("Unable to find indicator " + name 
				+ " in renderer " + getRenderer().getId());
	}
		
	@Override
	public StatisticsRenderer getRenderer() {
		return (StatisticsRenderer) super.getRenderer();
	}
	
	@Editable(name="Indicators", order=400)
	@ChoiceProvider("getAvailableIndicators")
	@Size(min=1, max=100)
	public List<String> getIndicators() {
		return indicators;
	}

	public void setIndicators(List<String> indicators) {
		this.indicators = indicators;
	}
	
	@Editable(name="Group By", order=500)
	@NotEmpty
	@ChoiceProvider("getGroupOptions")
	public String getGroupBy() {
		return groupBy;
	}

	@SuppressWarnings("unused")
	private static List<String> getGroupOptions() {
		List<String> list = Lists.newArrayList();
		for (GroupOption each: GroupOption.values()) {
			list.add(each.name());
		}
		return list;
	}
	public void setGroupBy(String groupBy) {
		this.groupBy = groupBy;
	}

	@Editable(name="Excluding failed builds", order=600)
	public boolean isExcludingFailed() {
		return excludingFailed;
	}

	public void setExcludingFailed(boolean excludingFailed) {
		this.excludingFailed = excludingFailed;
	}

	@Editable(name="Ignore no build days", order=700)
	public boolean isIgnoreNoBuildDays() {
		return ignoreNoBuildDays;
	}

	public void setIgnoreNoBuildDays(boolean ignoreNoBuildDays) {
		this.ignoreNoBuildDays = ignoreNoBuildDays;
	}

}
