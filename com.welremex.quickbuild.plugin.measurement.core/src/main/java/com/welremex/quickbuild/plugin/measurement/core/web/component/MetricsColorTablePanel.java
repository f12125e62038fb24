/*
 * Renders metrics data as a table with one header row of times and one row per series. Every cell
 * holds a formatted value, and cells of percentage series also get a background heat color. The
 * number of time columns comes from the first series, and each row lists its own points through
 * DataListView. Subclasses may hide names or times through isShowName and isShowTime, or change
 * row labels through getNameLabel and createNameComponent.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.component;

import com.welremex.quickbuild.plugin.measurement.core.web.data.DataPoint;
import com.welremex.quickbuild.plugin.measurement.core.web.data.MetricsChartData;
import com.welremex.quickbuild.plugin.measurement.core.web.data.TimeSeries;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.datatype.PercentType;
import com.welremex.quickbuild.web.chart.ColorUtils;

import java.util.Date;
import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.list.Loop;
import org.apache.wicket.markup.html.list.LoopItem;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class MetricsColorTablePanel extends Panel {

	public static enum NameColumnType {
		SOURCE, METRIC, BOTH, NONE
	}

	/**
	 * Chooses what the row label shows; it is read each time rows are populated, so it must be set
	 * before the table renders.
	 */
	private NameColumnType nameColumnType = NameColumnType.METRIC;

	private String timeFormatPattern;
	
	private boolean showValue;
	
	/**
	 * This constructor leaves timeFormatPattern null and showValue false, and does not output a
	 * markup id.
	 */
	public MetricsColorTablePanel(String id, IModel<MetricsChartData> model) {
		super(id, model);
    }
	
	public MetricsColorTablePanel(String id, IModel<MetricsChartData> model, String fmt, boolean showValue) {
		super(id, model);
		
		this.timeFormatPattern = fmt;
		this.showValue = showValue;
		
		setOutputMarkupId(true);
    }

	protected MetricsChartData getMetricsData() {
		return (MetricsChartData) getDefaultModelObject();
	}

	protected TimeSeries getSeries(int idx) {
		return getMetricsData().getSeries(idx);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();

		MetricsChartData data = getMetricsData();
		int length = 0;
		int count = data.getSeriesCount();
		// With no series there is nothing to size the table by, so both repeaters are replaced by
		// hidden placeholders, which keeps the markup's component ids matched.
		if (count > 0) {
			// All time columns come from the first series: its size and timestamps head the table
			// for every row.
			length = data.getSeries(0).size();
			add(new Loop("times", length) {

				@Override
				protected void populateItem(LoopItem item) {
					
					if (isShowTime()) {
						int index = item.getIndex();
						TimeSeries series = getSeries(0);
						DataPoint point =series.getPoint(index);
						Date date = new Date(point.getTimestamp());
						item.add(new Label("time", DataTypes.DATE.asString(date, timeFormatPattern)));
					} else {
						item.add(new WebMarkupContainer("time").setVisibilityAllowed(false));
					}
				}
			});

			add(new Loop("metrics", count) {

				@Override
				protected void populateItem(LoopItem item) {
					int idx = item.getIndex();
					TimeSeries series = getSeries(idx);

					if (isShowName())
						item.add(createNameComponent("name", idx));
					else
						item.add(new WebMarkupContainer("name").setVisibilityAllowed(false));

					item.add(new DataListView("values", idx, series.getPoints()));
				}
			});

		} else {
			add(new WebMarkupContainer("times").setVisible(false));
			add(new WebMarkupContainer("metrics").setVisible(false));
		}
	}

	protected Component createNameComponent(String id, int idx) {
		return new Label("name", getNameLabel(idx));
	}

	protected String getNameLabel(int idx) {
		TimeSeries series = getSeries(idx);
		String label;

		switch (nameColumnType) {
		case SOURCE:
			label = series.getKey().getSource();
			break;
		case METRIC:
			label = series.getDisplayName();
			break;
		case BOTH:
			// For display name "Heap" and source "node-a" this gives "Heap@node-a"; NONE falls to
			// the default branch and yields an empty label.
			label = series.getDisplayName() + "@" + series.getKey().getSource();
			break;
		default:
			label = "";
		}

		return label;
	}

	protected boolean isShowName() {
		return true;
	}

	protected boolean isShowTime() {
		return true;
	}

	private class DataListView extends ListView<DataPoint> {
		
		final int index;
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public DataListView(String id, int index, List<? extends DataPoint> model) {
			super(id, (List) model);
			this.index = index;
		}

		@Override
		protected void populateItem(ListItem<DataPoint> item) {
			DataPoint point = item.getModelObject();
			item.add(createValueComponent("value", index, point));
		}
	}

	private Component createValueComponent(String id, int index, DataPoint point) {
		TimeSeries series = getSeries(index);
		Label c;
		String label;
		if (series.getDataType() instanceof PercentType) {
			// Percentage cells show text only when showValue is set and otherwise rely on the
			// background color; other types show a blank instead of a formatted NaN.
			if (showValue)
				label = series.getDataType().asString(point.getValue());
			else
				label = ""; 
		} else {
			if (point.getValue().isNaN())
				label = "";
			else
				label = series.getDataType().asString(point.getValue());
		}
		
		c = new Label(id, label);
		if (series.getDataType() instanceof PercentType) {
			StringBuffer sb = new StringBuffer();
			sb.append("background: ");
			// NaN cells get a light grey. Otherwise the value is scaled to a whole percent to pick
			// the heat color; for example, 0.734 becomes 73 after the int cast.
			if (point.getValue().isNaN())
				sb.append("#eee");
			else
				sb.append(ColorUtils.getCssHeatColor((int) (point.getValue() * 100)));
			
			// Values above 0.85 switch the text to white; NaN compares false here, so grey NaN
			// cells keep the default text color.
			if (point.getValue() > 0.85)
				sb.append("; color: white;");
			c.add(AttributeAppender.append("style", sb.toString()));
		}
		
		// The tooltip always shows name, time and formatted value, even when the cell text is
		// blank.
		String title = series.getDisplayName() 
				+ "@" + DataTypes.DATE.asString(new Date(point.getTimestamp()), "EEE MMM dd HH:mm") 
				+ " - " + series.getDataType().asString(point.getValue());
		
		c.add(AttributeModifier.replace("title", title));
		
		return c;
	}

	public NameColumnType getNameColumnType() {
		return nameColumnType;
	}

	public void setNameColumnType(NameColumnType nameColumnType) {
		this.nameColumnType = nameColumnType;
	}

	public String getTimeFormatPattern() {
		return timeFormatPattern;
	}

	public void setTimeFormatPattern(String timeFormatPattern) {
		this.timeFormatPattern = timeFormatPattern;
	}

	public boolean isShowValue() {
		return showValue;
	}

	public void setShowValue(boolean showValue) {
		this.showValue = showValue;
	}
	
}
