/*
 * Renders a dashboard gadget that shows resource metrics as a table over a time span the user
 * picks. The editable fields hold the chosen span and the detail flag. renderBody copies them into
 * a fresh MetricsChartSetting and hands it to a ResourceMetricsPanel subclass that hides that
 * panel's controls and section label.
 */
package com.welremex.quickbuild.plugin.measurement.core.contribution;

import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.plugin.alert.engine.util.TimeSpan;
import com.welremex.quickbuild.plugin.measurement.core.web.MetricsChartSetting;
import com.welremex.quickbuild.plugin.measurement.core.web.resource.ResourceMetricsPanel;

import java.util.List;

import javax.validation.constraints.NotNull;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.Model;

/**
 * This class is derived to display the resource metrics of different nodes. 
 */
@Editable(name="Resources Heatmap", category="Grid Measurements & Alerts")
public class ResourceHeatmapGadget extends Gadget {

	private static final long serialVersionUID = 1L;

	/**
	 * Held as an enum constant name rather than a TimeSpan; renderBody converts it with
	 * TimeSpan.valueOf, so it must match one of the names from getAvailableTimeSpan exactly.
	 */
	private String timespan = TimeSpan.LAST_HOUR.name();
	
	private boolean showDetails = false;
	
	@Override
	public Component renderBody(String componentId) {
		MetricsChartSetting chartSetting = new MetricsChartSetting();
		// Only the table view is requested, so the gadget never draws a line chart.
		chartSetting.setChartTypes(MetricsChartSetting.ChartType.TABLE);
		chartSetting.setTimespan(TimeSpan.valueOf(getTimespan()));
		chartSetting.setShowDetails(isShowDetails());
		
		return new ResourceMetricsPanel(componentId, Model.of(chartSetting)) {

			@Override
			protected Component createControls(String id) {
				// The panel still needs a component under this id, so an empty container is
				// returned and kept from rendering instead of the usual controls.
				return new WebMarkupContainer(id).setVisibilityAllowed(false);
			}

			@Override
			protected boolean isShowSectionLabel() {
				return false;
			}
			
		};
	}

	@Editable(name="Time Period", order=100)
	@NotNull
	@ChoiceProvider("getAvailableTimeSpan")
	public String getTimespan() {
		return timespan;
	}

	public void setTimespan(String timespan) {
		this.timespan = timespan;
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

	/**
	 * Named by the ChoiceProvider annotation on getTimespan; these six names are the only choices
	 * the editor offers.
	 */
	private static List<String> getAvailableTimeSpan() {
		return ImmutableList.of(TimeSpan.LAST_HOUR.name(), 
				TimeSpan.LAST_2_HOURS.name(), 
				TimeSpan.LAST_4_HOURS.name(), 
				TimeSpan.LAST_DAY.name(), 
				TimeSpan.LAST_WEEK.name(), 
				TimeSpan.LAST_MONTH.name());
	}
}
