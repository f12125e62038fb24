/*
 * Defines a dashboard gadget whose two user-set fields, a time period and a metric label, select
 * what a GridHeatmapPanel shows. The time period is stored as a TimeSpan constant name, and its
 * choices come from getAvailableTimeSpan, which is named in an annotation. renderBody turns both
 * strings into typed values each time it is called, then builds the panel with its head controls
 * hidden.
 */
package com.welremex.quickbuild.plugin.measurement.core.contribution;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Choices;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.plugin.alert.engine.util.TimeSpan;
import com.welremex.quickbuild.plugin.measurement.core.meta.CpuMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.meta.JvmMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMeta;
import com.welremex.quickbuild.plugin.measurement.core.web.node.GridHeatmapPanel;

import java.util.List;

import javax.validation.constraints.NotNull;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;

@Editable(name = "Active Nodes Heatmap", category = "Grid Measurements & Alerts")
public class GridHeatmapGadget extends Gadget {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to LAST_HOUR, so a new gadget has a valid period before the user edits it.
	 */
	private String timespan = TimeSpan.LAST_HOUR.name();
	
	private String metric;
	
	private boolean showDetails;
	
	/**
	 * These two labels are both the choices offered to the user and the value renderBody compares
	 * against.
	 */
	private static final String JVM_MEMORY_USAGE = "Virtual Machine :: Memory Usage";
	
	private static final String CPU_TOTAL_USAGE = "CPU :: Total Usage";
	
	@Editable(name="Time Period", order=100)
	@NotNull
	@ChoiceProvider("getAvailableTimeSpan")
	public String getTimespan() {
		return timespan;
	}
	
	public void setTimespan(String timespan) {
		this.timespan = timespan;
	}

	@Editable(name="Metric Group", order=200)
	@Choices(value={JVM_MEMORY_USAGE, CPU_TOTAL_USAGE})
	@NotNull
	public String getMetric() {
		return metric;
	}
	
	@Editable(name="Show more details", description="The option will be applied to time longer than one day. "
			+ "For LAST_DAY, 5 minutes data will be displayed, for LAST_WEEK, 1 hour data will be displayed, and "
			+ "for LAST_MONTH, 6 hours data will be displayed.")
	public boolean isShowDetails() {
		return showDetails;
	}

	public void setShowDetails(boolean showDetails) {
		this.showDetails = showDetails;
	}

	public void setMetric(String metric) {
		this.metric = metric;
	}
	
	@Override
	public Component renderBody(String componentId) {
		// Any value other than the memory label, including null, falls through to CPU total usage.
		MetricMeta meta = Objects.equal(getMetric(), JVM_MEMORY_USAGE)? JvmMetricGroup.MEMORY_USAGE: CpuMetricGroup.TOTAL_USAGE;
		// valueOf throws IllegalArgumentException if the stored string is not a TimeSpan constant
		// name.
		TimeSpan span = TimeSpan.valueOf(getTimespan());
		return new GridHeatmapPanel(componentId, span, meta, isShowDetails()) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void createHeadControls(WebMarkupContainer headspan) {
				// The head controls are hidden, so only the gadget's saved settings drive the
				// panel.
				headspan.setVisibilityAllowed(false);
			}
			
		};
	}

	@SuppressWarnings("unused")
	private static List<String> getAvailableTimeSpan() {
		// Only these six periods are offered, though renderBody accepts any TimeSpan name.
		return ImmutableList.of(TimeSpan.LAST_HOUR.name(), TimeSpan.LAST_2_HOURS.name(), TimeSpan.LAST_4_HOURS.name(), 
				TimeSpan.LAST_DAY.name(), TimeSpan.LAST_WEEK.name(), TimeSpan.LAST_MONTH.name());
	}
}
