/*
 * Builds the renderer for table gadgets as a dashboard of the subclass's category holding a single
 * module. That module wraps the subclass's table renderer and links to the tab named by getToTab.
 * The gadget's rows-per-page setting is stored as one of a fixed set of text choices. It is parsed
 * wherever it is needed: for the table's page size and for the visibility of its bottom navigation
 * toolbar.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.gadget;

import com.welremex.quickbuild.annotation.Choices;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardModule;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.SearchNavToolbar;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.SearchNavToolbarCreator;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.ToolbarCreator;

import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractToolbar;
import org.hibernate.validator.constraints.NotEmpty;

public abstract class ReportGadgetWithTable extends ReportBuildGadget {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Text, to fit the Choices list; parsed with Integer.valueOf.
	 */
	private String rowsPerPage = "10";
	
	protected abstract ReportCategory getCategory();

	protected abstract TableRenderer createTableRenderer();
	
	protected abstract String getToTab();
	
	@Override
	protected AbstractRenderer createRenderer() {
		ReportCategory category = getCategory();
		DashboardRenderer dashboard = new DashboardRenderer(category);
		
		DashboardModule module = new DashboardModule(dashboard);
		String css = module.getCss();
		// A null class is treated as empty, so the result is " autoHeight" with a leading space.
		if (css == null)
			css = "";
		module.setCss(css + " autoHeight");
		
		TableRenderer r = createTableRenderer();
		r.setRowsPerPage(Integer.valueOf(getRowsPerPage()));
		r.setIgnoreSessionFilter(true);

		css = r.getCss();
		if (css == null)
			css = "";
		r.setCss(css + " gadget-table");
		
		r.addToolbar(new SearchNavBar(r));
		
		module.setRenderer(r);
		module.setToTab(getToTab());

		dashboard.addModule(module);		
		
		return dashboard;
	}
	
    /**
     * Toolbar creator that hides the search form, places itself at the bottom and shows its
     * toolbar only when there is more than one page of rows.
     */
    protected class SearchNavBar extends SearchNavToolbarCreator {
		
		private static final long serialVersionUID = 1L;

		public SearchNavBar(TableRenderer renderer) {
			super(renderer);
			setShowSearchForm(false);
			setPosition(ToolbarCreator.ToolbarPosition.BOTTOM);
		}

		@Override
		protected AbstractToolbar doCreate(DataGrid dataGrid, String extraCss) {
			return new SearchNavToolbar(dataGrid, extraCss, this) {
				
				private static final long serialVersionUID = 1L;

				@Override
				public void onConfigure() {
					super.onConfigure();
					
					// Recomputed on every configure from the gadget's current setting. Example:
					// with 10 rows per page, the toolbar shows for 11 rows and is hidden for 10.
					boolean visible = getTable().getRowCount() > Integer.valueOf(ReportGadgetWithTable.this.getRowsPerPage());
					setVisibilityAllowed(visible);
				}
				
			};
		}
    	
    }

    @Editable(name="Rows per page")
    @Choices({"5", "10", "20", "50", "100", "200", "500"})
    @NotEmpty
	public String getRowsPerPage() {
		return rowsPerPage;
	}

	public void setRowsPerPage(String rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
	}
	
}
