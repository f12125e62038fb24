/*
 * Reads scorecard definitions from a toolbar's XML node and creates a grid toolbar that renders
 * them in one cell spanning every column. The creator holds the Scorecards object, and the inner
 * toolbar reads it through the outer instance. Before each render the toolbar builds a fresh
 * ScorecardTable whose item context is taken from the report panel's stats, so shown values follow
 * the current stats rather than those at creation.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportStats;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.scorecard.ScorecardTable;
import com.welremex.quickbuild.plugin.report.engine.renderer.scorecard.Scorecards;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;

import java.util.Map;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractToolbar;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.Model;
import org.dom4j.Element;

/**
 * A toolbar row showing scorecards: summary figures of the report (its stats row), each a title
 * with a value. The scorecards are the "item" elements of the toolbar, or of its "scorecards"
 * element.
 */
public class ScorecardToolbarCreator extends ToolbarCreator {

	private static final long serialVersionUID = 1L;

	private Scorecards scorecards;

	public ScorecardToolbarCreator(TableRenderer renderer) {
		super(renderer);
		// Gives the toolbar a scorecard set even when fromXML is never called.
		scorecards = new Scorecards(renderer);
	}

	@Override
	public String getType() {
		return "SCORECARD_BAR";
	}

	@Override
	public void fromXML(Element node) {
		super.fromXML(node);
		Element e = node.element("scorecards");
		// A new instance on each load, so definitions read into an earlier object are not used;
		// without a "scorecards" child the items are read from the toolbar node itself.
		scorecards = new Scorecards(getRenderer());
		scorecards.fromXML(e == null ? node : e);
	}

	@Override
	protected AbstractToolbar doCreate(final DataGrid dataGrid, String css) {
		return new ScorecardToolbar(dataGrid, css);
	}

	public Scorecards getScorecards() {
		return scorecards;
	}

	public void setScorecards(Scorecards scorecards) {
		this.scorecards = scorecards;
	}

	/**
	 * The item context of the scorecards: the stats row of the report panel.
	 */
	protected ItemContext createContext(TableReportPanel panel) {
		ItemContext context = new ItemContext();
		ReportStats stats = panel.getReportStats();
		// With no stats rows, addRow adds one to the report stats, so the context always has a row
		// and later calls reuse that same row.
		DataRow row = stats.getRows().isEmpty() ? stats.addRow() : stats.getRows().get(0);
		context.setDataRow(row);
		Map<String, Object> map = row.toMap();
		// Expressions can reach the row object as a whole under "currentRow" as well as through
		// the entries of row.toMap().
		map.put("currentRow", row);
		context.setExpressionContext(map);
		context.setReportPanel(panel);
		context.setDataGrid(panel.getDataGrid());
		context.setReportSet(panel.getReportSet());
		context.setBuild(panel.getContext().getBuild());
		context.setConfiguration(panel.getContext().getConfiguration());
		return context;
	}

	private class ScorecardToolbar extends AbstractToolbar {

		private static final long serialVersionUID = 1L;

		private final WebMarkupContainer td;

		ScorecardToolbar(final DataGrid dataGrid, String css) {
			super(dataGrid);
			add(new AttributeModifier("class", Model.of(css)));
			td = new WebMarkupContainer("td");
			// A model rather than a fixed value, so the colspan follows the grid's column count at
			// render time.
			td.add(new AttributeModifier("colspan", new AbstractReadOnlyModel<String>() {

				private static final long serialVersionUID = 1L;

				@Override
				public String getObject() {
					return String.valueOf(dataGrid.getColumns().size());
				}
				
			}));
			add(td);
		}

		@Override
		protected void onBeforeRender() {
			DataGrid dataGrid = (DataGrid) getTable();
			// addOrReplace because this runs on every render; it comes before super.onBeforeRender
			// so the new child is also prepared for this render.
			td.addOrReplace(new ScorecardTable("scorecards", scorecards, createContext(dataGrid.getReportPanel())));
			super.onBeforeRender();
		}
	}

}
