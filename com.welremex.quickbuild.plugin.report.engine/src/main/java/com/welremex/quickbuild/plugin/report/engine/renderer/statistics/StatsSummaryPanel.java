/*
 * Shows one summary row per chart series, holding the series average, a unit label, the series
 * summary text and an optional title. The list model asks the parent's chart for its series on
 * every read, so the rows follow the current chart without being cached. Any AjaxEvent payload
 * adds the panel to the Ajax target for re-rendering.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.statistics;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.datatype.DurationType;
import com.welremex.quickbuild.plugin.report.engine.datatype.IntegerType;
import com.welremex.quickbuild.plugin.report.engine.datatype.LongType;
import com.welremex.quickbuild.plugin.report.engine.datatype.PercentType;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.plugin.report.engine.renderer.CompareOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.chart.line.LineChartData;
import com.welremex.quickbuild.plugin.report.engine.web.event.AjaxEvent;

import java.util.List;

import org.apache.wicket.event.IEvent;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;

public class StatsSummaryPanel extends Panel {

	private static final long serialVersionUID = 1L;

	final StatisticsPanel parentPanel;

	public StatsSummaryPanel(String id, final StatisticsPanel parentPanel) {
		super(id);

		this.parentPanel = parentPanel;
		setOutputMarkupId(true);

		SummaryView summaryView = new SummaryView("averages", 
				new AbstractReadOnlyModel<List<LineChartData>>() {
					private static final long serialVersionUID = 1L;
					@Override
					public List<LineChartData> getObject() {
						// getObject is called on each access and nothing is stored, so a rebuilt
						// chart is picked up on the next render.
						return parentPanel.getLineChart().getChartSeries();
					}
				});
		add(summaryView);
	}

	class SummaryView extends ListView<LineChartData> {

		private static final long serialVersionUID = 1L;

		public SummaryView(String id, IModel<List<LineChartData>> model) {
			super(id, model);			
		}

		@Override
		protected void populateItem(ListItem<LineChartData> item) {
			LineChartData data = item.getModelObject();

			DataType dataType = data.getDataType(); 
			double average = data.getAverage();

			// Compare-to-past rows are titled with their date range, other-configuration rows with
			// the configuration title, and any other row gets no title.
			String title = null;
			if (parentPanel.isCompareToPast())
				title = data.getSetting().getDateRange().format("MMM dd, yyyy");
			else if (parentPanel.getChartOption().getCompareOption()==CompareOption.OTHER_CONFIGURATION)
				title = "Configuration: " + data.getSetting().getTitle();

			if (Strings.isNullOrEmpty(title)) {
				// A hidden placeholder keeps the markup's "title" id bound when there is no title.
				item.add(new WebMarkupContainer("title").setVisible(false));
			} else {
				item.add(new Label("title", title));
			}

			
			DataType averageType = dataType;
			if (dataType instanceof IntegerType
					|| (dataType instanceof LongType && !(dataType instanceof DurationType))) {
				/*
				 *  Average for integer or long value makes little sense to be shown as integer or long,
				 *  so we use double type to show average number, unless the corresponding data type is
				 *  duration type which is already a long type with good display conversion.
				 */
				averageType = DataTypes.DOUBLE;
			}
			
			// For example, an integer series averaging 2.5 is shown with double formatting instead
			// of being cut to an integer.
			item.add(new Label("averageValue", averageType.asString(average)));
			
			
			String unit = getSummaryUnit(data);
			item.add(new Label("averageUnit", unit));
			item.add(new Label("summary", data.getSummaryInfo()));
		}

	}

	/**
	 * Picks the unit by data type: durations get "(average)", percentages "/build", and any other
	 * type its item title plus "/build", so an item titled Tests yields "Tests/build".
	 */
	protected String getSummaryUnit(LineChartData data) {
		DataType dataType = data.getDataType();
		if (dataType instanceof DurationType) {
			return "(average)"; // dataType.asString() already contains time unit
		} else if (dataType instanceof PercentType)
			return "/build";
		else 
			return data.getSetting().getItem().getTitle() + "/build";
		
	}	
	/**
	 * Any AjaxEvent payload re-renders this panel, so the averages are read again from the
	 * parent's chart.
	 */
	public void onEvent(IEvent<?> sink) {
		if (sink.getPayload() instanceof AjaxEvent) {
			AjaxEvent event = (AjaxEvent)sink.getPayload();
			event.getTarget().add(this);
		}
	}
	
}
