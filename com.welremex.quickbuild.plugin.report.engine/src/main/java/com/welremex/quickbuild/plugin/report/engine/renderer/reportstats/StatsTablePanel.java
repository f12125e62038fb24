/*
 * Renders a report's statistics as an HTML table with one table row per StatsRow of the renderer
 * and one cell per TableColumn in that row. Rows are tagged alternately "even" and "odd" for
 * styling. Every cell reads from the same ItemContext, which is rebuilt each time its model is
 * read from the panel's report stats: a copy of the stats map as expression variables, plus the
 * first data row.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.reportstats;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportStats;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class StatsTablePanel extends AbstractReportPanel<StatsTableRenderer> {

	private static final long serialVersionUID = 1L;

	public StatsTablePanel(String id, final StatsTableRenderer renderer, final IModel context) {
		super(id, renderer, context);
		add(new ListView("stats", renderer.getRows()) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(ListItem item) {
				StatsRow row = (StatsRow) item.getModelObject();
				item.add(new RowListView("columns", row).setRenderBodyOnly(true));				
				// Index 0 gets "even" and index 1 gets "odd", so the first visible row is styled
				// even.
				String odd = "";
				if (item.getIndex() % 2 == 0)
					odd = "even";
				else
					odd = "odd";
				// Appending with a space separator adds to any class already in the markup instead
				// of replacing it.
				item.add(new AttributeAppender("class", true, new Model(odd), " "));
			}

		});
	}

	/**
	 * Each cell's component gets its own read-only model, so cell values are computed when
	 * rendered rather than when the panel is built.
	 */
	private class RowListView extends ListView {

		private static final long serialVersionUID = 1L;

		public RowListView(String id, StatsRow row) {
			super(id, row);
		}

		@Override
		protected void populateItem(ListItem item) {
			TableColumn column = (TableColumn) item.getModelObject();			
			IModel model = new AbstractReadOnlyModel() {

				private static final long serialVersionUID = 1L;

				@Override
				public Object getObject() {					
					// A new map on every read keeps expressions from changing the stats map
					// itself.
					Map<String, Object> map = new HashMap<String, Object>();
					ReportStats stats = getReportStats();
					// Only row 0 is exposed to cells, so every column sees the same data row.
					DataRow row = stats.getRow(0);
					map.putAll(stats.getStats());
					ItemContext context = new ItemContext();
					context.setReportPanel(StatsTablePanel.this);
					context.setExpressionContext(map);
					context.setDataRow(row);
					return context;
				}				
				
			};
			item.add(column.createComponent("column", model));
			if (column.getCss() != null)
				item.add(new AttributeAppender("class", true, new Model(column.getCss()), " "));
		}
		
	}

	@Override
	protected File getWorkingDir() {
		// Files are resolved against the report-set directory for the current build and report
		// set.
		return getRenderer().getCategory().getBuildReportSetDir(getBuild(), getCurrentReportSet());
	}
	
}
