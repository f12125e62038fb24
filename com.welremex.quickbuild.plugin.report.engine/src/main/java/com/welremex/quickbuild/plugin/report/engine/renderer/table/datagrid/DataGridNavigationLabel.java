package com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid;

import com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.NavigationLabel;

/**
 * The record range label of a data grid.
 */
public class DataGridNavigationLabel extends NavigationLabel {

	private static final long serialVersionUID = 1L;

	public DataGridNavigationLabel(String id, DataGrid dataGrid) {
		super(id, dataGrid);
	}

}
