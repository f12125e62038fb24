/*
 * Draws a time-series chart from the panel's MetricsChartData model, with one clickable legend per
 * series key. Clicking a legend toggles its key in disabledMetas and repaints the panel. Each time
 * data is fetched through getChartData, series whose keys are in that set are marked disabled
 * before the chart is built. The chart type and width are fixed at construction.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.component;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMeta;
import com.welremex.quickbuild.plugin.measurement.core.web.MetricsChartSetting.ChartType;
import com.welremex.quickbuild.plugin.measurement.core.web.data.MetricsChartData;
import com.welremex.quickbuild.plugin.measurement.core.web.data.TimeSeries;
import com.welremex.quickbuild.plugin.measurement.core.web.data.TimeSeries.Key;
import com.welremex.quickbuild.web.chart.JFreeChartPanel;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.jfree.chart.JFreeChart;

/**
 * This is the {@link Panel} where the Charts are actually drawn, together with
 * clickable legends that toggle the individual series.
 */
public class MetricsChartPanel extends Panel {

	/**
	 * Holds the keys of series switched off by legend clicks. It lives with this panel instance,
	 * so toggles persist across Ajax repaints, while a newly built panel starts with an empty set.
	 */
	private final Set<Key> disabledMetas = Sets.newHashSet();
	
	private int chartWidth;
	
	private ChartType chartType;
	
	/**
	 * Constructor. A non-positive chart width falls back to 750.
	 */
	public MetricsChartPanel(String id, IModel<MetricsChartData> model, ChartType chartType, int chartWidth) {
		super(id, model);
		
		// For example, a width of 0 or -1 becomes 750, and any positive value is kept as given.
		this.chartWidth = chartWidth <= 0 ? 750: chartWidth;
		this.chartType = chartType;
		
		setOutputMarkupId(true);
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		add(createLegends());
		add(createChart());
	}

	private MetricsChartData getChartData() {
		MetricsChartData data = (MetricsChartData) getDefaultModelObject();
		// This only ever disables series; series whose key is absent from the set are left as the
		// model returned them.
		for (TimeSeries each: data.getAllSeries()) { 
			if (disabledMetas.contains(each.getKey()))
				each.setEnabled(false);
		}
		return data;
	}

	/**
	 * @return
	 * 	the available metrics; empty by default.
	 */
	protected List<MetricMeta> getAvailableMetas() {
		return Collections.emptyList();
	}
	
	/**
	 * Method creates the chart component.
	 */
	private Component createChart() {
		// The height is fixed at 135. The model rebuilds the chart from current data on each
		// render, so legend toggles show up after a repaint.
		return new JFreeChartPanel("chart", chartWidth, 135, new AbstractReadOnlyModel<JFreeChart>() {

			@Override
			public JFreeChart getObject() {
				return getChartData().buildChart(chartType);
			}
			
		});
	}
	
	/**
	 * Method creates the legend list component.
	 */
	private Component createLegends() {
		
		IModel<List<Key>> metas = new AbstractReadOnlyModel<List<Key>>() {

			@Override
			public List<Key> getObject() {
				// The keys are copied into a fresh list on every call, so the ListView sees the
				// current series on each render.
				List<Key> keys = Lists.newArrayList();
				for (Key key: getChartData().getKeys()) {
					keys.add(key);
				}
				
				return keys;
			}
		};
		
		return new ListView<Key>("legends", metas) {

			@Override
			protected void populateItem(ListItem<Key> item) {
				final Key key = item.getModelObject();
				
				AjaxLink<Void> link;
				item.add(link = new AjaxLink<Void>("meta") {

					@Override
					public void onClick(AjaxRequestTarget target) {
						if (disabledMetas.contains(key))
							disabledMetas.remove(key);
						else
							disabledMetas.add(key);
						
						onSeriesChanged(target);
					}
					
				});
				
				final int index = item.getIndex();
				
				link.add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {

					@Override
					public String getObject() {
						// The item index gives each legend a position-based class such as
						// "legend-2", and "disabled" is appended while that key is switched off.
						return "legend-" + index + " " + (disabledMetas.contains(key)? "disabled": "");
					}
					
				}));
				
				link.add(new Label("name", new AbstractReadOnlyModel<String>() {

					@Override
					public String getObject() {
						TimeSeries series = getChartData().getSeries(key);
						return series.getDisplayName();
					}
					
				}));
			}
			
		};
	}
	
	/**
	 * Returns the position of key in the data's key order, using null-safe equality, or -1 when it
	 * is absent; for keys [a, b, c] and key c it returns 2.
	 */
	@Deprecated
	int getIndexOfMetric(Key key) {
		MetricsChartData actual = getChartData();
		
		int i = 0; 
		boolean found = false;
		for (Key each: actual.getKeys()) {
			if (Objects.equal(key, each)) {
				found = true;
				break;
			}
			
			i++;
		}
		
		return found? i: -1;
	}
	
	private void onSeriesChanged(AjaxRequestTarget target) {
		target.add(this);
	}
	
}
