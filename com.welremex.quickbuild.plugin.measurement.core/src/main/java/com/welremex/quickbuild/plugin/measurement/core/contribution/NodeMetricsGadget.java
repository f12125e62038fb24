/*
 * Provides a dashboard gadget that charts measurements for one grid node chosen by address. The
 * editable properties store the node address, metric category name, time period and chart type as
 * strings, picked from lists built by the static methods named in each @ChoiceProvider. The node
 * list is read live from Grid.instance and the category list from MetricMetaRegistry.instance.
 * renderBody falls back to a NodeNotExistPanel when no node is set or the grid no longer knows it.
 * Otherwise it builds a MetricsChartSetting and passes it, with the address, to a MeasurementPanel
 * whose chart controls are hidden.
 */
package com.welremex.quickbuild.plugin.measurement.core.contribution;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.plugin.alert.engine.util.TimeSpan;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricCategory;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMeta;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMetaRegistry;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricType;
import com.welremex.quickbuild.plugin.measurement.core.web.MetricsChartSetting;
import com.welremex.quickbuild.plugin.measurement.core.web.node.MeasurementPanel;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.wicket.Component;
import org.apache.wicket.model.Model;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Node Measurements", category="Grid Measurements & Alerts")
public class NodeMetricsGadget extends Gadget {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds an address as returned by GridNode.getAddress, which renderBody looks up again on
	 * every render.
	 */
	private String nodeAddress;

	/**
	 * Unlike the build gadget, this has no "All" default. A null value is treated as "All" when
	 * rendering.
	 */
	private String metricGroup;
	
	private String timespan = TimeSpan.LAST_HOUR.name();
	
	private String chartType = MetricsChartSetting.ChartType.LINE.name();

	private boolean showDetails = false;
	
	@Editable(name="Node", order=100)
	@NotEmpty
	@ChoiceProvider("getAvailableNodes")
	public String getNodeAddress() {
		return nodeAddress;
	}

	public void setNodeAddress(String nodeAddress) {
		this.nodeAddress = nodeAddress;
	}

	@Editable(name="Metric Group", order=150)
	@NotEmpty
	@ChoiceProvider("getMetricGroups")
	public String getMetricGroup() {
		return metricGroup;
	}

	public void setMetricGroup(String metricGroup) {
		this.metricGroup = metricGroup;
	}

	@Editable(name="Time Period", order=200)
	@NotEmpty
	@ChoiceProvider("getAvailableTimeSpan")
	public String getTimespan() {
		return timespan;
	}

	public void setTimespan(String timespan) {
		this.timespan = timespan;
	}

	@Editable(name="Chart Type", order=300)
	@NotEmpty
	@ChoiceProvider("getAvailableChartTypes")
	public String getChartType() {
		return chartType;
	}

	public void setChartType(String chartType) {
		this.chartType = chartType;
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
		String nodeAddress = getNodeAddress();
		// An unset address, for instance before the gadget has been edited, shows the "N/A"
		// placeholder instead of going on to the lookup.
		if (Strings.isNullOrEmpty(nodeAddress)) {
			return new NodeNotExistPanel(componentId, "N/A");
		}
		
		GridNode node = Grid.instance.getNode(nodeAddress);
		
		// A node that has left the grid since the gadget was configured gets the same placeholder.
		if (node == null)
			return new NodeNotExistPanel(componentId, "N/A");
			 
		MetricsChartSetting setting = new MetricsChartSetting();
		// Resolved before the setting is filled, so an unknown category stops rendering with the
		// exception from getMetricCategoryId.
		String primaryGroup = getMetricCategoryId();
		setting.setTimespan(TimeSpan.valueOf(getTimespan()));
		setting.setChartTypes(MetricsChartSetting.ChartType.valueOf(getChartType()));
		setting.setPrimaryGroup(primaryGroup);
		setting.setShowMetricGroupControls(primaryGroup==null);
		setting.setShowChartButtons(false);
		setting.setShowDetails(isShowDetails());
		return new MeasurementPanel(componentId, getNodeAddress(), Model.of(setting)) {

			@Override
			protected boolean isShowChartControls() {
				return false;
			}
			
		};
	}

	/**
	 * Looks the stored name up among all registry categories and returns the id of the first one
	 * whose name matches. A category that was saved earlier but is no longer registered throws
	 * IllegalArgumentException.
	 */
	private String getMetricCategoryId() {
		String name = getMetricGroup();
		if (name == null || Objects.equal(name, "All")) {
			return null;
		} else {
			Set<MetricCategory> categories = MetricMetaRegistry.instance.getCategories();
			for (MetricCategory each:categories) {
				if (Objects.equal(each.getName(), name)) {
					return each.getId();
				}
			}
			throw new IllegalArgumentException("Unknown metric category " + name);
		}
	}
	
	@SuppressWarnings("unused")
	private static List<String> getMetricGroups() {
		Set<MetricCategory> categories = Sets.newHashSet();
		for (MetricCategory each:MetricMetaRegistry.instance.getCategories()) {
			for (MetricMeta meta:each.getMetas()) {
				if (meta.getMetricType() == MetricType.NODE || meta.getMetricType() == MetricType.SERVER) {
					categories.add(each);
					// One qualifying metric is enough to include the category, so the rest of its
					// metas are skipped; the set also keeps each category only once.
					break;
				}
			}
		}
		
		List<MetricCategory> sorted = Lists.newArrayList(categories);
		Collections.sort(sorted);
		
		List<String> names = Lists.newArrayList();
		names.add("All");
		for (MetricCategory each:sorted) {
			names.add(each.getName());
		}
		return names;
	}
	
	@SuppressWarnings("unused")
	private static List<String> getAvailableNodes() {
		// Copies the grid's nodes so they can be sorted by GridNode's natural ordering, then
		// returns just their addresses.
		List<GridNode> nodes = Lists.newArrayList(Grid.instance.getAllNodes());
		Collections.sort(nodes);
		List<String> list = Lists.newArrayList();
		for (GridNode each:nodes)
			list.add(each.getAddress());
		return list;
	}

	@SuppressWarnings("unused")
	private static List<String> getAvailableChartTypes() {
		return ImmutableList.of(MetricsChartSetting.ChartType.TABLE.name(), 
				MetricsChartSetting.ChartType.LINE.name(), MetricsChartSetting.ChartType.AREA.name());
	}
	
	@SuppressWarnings("unused")
	private static List<String> getAvailableTimeSpan() {
		return ImmutableList.of(TimeSpan.LAST_HOUR.name(), TimeSpan.LAST_2_HOURS.name(), 
				TimeSpan.LAST_4_HOURS.name(), TimeSpan.LAST_DAY.name(), 
				TimeSpan.LAST_WEEK.name(), TimeSpan.LAST_MONTH.name());
	}
}
