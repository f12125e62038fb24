/*
 * Renders one horizontal bar per chart point and series for the statistics line chart held by the
 * parent panel. The list model rebuilds its items from the parent's chart on every request through
 * createHBarItems. That method walks the primary series' points from the last index down to the
 * first. When several series are shown side by side rather than compared to the past, it emits a
 * title row for each point, then one row per series. VariableBar uses each row's position in the
 * list to tell title rows from bar rows and to pick the series color. An AjaxEvent makes the panel
 * re-render itself in the Ajax target.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.statistics;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.ReportConstants;
import com.welremex.quickbuild.plugin.report.engine.datatype.BooleanType;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.datatype.EnumType;
import com.welremex.quickbuild.plugin.report.engine.datatype.PercentType;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.plugin.report.engine.renderer.GroupOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.chart.line.LineChart;
import com.welremex.quickbuild.plugin.report.engine.renderer.chart.line.LineChartData;
import com.welremex.quickbuild.plugin.report.engine.renderer.chart.line.LineChartItem;
import com.welremex.quickbuild.plugin.report.engine.util.BuildFragment;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.plugin.report.engine.web.ColorBarWithLabel;
import com.welremex.quickbuild.plugin.report.engine.web.event.AjaxEvent;

import java.io.Serializable;
import java.util.List;

import org.apache.velocity.runtime.parser.node.MathUtils;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

public class StatsDetailsPanel extends Panel {
	private static final long serialVersionUID = 1L;
	/**
	 * Source of the chart, the chart option and the display flags; these are read again on every
	 * load, so the bars follow the parent's current state.
	 */
	final StatisticsPanel parentPanel;
	
	public StatsDetailsPanel(String id, final StatisticsPanel parentPanel) {
		super(id);
		this.parentPanel = parentPanel;
		// Required so onEvent can add this panel to an Ajax target.
		setOutputMarkupId(true);
		setVersioned(false);
		
		// load runs once per request and its result is dropped on detach, so the items are
		// recomputed for each render and never held between requests.
		add (new VariableBar("hbars", new LoadableDetachableModel<List<HBarItem>> () {
			private static final long serialVersionUID = 1L;
			protected List<HBarItem> load()	{
				return createHBarItems();
			}
		}));
	}

	/**
	 * One rendered row: reportIndex is the series index in the chart's series list, barPercent is
	 * the fraction given to ColorBarWithLabel, and barText may contain HTML.
	 */
	private class HBarItem implements Serializable {
		private static final long serialVersionUID = 1L;
		
		private String barLabel;
		private double barPercent;
		private String barText;
		private int reportIndex;
		
		public String getBarLabel() {
			return barLabel;
		}
		
		public void setBarLabel(String barLabel) {
			this.barLabel = barLabel;
		}
		
		public double getBarPercent() {
			return barPercent;
		}
		
		public void setBarPercent(double barPercent) {
			this.barPercent = barPercent;
		}
		
		public String getBarText() {
			return barText;
		}
		
		public void setBarText(String barText) {
			this.barText = barText;
		}
		
		
		public int getReportIndex() {
			return reportIndex;
		}
		
		public void setReportIndex(int reportIndex) {
			this.reportIndex = reportIndex;
		}
	}
	
	private class VariableBar extends ListView<HBarItem> {
		private static final long serialVersionUID = 1L;

		public VariableBar(String id, IModel<List<HBarItem>> list) {
			super(id, list);
		}
		
		protected void populateItem(ListItem<HBarItem> item) {
			HBarItem barItem = item.getModelObject();
			
			// In the grouped branch the modulo assumes this equals the number of rows per group
			// minus the title, that is the series count createHBarItems iterates.
			int reportsTotal = parentPanel.getLineChart().size();
			// Here every item is a bar, with no title rows, and its color comes straight from its
			// series index.
			if (reportsTotal == 1 || parentPanel.isCompareToPast()) {
				Label groupTitle = new Label("groupTitle", barItem.getBarLabel());
				groupTitle.add(new AttributeModifier("title", Model.of(barItem.getBarLabel())));
				item.add(groupTitle);
				// The label of the series at index 1 is drawn in a fixed orange to set it apart
				// from the first series.
				if (barItem.getReportIndex() == 1)
					groupTitle.add(new AttributeModifier("style", Model.of("color: #FF9900;")));
				item.add(new ColorBarWithLabel("hbar", barItem.getBarPercent(), 
						ReportConstants.COLORS[barItem.getReportIndex()], barItem.getBarText(), "", true));
			} else {
				Label groupTitle = new Label("groupTitle", barItem.getBarLabel());
				groupTitle.add(new AttributeModifier("title", Model.of(barItem.getBarLabel())));
				item.add(groupTitle);
				// each group is a title row followed by one row per report
				int index = item.getIndex() % (reportsTotal + 1);
				if (index == 0) {
					groupTitle.add(new AttributeModifier("class", Model.of("title")));
					// A hidden placeholder keeps the markup's "hbar" id bound on title rows.
					item.add(new WebMarkupContainer("hbar").setVisible(false));
				} else {
					item.add(new ColorBarWithLabel("hbar", barItem.getBarPercent(), 
						ReportConstants.COLORS[index-1], barItem.getBarText(), "", true));
				}
			}
		}
	}
	
	private List<HBarItem> createHBarItems() {
		LineChart lineChart = parentPanel.getLineChart();
		List<HBarItem> barItems = Lists.newArrayList();
		List<LineChartData> series = lineChart.getChartSeries();
		GroupOption groupOption = parentPanel.getChartOption().getGroupOption();
		// The primary series sets how many points are walked and decides which days count as
		// having no builds.
		LineChartData primary = series.get(0);
		int count = primary.size();
		
		boolean hasGroup = (series.size() > 1 && !parentPanel.isCompareToPast());
		
		// The size cap is checked only before each point, so the list can pass 1000 by at most one
		// group.
		for (int i=count-1; i>=0 && barItems.size()<=1000; i--) { 
			// When no-build days are ignored, a point whose primary item has zero total builds is
			// skipped for every series.
			if (!parentPanel.getChartOption().isIgnoreNoBuildDays() || primary.getItem(i).getTotalBuilds()>0) {
				if (hasGroup) {
					HBarItem barItem = new HBarItem();
					LineChartItem chartItem = primary.getItem(i);
					if (groupOption == GroupOption.BY_VERSION) {
						barItem.setBarLabel(chartItem.getFromBuild().getVersion());
					} else {
						barItem.setBarLabel(chartItem.getDateRange().format("EEEEE, MMMMM dd, yyyy"));
					}
					barItems.add(barItem);			
				}

				for (int j=0; j<series.size(); j++) {
					LineChartData chartData = series.get(j);
					HBarItem barItem = new HBarItem();
					barItems.add(barItem);
					barItem.setReportIndex(j);
					
					LineChartItem chartItem = null;
					// A series shorter than the primary one gives a null item here, which turns
					// into an empty bar.
					if (i < chartData.size())
						chartItem = chartData.getItem(i);									

					// In grouped mode the header row already carries the date or version, so each
					// bar is labelled with its series title.
					if (hasGroup)
						barItem.setBarLabel(chartData.getSetting().getTitle());
					else if (chartItem != null) {
						if (groupOption == GroupOption.BY_VERSION) {
							barItem.setBarLabel(chartItem.getFromBuild().getVersion());
						} else {
							barItem.setBarLabel(chartItem.getDateRange().format("EEEEE, MMMMM dd, yyyy"));
						}
					}

					if (chartItem == null || chartItem.getValidBuilds()==0) {
						barItem.setBarPercent(0.0);
						barItem.setBarText("");							
					} else {
						DataType dataType = chartData.getSetting().getItem().getDataType();
						// Boolean and enum values are formatted and scaled as percentages.
						if (dataType instanceof BooleanType || dataType instanceof EnumType) {
							dataType = DataTypes.PERCENT;
						}

						double value = chartItem.getValue();
						double max = lineChart.getRange(dataType).getMax();
						double percent;
						
						// Percent values are used as they are; other types are scaled against the
						// chart's max for the type, so a value of 30 with a max of 120 gives 0.25,
						// and a zero max gives 0 instead of dividing.
						if (dataType instanceof PercentType) {
							percent = value;
						} else {
							if (MathUtils.isZero(max))
								percent = 0;
							else
								percent = value/max;
						}

						// The text is the formatted value, followed by a span with build links and
						// success and failure counts, but only for date grouping when build info
						// is shown.
						StringBuffer sb = new StringBuffer();
						sb.append(dataType.asString(value));

						if (groupOption != GroupOption.BY_VERSION && parentPanel.isShowBuildInfo()) {
							sb.append(" <span class='light-text'>");							
							if (chartItem.getValidBuilds()>0) {								
								BuildFragment from = chartItem.getFromBuild();
								BuildFragment to = chartItem.getToBuild();

								sb.append(ReportUtils.hyperlinkBuild(from));
								// When the range starts and ends on the same build, only one link
								// is shown.
								if (!Objects.equal(from, to))
									sb.append("-").append(ReportUtils.hyperlinkBuild(to));
							}
							sb.append(" (").append(chartItem.getSucceeded()).append(" successed, ")
								.append(chartItem.getFailed()).append(" failed)");
							sb.append("</span>");
						}
						barItem.setBarPercent(percent);
						barItem.setBarText(sb.toString());
					}
				}
			}
				
		}
		
		return  barItems;
	}	
		
	/**
	 * An AjaxEvent payload from a Wicket event re-renders this panel, which runs load again with
	 * the current chart.
	 */
	public void onEvent(IEvent<?> sink) {
		if (sink.getPayload() instanceof AjaxEvent) {
			onEvent((AjaxEvent)sink.getPayload());
		}		
	}
	
	public void onEvent(AjaxEvent event) {
		event.getTarget().add(this);		
	}	
}
