/*
 * Wicket panel that draws a StatsTableRenderer as a list of rows, each row a list of column
 * components. A wrapper span gets the renderer's css class. Each row gets an even/odd class plus
 * its own css, and each cell gets the column's css. The stats and previous-build flags the base
 * panel asks for come from the renderer's calcStats and displayTrend settings.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.statstable;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.AbstractDashboardStatsPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class StatsTablePanel extends AbstractDashboardStatsPanel {

	private static final long serialVersionUID = 1L;

	public StatsTablePanel(String id, StatsTableRenderer renderer, IModel<RendererContext> model) {
		super(id, renderer, model);
	}

	@Override
	public void onInitialize() {
		super.onInitialize();
		
		final WebMarkupContainer span = new WebMarkupContainer("span");
		add(span);
		// Gives the span a markup id in the output so it can be found by id in the page.
		span.setOutputMarkupId(true);
		
		// A class is appended only when the renderer's css is non-empty, so no empty class value
		// is written.
		if(!Strings.isNullOrEmpty(renderer.getCss()))
			span.add(new AttributeAppender("class", Model.of(renderer.getCss()), " "));
		
		span.add(createStatsTable("stats"));
	}
	
	protected Component createStatsTable(String id){
		return new ListView<StatsRow>(id, getRenderer().getRows()){
			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(ListItem<StatsRow> item) {
				StatsRow row = item.getModelObject();
				item.add(new RowListView("columns", row).setRenderBodyOnly(true));
				// The zero-based index picks the stripe: index 0 gives "even", index 1 gives
				// "odd"; a row css of "warn" turns index 2 into "even warn".
				String css = item.getIndex()%2==0?"even":"odd";
				if(!Strings.isNullOrEmpty(row.getCss()))
					css += (" " + row.getCss());
				item.add(new AttributeAppender("class", Model.of(css), " "));
			}
		};
	}
	
	/**
	 * Inner list that renders the cells of one row, using the row's column list as its data.
	 */
	private class RowListView extends ListView<TableColumn>{

		private static final long serialVersionUID = 1L;

		public RowListView(String id, StatsRow row) {
			super(id, row.getColumns());
		}

		@Override
		protected void populateItem(ListItem<TableColumn> item) {
			TableColumn column = item.getModelObject();
			// Each column builds its own component under the id "column" and shares the panel's
			// context model.
			item.add(column.createComponent("column", contextModel));
			if(!Strings.isNullOrEmpty(column.getCss()))
				item.add(new AttributeAppender("class", Model.of(column.getCss()), " "));
		}
		
	}

	@Override
	public StatsTableRenderer getRenderer() {
		return (StatsTableRenderer) super.getRenderer();
	}

	@Override
	protected boolean isCalcStats() {
		return getRenderer().isCalcStats();
	}

	/**
	 * Previous-build data is loaded only when the renderer's displayTrend flag is set.
	 */
	@Override
	protected boolean isLoadPrevious() {
		return getRenderer().isDisplayTrend();
	}

}
