/*
 * Turns each column of a custom statistics category into a chart item. All items read the "stats"
 * report and the indValue expression. Each build there has one row per indicator, so the panels
 * made by createReportPanel call filtersOf, which limits each item to its own indName rows. Simple
 * mode picks the compact panel, and both panels filter the same way.
 */
package com.welremex.quickbuild.plugin.report.customstats.renderer;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.customstats.CustomStatsCategory;
import com.welremex.quickbuild.plugin.report.customstats.DataColumnDef;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.SimpleStatisticsPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

import java.util.List;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

/**
 * Statistics of a custom statistics category: one item per indicator of the category, charting
 * the indicator's value from the "stats" report, where each build holds one row per indicator
 * (indName, indValue).
 */
public class CustomStatsStatisticsRenderer extends StatisticsRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * Without the indName filter every item would chart all indicators' values mixed together,
	 * since their report and expression are identical.
	 */
	public CustomStatsStatisticsRenderer(CustomStatsCategory def, ReportCategory category) {
		super(category);
		setTitle(def.getCategoryName());
		for (DataColumnDef each : def.getColumns()) {
			IndicatorItem item = new IndicatorItem(category, each.getColumnName());
			item.setReportName("stats");
			item.setValueExpression("indValue");
			item.setDataType(each.dataType());
			// Falls back to the column name when no display name is set; the tab name uses the
			// same text.
			String title = Strings.isNullOrEmpty(each.getDisplayName()) ? each.getColumnName() : each.getDisplayName();
			item.setTitle(title);
			item.setTabName(title);
			item.setColor(each.getColor());
			addItem(item);
		}
	}

	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> model) {
		// The two branches differ only in panel type; both route getFilters to filtersOf.
		if (isSimpleMode()) {
			return new SimpleStatisticsPanel(id, this, model) {

				private static final long serialVersionUID = 1L;

				@Override
				protected List<Filter> getFilters(StatisticsItem item) {
					return filtersOf(item);
				}
			};
		} else {
			return new StatisticsPanel(id, this, model) {

				private static final long serialVersionUID = 1L;

				@Override
				protected List<Filter> getFilters(StatisticsItem item) {
					return filtersOf(item);
				}
			};
		}
	}

	/**
	 * An indicator item reads only the rows of its own indicator.
	 */
	static List<Filter> filtersOf(StatisticsItem item) {
		// Items other than IndicatorItem get an empty list, so they read every row.
		List<Filter> filters = Lists.newArrayList();
		if (item instanceof IndicatorItem)
			filters.add(Restrictions.eq("indName", ((IndicatorItem) item).getIndicator()));
		return filters;
	}

	/**
	 * A statistics item for one indicator of the category.
	 */
	public static class IndicatorItem extends StatisticsItem {

		private static final long serialVersionUID = 1L;

		private final String indicator;

		public IndicatorItem(ReportCategory category, String indicator) {
			super(category);
			// Must not be null, since equals and hashCode dereference it.
			this.indicator = indicator;
		}

		public String getIndicator() {
			return indicator;
		}

		@Override
		public boolean equals(Object other) {
			// Two items of the same category differing only in indicator must not be equal, or
			// they would collide as one item.
			return super.equals(other) && other instanceof IndicatorItem 
					&& indicator.equals(((IndicatorItem) other).indicator);
		}

		@Override
		public int hashCode() {
			// Combines the superclass hash with the indicator, so items that are equal hash alike.
			return super.hashCode() * 31 + indicator.hashCode();
		}
	}
}
