/*
 * Creates a BreadCrumbBar for a DataGrid under the toolbar type "BREADCRUMBS" and passes the extra
 * CSS class through to the bar's container.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar;

import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;

import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractToolbar;

public class BreadCrumbBarCreator extends ToolbarCreator {

	private static final long serialVersionUID = 1L;

	@Override
	public AbstractToolbar doCreate(DataGrid dataGrid, String extraCss) {
		return new BreadCrumbBar(dataGrid, extraCss);
	}

	@Override
	public String getType() {
		return "BREADCRUMBS";
	}

}
