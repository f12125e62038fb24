/*
 * Configures and builds SearchNavToolbar instances, holding two flags, both true by default, that
 * decide whether the search form and the paging form are shown. Each toolbar gets this creator and
 * reads the flags on every configure pass.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar;

import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;

import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractToolbar;

public class SearchNavToolbarCreator extends ToolbarCreator {

	private static final long serialVersionUID = 1L;
	
	@Alias
	private boolean showSearchForm = true;
	
	@Alias
	private boolean showNavForm = true;
	
	public SearchNavToolbarCreator(TableRenderer renderer) {
		super(renderer);
	}

	@Override
	public String getType() {
		return "SEARCH_NAV_BAR";
	}

	@Override
	protected AbstractToolbar doCreate(DataGrid dataGrid, String css) {
		// Passing this creator makes the toolbar consult showSearchForm and showNavForm instead of
		// its own defaults.
		return new SearchNavToolbar(dataGrid, css, this);
	}

	public boolean isShowSearchForm() {
		return showSearchForm;
	}

	public void setShowSearchForm(boolean showSearchForm) {
		this.showSearchForm = showSearchForm;
	}

	public boolean isShowNavForm() {
		return showNavForm;
	}

	public void setShowNavForm(boolean showNavForm) {
		this.showNavForm = showNavForm;
	}

}
