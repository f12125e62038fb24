/*
 * Creates the column headers row of a data grid, whose header links sort the rows through Ajax
 * requests.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar;

import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;

import org.apache.wicket.extensions.ajax.markup.html.repeater.data.table.AjaxFallbackHeadersToolbar;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractToolbar;

public class HeadersBarCreator extends ToolbarCreator {

	private static final long serialVersionUID = 1L;

	public HeadersBarCreator(TableRenderer renderer) {
		super(renderer);
	}
	
	/**
	 * Type key that identifies the column headers toolbar.
	 */
	public String getType() {
		return "HEADERS_BAR";
	}
	
	@Override
	protected AbstractToolbar doCreate(DataGrid dataGrid, String extraCss) {
		// The grid's provider holds the sort state, so a header click sets the sort the provider
		// reads when it fetches rows.
		return new AjaxFallbackHeadersToolbar(dataGrid, dataGrid.getProvider());
	}
	
}
