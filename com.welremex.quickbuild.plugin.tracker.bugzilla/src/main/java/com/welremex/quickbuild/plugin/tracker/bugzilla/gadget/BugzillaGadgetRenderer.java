/*
 * Adapts BugzillaRenderer for gadget display. The constructor switches it to build mode, orders
 * its data newest build first, and makes it emit content only, with gadget table styling. Its
 * report panel drops the operation column and replaces the toolbars with the defaults, a sortable
 * header row on top and a paging bar sized by the owning gadget.
 */
package com.welremex.quickbuild.plugin.tracker.bugzilla.gadget;

import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.ReportGadgetWithTable;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.SearchNavToolbar;
import com.welremex.quickbuild.plugin.tracker.bugzilla.renderer.BugzillaRenderer;
import com.welremex.quickbuild.plugin.tracker.bugzilla.renderer.BugzillaReportPanel;

import org.apache.wicket.extensions.ajax.markup.html.repeater.data.table.AjaxFallbackHeadersToolbar;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class BugzillaGadgetRenderer extends BugzillaRenderer {

	private static final long serialVersionUID = 1L;

    /**
     * Held only to read its rows-per-page when the panel's toolbars are built.
     */
    private final ReportGadgetWithTable gadget;
    
	public BugzillaGadgetRenderer(ReportCategory category, ReportGadgetWithTable gadget)
	{
		super(category);
		
		setMode(RendererMode.BUILD);
		
		ReportDataSource rds = getDataSource();
		// Each of the two columns is paired with a false asc flag in the same order, so rows sort
		// by build id and then by creation time, each descending.
		rds.setOrderBy("buildId, created");
		rds.setAsc("false, false");

		setContentOnly(true);
		
		setCss("gadget-table");
		
		this.gadget = gadget;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> contextModel) {
		return new BugzillaReportPanel(id, this, contextModel) {
			
			private static final long serialVersionUID = 1L;

			@Override
			protected IColumn<ItemContext> createOpColumn() {
				// Null means the gadget table gets no per-row operation column.
				return null;
			}

            @Override
            protected void addToolbars(DataGrid dataGrid) {
            	// Calls the default toolbar setup directly rather than the parent's addToolbars,
            	// then adds its own header and navigation bars.
            	super.addDefaultToolbars(dataGrid);
            	
	            dataGrid.addTopToolbar(new AjaxFallbackHeadersToolbar(dataGrid, dataGrid.getProvider()));
                
	            dataGrid.addBottomToolbar(new SearchNavToolbar.NavBar(dataGrid, Integer.valueOf(gadget.getRowsPerPage())));
            }
		};
	}
    
}
