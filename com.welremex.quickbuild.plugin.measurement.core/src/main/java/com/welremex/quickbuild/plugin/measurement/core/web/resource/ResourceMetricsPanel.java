/*
 * Charts resource usage measurements recorded for the current server node over a chosen time span,
 * as a Wicket panel. Two fields hold the user's choice, made through menus: either all resources,
 * or a primary resource with an optional second one. Each change rebuilds the controls and
 * re-renders the whole panel over Ajax. A detachable model loads the used and frees measurements
 * and groups them by metric name. For each resource it builds a used series, a frees series and a
 * derived percentage series. In all-resources mode only the percentage series go into one "all"
 * chart, shown as a heatmap; otherwise each resource gets its own chart. Charts are built only
 * once a width is known: a width detector raises an event that stores the width and swaps in the
 * sections.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.resource;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.welremex.quickbuild.SearchCriteria;
import com.welremex.quickbuild.entitymanager.MeasurementDataManager;
import com.welremex.quickbuild.entitymanager.MeasurementDataManager.TableType;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.model.Resource;
import com.welremex.quickbuild.plugin.alert.engine.util.TimeSpan;
import com.welremex.quickbuild.plugin.alert.engine.web.components.TimeSpanButtonGroup;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMeta;
import com.welremex.quickbuild.plugin.measurement.core.meta.ResourceMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.mock.ResourceMock;
import com.welremex.quickbuild.plugin.measurement.core.web.MeasurementHelper;
import com.welremex.quickbuild.plugin.measurement.core.web.MetricsChartSetting;
import com.welremex.quickbuild.plugin.measurement.core.web.MetricsChartSetting.ChartType;
import com.welremex.quickbuild.plugin.measurement.core.web.component.MenuItems;
import com.welremex.quickbuild.plugin.measurement.core.web.component.MetricGroupPanel;
import com.welremex.quickbuild.plugin.measurement.core.web.component.WidthDetectorPanel;
import com.welremex.quickbuild.plugin.measurement.core.web.data.DataPoint;
import com.welremex.quickbuild.plugin.measurement.core.web.data.MetricsChartData;
import com.welremex.quickbuild.plugin.measurement.core.web.data.TimeSeries;
import com.welremex.quickbuild.plugin.measurement.core.web.data.TimeSeries.Key;
import com.welremex.quickbuild.plugin.measurement.core.web.event.WidthDetectedEvent;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.util.MathUtils;
import com.welremex.quickbuild.util.TimeUtils;
import com.welremex.quickbuild.web.behavior.menu.MenuBehavior;
import com.welremex.quickbuild.web.behavior.menu.MenuItem;

import java.util.List;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

@SuppressWarnings("serial")
public class ResourceMetricsPanel extends Panel {
	
	/**
	 * Null or empty means all resources. This value decides the query, the section keys, the chart
	 * type and whether the second-resource menu is shown.
	 */
	private String primaryResource;
	
	/**
	 * Only read when a primary resource is set; in all-resources mode both getResources and the
	 * loader ignore it.
	 */
	private String secondResource;
	
	/**
	 * Maps a section key, either "all" or a resource name, to its chart data. It is loaded at most
	 * once until onDetach detaches it, and each section panel looks up its own entry lazily.
	 */
	private final IModel<Map<String, MetricsChartData>> dataModel;
	
	public ResourceMetricsPanel(String id, IModel<MetricsChartSetting> model) {
		super(id, model);
		setOutputMarkupId(true);
		
		dataModel = new LoadableDetachableModel<Map<String, MetricsChartData>>() {

			@Override
			protected Map<String, MetricsChartData> load() {
				final TimeSpan timespan = getTimeSpan();
				final Range<Long> period = getPeriod();
				List<MeasurementData> measurements;
				// In all-resources mode one query fetches every metric whose name starts with
				// "resources.". Otherwise each selected resource is queried separately, and the
				// first result is copied into a mutable list so the second resource's rows can be
				// appended.
				if (Strings.isNullOrEmpty(primaryResource)) {
					measurements = loadMeasurements(null, period);
				} else {
					measurements  = Lists.newArrayList(loadMeasurements(primaryResource, period));
					if (!Strings.isNullOrEmpty(secondResource)) 
						measurements.addAll(loadMeasurements(secondResource, period));
				}
				// Groups rows by metric name so each series below is fed only its own
				// measurements.
				Map<String, List<MeasurementData>> map = Maps.newHashMap();
				for (MeasurementData each: measurements) {
					List<MeasurementData> list = map.get(each.getMetricName());
					if (list == null) {
						list = Lists.newArrayList();
						map.put(each.getMetricName(), list);
					}
					list.add(each);
				}
				
				// A linked map keeps sections in the order resources are visited.
				Map<String, MetricsChartData> result = Maps.newLinkedHashMap();
				TableType tableType = getTableType();
				
				boolean showAll = Strings.isNullOrEmpty(primaryResource);
				
				/*
				 * each resource has two series: used and frees, use a percent series to calculate
				 * used percent from them.
				 * 
				 */
				MetricsChartData all = new MetricsChartData(period.lowerEndpoint(), period.upperEndpoint(), tableType.getInterval());
				// The "all" chart is registered only in all-resources mode; in the other mode it
				// is created but never added.
				if (showAll) {
					result.put("all", all);
				}
				for (Resource each: getResources()) {
					MetricsChartData data;
					if (showAll) {
						data = all;
					} else if (result.containsKey(each.getName())) {
						data = result.get(each.getName());
					} else {
						data = new MetricsChartData(period.lowerEndpoint(), period.upperEndpoint(), tableType.getInterval());
						result.put(each.getName(), data);
					}
					
					String usedName = MetricMeta.of(ResourceMetricGroup.USED_BY_NAME, each.getName()).getMetricName();
					List<MeasurementData> list;
					// A metric with no rows still gets a series, built from an empty list with
					// empty points allowed, so the percentage loop always has points to index.
					if (map.containsKey(usedName)) {
						list = map.get(usedName);
					} else {
						 list = Lists.newArrayList();
					}
					TimeSeries used = TimeSeries.builder(Key.of("SYSTEM", usedName))
							.beginTime(period.lowerEndpoint())
							.endTime(period.upperEndpoint())
							.interval(tableType.getInterval())
							.measurements(list)
							.allowEmptyPoint(true)
							.upperAlign(timespan.isUpperAlign())
							.build();
					used.setDisplayName("Used");
					
					String freesName = MetricMeta.of(ResourceMetricGroup.FREES_BY_NAME, each.getName()).getMetricName();
					if (map.containsKey(freesName)) {
						list = map.get(freesName);
					} else {
						list = Lists.newArrayList();
					}
					TimeSeries frees = TimeSeries.builder(Key.of("SYSTEM", freesName))
							.beginTime(period.lowerEndpoint())
							.endTime(period.upperEndpoint())
							.interval(tableType.getInterval())
							.measurements(list)
							.allowEmptyPoint(true)
							.upperAlign(timespan.isUpperAlign())
							.build();
					frees.setDisplayName("Frees");

					// The percentage series has no measurements of its own; it is filled point by
					// point from the used and frees series.
					TimeSeries percent = new TimeSeries(Key.of("SYSTEM", MetricMeta.of(ResourceMetricGroup.PERCENTAGE_BY_NAME, each.getName()).getMetricName()),
							DataTypes.PERCENT, period.lowerEndpoint(), period.upperEndpoint(), tableType.getInterval());

					// Relies on frees having a point at every index of used; both are built with
					// the same begin, end, interval and alignment. Example: used 30 and frees 70
					// give 30 / (30 + 70) = 0.3. When both are zero, the result is whatever
					// MathUtils.divide returns for 0/0.
					for (int i=0; i<used.size(); i++) {
						DataPoint u = used.getPoint(i);
						DataPoint f = frees.getPoint(i);
						
						/*
						 * consider empty points, since the series will be rendered as line-chart, we need fill 
						 * it with non-null data.
						 */
						double dU = u.getValue() == null? 0: u.getValue().doubleValue();
						double dF = f.getValue() == null? 0: f.getValue().doubleValue();
						
						DataPoint point = new DataPoint(MathUtils.divide(dU, dU+dF), u.getTimestamp());
						percent.addPoint(point);
					}
					/*
					 * remove empty points unless the view allows them
					 */
					if (!isAllowEmptyValue() )  {
						used.removeEmptyPoints();
						frees.removeEmptyPoints();
						percent.removeEmptyPoints();
					}
					
					// The heatmap shows one percentage row per resource, labelled by resource
					// name. A single-resource chart shows the percentage, used and frees series
					// together.
					if (showAll) {
						percent.setDisplayName(each.getName());
						data.addSeries(percent);
					} else {
						percent.setDisplayName("Used%");
						data.addSeries(percent);
						
						// also show the used series
						data.addSeries(used);
						
						// also show the frees series
						data.addSeries(frees);
						
					}
				}
				return result;
			}
			
		}; 
	}
	
	/**
	 * Empty values are kept for the all-resources heatmap and for table charts; other chart types
	 * drop them.
	 */
	private boolean isAllowEmptyValue() {
		if (Strings.isNullOrEmpty(primaryResource)) 
			return true;

		if (getChartSetting().getChartType() == ChartType.TABLE)
			return true;
		
		return false;
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		add(createControls("controls"));
		add(createContent("content"));
	}
	
	private Component createContent(String id) {
		// With no resources, a placeholder fragment is shown. While the chart width is unknown
		// (zero or less), a detector panel is rendered instead, and onEvent replaces it once the
		// width arrives.
		if (ResourceMock.getResources().isEmpty()) {
			return new Fragment(id, "noresourcefrag", this);
		} else if (getChartSetting().getChartWidth() <= 0) {
			return new WidthDetectorPanel(id);
		} else {
			Fragment frag = new Fragment(id, "frag", this);
			frag.add(createSections("sections"));
			frag.setOutputMarkupId(true);
			
			return frag;
		}
	}

	@Override
	public void onEvent(IEvent<?> event) {
		// Stores the detected width so createContent now builds the sections. The content is
		// replaced, and the panel is added to the event's Ajax target so the new markup reaches
		// the browser.
		if (event.getPayload() instanceof WidthDetectedEvent) {
			WidthDetectedEvent e = (WidthDetectedEvent) event.getPayload();
			getChartSetting().setChartWidth(e.getWidth());
			addOrReplace(createContent("content"));
			e.getTarget().add(this);
		}
	}

	protected Component createSections(String id) {
		// The section keys must match the keys produced by dataModel: "all", or resource names in
		// getResources order.
		IModel<List<String>> viewModel = new AbstractReadOnlyModel<List<String>>() {

			@Override
			public List<String> getObject() {
				if (Strings.isNullOrEmpty(primaryResource)) {
					return ImmutableList.of("all");
				} else {
					List<String> list = Lists.newArrayList();
					for (Resource each: getResources())
						list.add(each.getName());
					return list;
				}
			}
			
		};
		
		return new ListView<String>(id, viewModel) {

			@Override
			protected void populateItem(ListItem<String> item) {
				String key = item.getModelObject();
				item.add(createSectionPanel("panel", key)
						.add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {

							@Override
							public String getObject() {
								// Computed at render time, so a time span change shows up without
								// rebuilding the section.
								return getChartSetting().getTimespan().isUpperAlign()?"upper-align":"lower-align"; 
							}
							
						})));
			}
			
		};
	}
	
	protected Component createSectionPanel(String id, String groupId) {
		// The chart data is fetched lazily by groupId. It is null if the loaded map has no entry
		// for that key.
		MetricGroupPanel p = new MetricGroupPanel(id, groupId, (IModel<MetricsChartSetting>) getDefaultModel(), 
				new AbstractReadOnlyModel<MetricsChartData>() {

			@Override
			public MetricsChartData getObject() {
				Map<String, MetricsChartData> map = dataModel.getObject();
				return map.get(groupId);
			}
			
		}) {
			
			@Override
			protected boolean isShowPercentValue() {
				return false;
			}

			@Override
			protected boolean isShowChartButtons() {
				return !Strings.isNullOrEmpty(primaryResource);
			}

			@Override
			protected String getSectionName() {
				// Subclasses can hide section labels through isShowSectionLabel.
				if (!isShowSectionLabel()) return "";
					
				if (Strings.isNullOrEmpty(primaryResource)) 
					return "All Resources Heatmap";
				else 
					return groupId;
			}
			
		};
		/*
		 * all resources are always shown as a table/heatmap; a particular resource
		 * uses the chart type of the setting.
		 */
		if (Strings.isNullOrEmpty(primaryResource)) {
			// All-resources mode always renders as a table with the heatmap class, whatever chart
			// type the setting holds.
			p.setChartType(ChartType.TABLE);			
			p.add(AttributeAppender.append("class", "heatmap"));
		} else
			p.setChartType(getChartSetting().getChartType());
		return p;
	}
	
	/**
	 * Hook for subclasses; returning false blanks every section name.
	 */
	protected boolean isShowSectionLabel() {
		return true;
	}
	
	private MetricsChartSetting getChartSetting() {
		return (MetricsChartSetting) getDefaultModelObject();
	}
	
	protected Component createControls(String id) {
		WebMarkupContainer controls = new WebMarkupContainer(id);
		
		WebMarkupContainer primary = new WebMarkupContainer("primaryRes");
		controls.add(primary);
		primary.add(new Label("primaryName", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				return primaryResource==null?"All Resources":primaryResource;
			}
			
		}));
		
		primary.add(new MenuBehavior() {
			
			@Override
			protected List<MenuItem> getMenuItems() {
				List<Resource> resources = ResourceMock.getResources();
				List<MenuItem> items = Lists.newArrayList();
				
				// The null-named item stands for all resources, and a separator follows it.
				items.add(new ResourceMenuItem(null, true));
				items.add(MenuItems.separator());
				for (Resource each: resources) {
					String name = each.getName();
					items.add(new ResourceMenuItem(name, true));
				}
				return items;
			}

		});
		
		WebMarkupContainer second = new WebMarkupContainer("secondRes");
		controls.add(second);
		second.add(new Label("secondName", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				return secondResource==null?"select a metric":secondResource;
			}
			
		}));
		// Visibility is fixed when the controls are built. onChartSettingChanged rebuilds them
		// after every change so this follows the current selection; the removeSecond link is
		// handled the same way.
		second.setVisibilityAllowed(!Strings.isNullOrEmpty(primaryResource));
		second.add(new MenuBehavior() {
			
			@Override
			protected List<MenuItem> getMenuItems() {
				List<MenuItem> items = Lists.newArrayList();
				
				List<Resource> resources = ResourceMock.getResources();
				for (Resource each: resources) {
					String name = each.getName();
					items.add(new ResourceMenuItem(name, false));
				}
				return items;
			}

		});
		controls.add(new AjaxLink<Void>("removeSecond") {
			
			@Override
			public void onClick(AjaxRequestTarget target) {
				// Clearing the second resource leaves only the primary resource's chart on the
				// next load.
				secondResource = null;
				onChartSettingChanged(target);
			}
		}.setVisibilityAllowed(!Strings.isNullOrEmpty(secondResource)));

		controls.add(new TimeSpanButtonGroup("periods", getChartSetting().getTimespan()) {

			@Override
			protected void onTimeSpanChanged(AjaxRequestTarget target,
					TimeSpan timespan) {
				getChartSetting().setTimespan(timespan);
				onChartSettingChanged(target);
			}
			
		});
		controls.add(new AjaxLink<Void>("detailed") {
			
			@Override
			public void onClick(AjaxRequestTarget target) {
				// Toggling details changes the table type returned by getTableType, and with it
				// the query table and the point interval.
				getChartSetting().setShowDetails(!getChartSetting().isShowDetails());
				onChartSettingChanged(target);
			}
			
			@Override
			protected void onConfigure() {
				// The details toggle is offered only for time spans at or after LAST_DAY in the
				// enum order.
				setVisibilityAllowed(getTimeSpan().ordinal() >= TimeSpan.LAST_DAY.ordinal());
			}
		}.add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				return getChartSetting().isShowDetails()?"checked":""; 
			}
			
		})));
		return controls;
	}

	/**
	 * A menu entry that sets either the primary or the second resource. For the primary menu, a
	 * null name means all resources.
	 */
	private class ResourceMenuItem extends MenuItem {
		final String name;
		
		final boolean forPrimary;
		
		ResourceMenuItem(String name, boolean forPrimary) {
			this.name = name;
			this.forPrimary = forPrimary;
		}
		
		@Override
		public Component render(String componentId) {
			Fragment frag = new Fragment(componentId, "menufrag", ResourceMetricsPanel.this);
			
			AjaxLink<?> link = new AjaxLink<Void>("link") {
				@Override
				public void onClick(AjaxRequestTarget target) {
					if (forPrimary) {
						// Changing the primary resource keeps any second resource already chosen.
						primaryResource = name;
					} else {
						secondResource = name;
					}
					onChartSettingChanged(target);
				}
			};
			frag.add(link);
			
			WebMarkupContainer icon = new WebMarkupContainer("icon"); 
			link.add(icon);
			icon.add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {

				@Override
				public String getObject() {
					// Objects.equal treats two nulls as equal, so the "All Resources" item is
					// ticked while no primary resource is selected.
					return Objects.equal(name, forPrimary?primaryResource:secondResource) 
							? "icon-ok" :"icon-null";
				}
				
			}));
			
			link.add(new Label("label", new AbstractReadOnlyModel<String>() {

				@Override
				public String getObject() {
					if (forPrimary)
						return name==null?"All Resources":name;
					else 
						return name;
				}
				
			}));
			return frag;
		}
		
	}
	
	private TimeSpan getTimeSpan() {
		return getChartSetting().getTimespan();
	}
	
	/**
	 * The primary resource comes first, then the second if one is set; in all-resources mode every
	 * known resource is returned.
	 */
	private List<Resource> getResources() {
		if (Strings.isNullOrEmpty(primaryResource)) {
			return ResourceMock.getResources();
		} else {
			List<Resource> resources = Lists.newArrayList();
			resources.add(ResourceMock.getResource(primaryResource));
			if (!Strings.isNullOrEmpty(secondResource))
				resources.add(ResourceMock.getResource(secondResource));
			return resources;
		}
	}
	
	/**
	 * Rows are always restricted to the current server node's address. With no name, the metric
	 * name must start with "resources."; with a name, it must equal that resource's used or frees
	 * metric.
	 */
	private List<MeasurementData> loadMeasurements(String name, Range<Long> period) {
		MeasurementDataManager dataManager = MeasurementDataManager.instance;
		SearchCriteria criteria;
		if (Strings.isNullOrEmpty(name)) {
			criteria = SearchCriteria.of(
					Restrictions.eq("source", Grid.instance.getServerNode().getAddress()),
					Restrictions.like("metricName", "resources.", MatchMode.START)
			);
		} else {
			// The metric names are combined with or, and the source test is combined with and.
			List<Criterion> crits = Lists.newArrayList();
			crits.add(Restrictions.eq("metricName", MetricMeta.of(ResourceMetricGroup.USED_BY_NAME, name).getMetricName()));
			crits.add(Restrictions.eq("metricName", MetricMeta.of(ResourceMetricGroup.FREES_BY_NAME, name).getMetricName()));
			criteria = SearchCriteria.of(
					Restrictions.eq("source", Grid.instance.getServerNode().getAddress()),
					Restrictions.or(crits.get(0), crits.get(1))
			);
		}
		// Reads from the table chosen by the current time span and details flag, over the given
		// period.
		return dataManager.find(getTableType(), period, criteria);
	}
	
	/**
	 * This is called both by the query and by the chart and series builders, so rows and buckets
	 * use the same interval.
	 */
	private TableType getTableType() {
		MetricsChartSetting setting = getChartSetting();
		return MeasurementHelper.timespanToTableType(setting.getTimespan(), 
				setting.isShowDetails());
	}
	
	private Range<Long> getPeriod() {
		Range<Long> period = getTimeSpan().range();
		// The lower end is rounded down to the table interval so buckets start on an interval
		// boundary. The range is closed-open, so the upper endpoint is excluded.
		period = Range.closedOpen(
				TimeUtils.roundDownTime(period.lowerEndpoint(), getTableType().getInterval()), 
				period.upperEndpoint());
		return period;
	}
	
	private void onChartSettingChanged(AjaxRequestTarget target) {
		// Controls are rebuilt because their visibility and menu state are set when they are
		// built. The content is kept, and its data reloads on the next render after detach.
		addOrReplace(createControls("controls"));
		target.add(ResourceMetricsPanel.this);
	}

	@Override
	public void onDetach() {
		// Detaching drops the loaded map, so the next render queries again with the current
		// selection and time span.
		if (dataModel != null)
			dataModel.detach();
		super.onDetach();
	}
}
