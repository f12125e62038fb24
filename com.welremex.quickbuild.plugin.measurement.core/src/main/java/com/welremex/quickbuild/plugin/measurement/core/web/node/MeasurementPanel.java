/*
 * Shows metric charts for one source, a node address, grouped by metric category and driven by a
 * MetricsChartSetting held as the panel's default model. Chart data comes from a detachable model
 * that asks MetricsChartData for the setting's timespan and groups. It then adds an empty entry
 * and empty series for every shown category, so each section has data to draw. Rendering happens
 * in two passes: a WidthDetectorPanel fills the content slot until a WidthDetectedEvent reports a
 * positive width, and then the group sections replace it. A ChartSettingChanged event rebuilds the
 * controls and content and repaints the panel through the event's Ajax target.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.welremex.quickbuild.entitymanager.MeasurementDataManager;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.plugin.alert.engine.util.TimeSpan;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricCategory;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMeta;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMetaRegistry;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricType;
import com.welremex.quickbuild.plugin.measurement.core.mock.GridMock;
import com.welremex.quickbuild.plugin.measurement.core.web.MeasurementHelper;
import com.welremex.quickbuild.plugin.measurement.core.web.MetricsChartSetting;
import com.welremex.quickbuild.plugin.measurement.core.web.component.MetricGroupPanel;
import com.welremex.quickbuild.plugin.measurement.core.web.component.WidthDetectorPanel;
import com.welremex.quickbuild.plugin.measurement.core.web.data.MetricsChartData;
import com.welremex.quickbuild.plugin.measurement.core.web.data.TimeSeries;
import com.welremex.quickbuild.plugin.measurement.core.web.event.ChartSettingChanged;
import com.welremex.quickbuild.plugin.measurement.core.web.event.WidthDetectedEvent;
import com.welremex.quickbuild.util.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

@SuppressWarnings("serial")
public class MeasurementPanel extends Panel {

	/**
	 * Node address whose metrics are shown. It is also the series source key and decides between
	 * server and node metric types.
	 */
	private final String source;
	
	/**
	 * Created once in the constructor. It loads on the first getObject and is cleared in onDetach,
	 * so the data is queried again in each request that reads it.
	 */
	private final IModel<Map<String, MetricsChartData>> dataModel;

	/**
	 * Zero until a WidthDetectedEvent arrives; createContent uses it to choose between width
	 * detection and charts.
	 */
	private int chartWidth;
	
	public MeasurementPanel(String id, String source, IModel<MetricsChartSetting> model) {
		super(id, model);
		this.source = source;
		dataModel = createDataModel();
		// Needed so onEvent can add the panel to an Ajax target.
		setOutputMarkupId(true);
	}
	
	protected IModel<Map<String, MetricsChartData>> createDataModel() {
		return new LoadableDetachableModel<Map<String, MetricsChartData>>() {
			@Override
			protected Map<String, MetricsChartData> load() {
				MetricsChartSetting setting = getChartSetting();
				String primaryGroup = setting.getPrimaryGroup();
				String secondGroup = setting.getSecondGroup();
				TimeSpan timespan = setting.getTimespan();
				Range<Long> period = timespan.range();
				MeasurementDataManager.TableType tableType = getTableType();
				
				long interval = tableType.getInterval();
				// The start is rounded down by the table interval through TimeUtils.roundDownTime,
				// and the end is kept. This period is used only for categories the builder
				// returned nothing for.
				period = Range.closed(TimeUtils.roundDownTime(period.lowerEndpoint(), interval), period.upperEndpoint());
				
				MetricsChartData.Builder builder = MetricsChartData.builder();
				builder.timespan(timespan)
						.interval(interval)
						.addSource(source)
						.allowEmptyValue(isAllowEmptyValue())
						.tableType(tableType);
				
				// Groups are narrowed only when a primary group is set; the second group is passed
				// along as is, possibly null or empty.
				if (!Strings.isNullOrEmpty(primaryGroup)) {
					builder.addMetricGroup(primaryGroup)
							.addMetricGroup(secondGroup);
				}
					
				Map<String, MetricsChartData> data = builder.build(getMetricType());
				
				// Every shown category gets an entry, created with the rounded period if the
				// builder produced none, so the map lookup in createSectionPanel finds data.
				for (MetricCategory each: getAvailableGroups()) {
					MetricsChartData d;
					if (data.containsKey(each.getId())) {
						d = data.get(each.getId());
					} else {
						d = new MetricsChartData(period, interval);
						data.put(each.getId(), d);
					}

					List<MetricMeta> metas = each.getMetas();
					for (MetricMeta meta: metas) {
						// Metas whose type the panel's metric type does not include are skipped.
						if (!getMetricType().includes(meta.getMetricType())) 
							continue;
						TimeSeries.Key key = TimeSeries.Key.of(source, meta.getMetricName());
						// Missing series are added with an empty measurement list, so each metric
						// is still present in the chart data.
						if (!d.hasSeries(key)) {
							d.addMeasurements(key, new ArrayList(), isAllowEmptyValue(), timespan.isUpperAlign());
						}
					}
				}
				return data;
			}
		};
	}
	
	protected boolean isAllowEmptyValue() {
		if (getChartSetting().getChartType() == MetricsChartSetting.ChartType.TABLE)
			return true;
		else
			return true;
	}
	
	private MeasurementDataManager.TableType getTableType() {
		// The table type follows from the timespan and the show-details flag.
		return MeasurementHelper.timespanToTableType(getChartSetting().getTimespan(), getChartSetting().isShowDetails());
	}
	
	protected Map<String, MetricsChartData> getData() {
		return dataModel.getObject();
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();

		add(createControls("controls"));
		// Controls are added before content; onEvent replaces both by the same ids.
		add(createContent());
	}
	
	protected boolean isShowChartControls() {
		return true;
	}

	/**
	 * Subclasses may want to override to use other section panel.
	 * 
	 * @param id 
	 * 			component id
	 * @return 
	 * 			component to be used to display chart for particular 
	 * 			measurement group.
	 */
	protected Component createGroupSections(String id) {
		Fragment frag = new Fragment(id, "frag", this);
		frag.add(createSections("sections"));
		frag.setOutputMarkupId(true);
		return frag;
	}
	
	protected Component createContent() {
		// No width is known on the first render, so a detector panel takes the content id; the
		// width event later swaps in the sections.
		if (chartWidth <= 0) {
			return new WidthDetectorPanel("content");
		} else {
			return createGroupSections("content");
		}
	}

	protected Set<String> excludedGroups() {
		return ImmutableSet.of();
	}
	
	private MetricCategory[] getAvailableGroups() {
		List<MetricCategory> groups;
		
		String primaryGroup = getChartSetting().getPrimaryGroup();
		// Without a primary group, every category of the metric type is shown in sorted order;
		// otherwise the primary category and, if set, the second one are looked up by id, primary
		// first.
		if (Strings.isNullOrEmpty(primaryGroup)) {
			groups = getAllGroups();
			Collections.sort(groups);
		} else {
			groups = Lists.newArrayList();
			MetricCategory g1 = MetricMetaRegistry.instance.getCategory(primaryGroup);
			groups.add(g1);
			
			String secondGroup = getChartSetting().getSecondGroup();
			if (!Strings.isNullOrEmpty(secondGroup)) {
				MetricCategory g2 = MetricMetaRegistry.instance.getCategory(secondGroup);
				groups.add(g2);
			} 
		}
		
		return Iterables.toArray(groups, MetricCategory.class);
	}
	
	public List<MetricCategory> getAllGroups() {
		List<MetricCategory> all = Lists.newArrayList(MetricMetaRegistry.instance.getCategoriesOfType(getMetricType()));
		Collections.sort(all);
		return all;
	}

	protected Component createSections(String id) {
		// Computed again on each getObject, so setting changes show up without rebuilding the
		// ListView.
		IModel<List<MetricCategory>> viewModel = new AbstractReadOnlyModel<List<MetricCategory>>() {
			@Override
			public List<MetricCategory> getObject() {
				return ImmutableList.copyOf(getAvailableGroups());
			}
		};
		
		return new ListView<MetricCategory>(id, viewModel) {

			@Override
			protected void populateItem(ListItem<MetricCategory> item) {
				String key = item.getModelObject().getId();
				item.add(createSectionPanel("panel", key)
					.add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {

						@Override
						public String getObject() {
							// The CSS class follows the timespan's upper-align flag on each
							// render.
							return getChartSetting().getTimespan().isUpperAlign()?"upper-align":"lower-align";
						}
					}))
				);
			}
		};
	}
	
	/**
	 * Subclass may want to override to use other metric group panel. 
	 * 
	 * @param id 
	 * 			component id
	 * @param groupId 
	 * 			id of the measurement group to be displayed by the group panel 
	 * @return 
	 * 			component to be used to display chart for particular measurement
	 * 			group
	 */
	protected Component createSectionPanel(String id, final String groupId) {
		// Shares this panel's setting model. The data model reads the shared dataModel map by
		// group id, so all sections use one load per request.
		MetricGroupPanel p =  new MetricGroupPanel(id, groupId, (IModel<MetricsChartSetting>) getDefaultModel(), new AbstractReadOnlyModel<MetricsChartData>() {
			@Override
			public MetricsChartData getObject() {
				Map<String, MetricsChartData> map = dataModel.getObject();
				return map.get(groupId);
			}
		});
		return p;
	}
	
	public MetricsChartSetting getChartSetting() {
		// The constructor's setting model is the default model, so this cast matches what was
		// passed in.
		return (MetricsChartSetting) getDefaultModelObject();
	}
	
	protected Component createControls(String id) {
		if (isShowChartControls()) {
			return new ControlsPanel(id, this);
		} else {
			// A hidden container keeps the controls id present when isShowChartControls returns
			// false.
			return new WebMarkupContainer(id).setVisibilityAllowed(false);
		}
	}

	protected MetricType getMetricType() {
		// A server node gets SERVER metrics and any other node NODE metrics; the result also
		// filters the categories and metas used above.
		Optional<GridNode> node = GridMock.getNode(source);
		if (node.get().isServer())
			return MetricType.SERVER;
		else
			return MetricType.NODE; 
	}
	
	public void onEvent(IEvent<?> sink) {
		// On a setting change both controls and content are rebuilt, and the content still goes
		// through the width check.
		if(sink.getPayload() instanceof ChartSettingChanged){
			ChartSettingChanged payload = (ChartSettingChanged)sink.getPayload();
			addOrReplace(createControls("controls"));
			addOrReplace(createContent());
			payload.getTarget().add(this);
		} else if (sink.getPayload() instanceof WidthDetectedEvent) {
			WidthDetectedEvent e = (WidthDetectedEvent) sink.getPayload();
			// The width is written into the shared setting and kept locally. The content is then
			// rebuilt, and it becomes the sections if the width is positive.
			getChartSetting().setChartWidth(e.getWidth());
			chartWidth = e.getWidth();
			addOrReplace(createContent());
			e.getTarget().add(this);
		}
	}
	
	public String getSource() {
		return source;
	}

	@Override
	public void onDetach() {
		// The null check allows for a subclass whose createDataModel returns null. The data
		// model's loaded map is cleared before the panel itself detaches.
		if (dataModel != null)
			dataModel.detach();
		super.onDetach();
	}
}
