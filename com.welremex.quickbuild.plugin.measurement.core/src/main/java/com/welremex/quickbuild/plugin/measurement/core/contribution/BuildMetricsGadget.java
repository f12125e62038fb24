/*
 * Provides a dashboard gadget that charts build, step and build-request measurements. Its editable
 * properties hold the chart type, time period and metric category as plain strings, chosen from
 * the lists returned by the static methods named in each @ChoiceProvider. When the gadget is
 * drawn, renderBody turns those strings into a MetricsChartSetting, converting enum names with
 * valueOf and mapping the category's display name to a group id. It then hands that setting to a
 * BuildMetricsPanel with its chart controls switched off.
 */
package com.welremex.quickbuild.plugin.measurement.core.contribution;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.plugin.alert.engine.util.TimeSpan;
import com.welremex.quickbuild.plugin.measurement.core.meta.BuildRequestMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.meta.BuildsMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.meta.StepMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.web.MetricsChartSetting;
import com.welremex.quickbuild.plugin.measurement.core.web.node.BuildMetricsPanel;

import java.util.List;

import javax.validation.constraints.NotNull;

import org.apache.wicket.Component;
import org.apache.wicket.model.Model;

@Editable(name="Build Measurements", category="Grid Measurements & Alerts")
public class BuildMetricsGadget extends Gadget {

	/**
	 * Stored as an enum constant name so renderBody can restore it with ChartType.valueOf; a value
	 * outside the enum makes valueOf throw IllegalArgumentException.
	 */
	private String chartType = MetricsChartSetting.ChartType.LINE.name();
	
	private String timespan = TimeSpan.LAST_HOUR.name();
	
	/**
	 * The literal "All" means no primary group: getMetricGroups offers it, and getMetricCategoryId
	 * maps it to null.
	 */
	private String metricGroup = "All";
	
	private boolean showDetails = false;
	
	@Editable(name="Chart Type", order=100)
	@NotNull
	@ChoiceProvider("getAvailableChartTypes")
	public String getChartType() {
		return chartType;
	}

	public void setChartType(String chartType) {
		this.chartType = chartType;
	}

	@Editable(name="Time Period", order=200)
	@NotNull
	@ChoiceProvider("getAvailableTimeSpan")
	public String getTimespan() {
		return timespan;
	}

	public void setTimespan(String timespan) {
		this.timespan = timespan;
	}

	@Editable(name="Metric Category", order=300)
	@NotNull
	@ChoiceProvider("getMetricGroups")
	public String getMetricGroup() {
		return metricGroup;
	}

	public void setMetricGroup(String metricGroup) {
		this.metricGroup = metricGroup;
	}

	@Editable(name="Show more details", description="The option will be applied to time longer than one day. "
			+ "For LAST_DAY, 5 minutes data will be displayed, for LAST_WEEK, 1 hour data will be displayed, "
			+ "and for LAST_MONTH, 6 hours data will be displayed.")
	public boolean isShowDetails() {
		return showDetails;
	}

	public void setShowDetails(boolean showDetails) {
		this.showDetails = showDetails;
	}

	@Override
	public Component renderBody(String componentId) {
	    MetricsChartSetting setting = new MetricsChartSetting();
	    String primaryId = getMetricCategoryId();
	    setting.setChartTypes(MetricsChartSetting.ChartType.valueOf(getChartType()));
	    setting.setTimespan(TimeSpan.valueOf(getTimespan()));
	    setting.setShowChartButtons(false);
	    setting.setPrimaryGroup(primaryId);
	    // When the category is "All" the primary group is null, and that turns the metric group
	    // controls on so groups can be picked inside the panel; a fixed category hides them.
	    setting.setShowMetricGroupControls(primaryId==null);
	    setting.setShowDetails(isShowDetails());
		return new BuildMetricsPanel(componentId, Model.of(setting)) {

			@Override
			protected boolean isShowChartControls() {
				return false;
			}
			
		};
	}

	/**
	 * Compares the stored display name with the names of the three group singletons and returns
	 * the matching id, so the name of StepMetricGroup.instance yields
	 * StepMetricGroup.instance.getId(). Any name not covered here throws IllegalArgumentException,
	 * so these branches must stay in step with the list built by getMetricGroups.
	 */
	private String getMetricCategoryId() {
		String name = getMetricGroup();
		if (Objects.equal("All", name)) {
			return null;
		} else if (Objects.equal(name, BuildsMetricGroup.instance.getName())) {
			return BuildsMetricGroup.instance.getId();
		} else if (Objects.equal(name, StepMetricGroup.instance.getName())) {
			return StepMetricGroup.instance.getId();
		} else if (Objects.equal(name, BuildRequestMetricGroup.instance.getName())) {
			return BuildRequestMetricGroup.instance.getId();
		} else {
			throw new IllegalArgumentException("Unknown metric category " + name);
		}
	}
	
	private static List<String> getAvailableTimeSpan() {
		return ImmutableList.of(TimeSpan.LAST_HOUR.name(), TimeSpan.LAST_2_HOURS.name(), 
				TimeSpan.LAST_4_HOURS.name(), TimeSpan.LAST_DAY.name(), 
				TimeSpan.LAST_WEEK.name(), TimeSpan.LAST_MONTH.name());
	}

	private static List<String> getAvailableChartTypes() {
		return ImmutableList.of(MetricsChartSetting.ChartType.TABLE.name(), 
				MetricsChartSetting.ChartType.LINE.name(), MetricsChartSetting.ChartType.AREA.name());
	}
	
	private static List<String> getMetricGroups() {
		return ImmutableList.of("All", BuildsMetricGroup.instance.getName(), 
				StepMetricGroup.instance.getName(), BuildRequestMetricGroup.instance.getName());
	}
}
