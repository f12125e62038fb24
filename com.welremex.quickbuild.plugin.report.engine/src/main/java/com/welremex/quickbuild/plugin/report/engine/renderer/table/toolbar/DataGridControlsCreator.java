/*
 * Plugs DataGridControls into toolbar creation. doCreate builds the combined filter and paging
 * toolbar for a grid, and getType reports "SEARCH_NAV_BAR" as this creator's key.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar;

import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;

import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractToolbar;

public class DataGridControlsCreator extends ToolbarCreator {

	private static final long serialVersionUID = 1L;

	@Override
	public AbstractToolbar doCreate(DataGrid dataGrid, String extraCss) {
		return new DataGridControls(dataGrid, extraCss);
	}
	
	public String getType() {
		return "SEARCH_NAV_BAR";
	}
	
}
