/*
 * Shows a grouped, paged table for one aggregation report set. The panel reads from that
 * aggregation's own report directory instead of the default one. getDbDir resolves the directory
 * from the renderer's category, the current configuration and the report set, and
 * getLastUpdatedDate uses it to find the database file's modification time. A bottom navigation
 * toolbar without a search form is added after the inherited toolbars.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.RowGroupDataGrid;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.SearchNavToolbar;

import java.io.File;

import org.apache.wicket.model.IModel;

public class AggregationTablePanel extends TableReportPanel {

	private static final long serialVersionUID = 1L;

	public AggregationTablePanel(String id, TableRenderer renderer, IModel<RendererContext> rendererContextModel) {
		super(id, renderer, rendererContextModel);
	}
	
	@Override
	public void onInitialize() {
		super.onInitialize();
	}

	/**
	 * @return null if no last update date, timestamp of last update date
	 */
	protected Long getLastUpdatedDate() {
		// Each missing level (the directory, then the database file) yields null rather than a
		// timestamp, so the category database is only resolved once the directory is known to
		// exist.
		ReportCategory category = getRenderer().getCategory();
		File dbDir = getDbDir();
		if (!dbDir.exists())
			return null;
		CategoryDb db = category.getCategoryDb(dbDir);
		File file = db.getDbFile();
		if (!file.exists())
			return null;
		// Milliseconds since the epoch, as given by File.lastModified.
		return file.lastModified();
	}

	@Override
	protected DataGrid newDataGrid(String id) {
		return new RowGroupDataGrid(id, getColumns(), provider, this);
	}
	
	@Override
	protected void addToolbars(final DataGrid dataGrid) {
		super.addToolbars(dataGrid);
		
		dataGrid.addBottomToolbar(new SearchNavToolbar(dataGrid, ""){

			private static final long serialVersionUID = 1L;

			@Override
			public void onConfigure() {
				super.onConfigure();
				// Re-evaluated on each configure, so the pager appears only when rows overflow one
				// page: 30 rows at 25 per page shows it, while exactly 25 hides it.
				setVisibilityAllowed(dataGrid.getRowCount() > AggregationTablePanel.this.getRenderer().getRowsPerPage());
			}

			@Override
	        protected boolean isShowSearchForm() {
	            return false;
	        }
        });

	}

	@Override
	public File getDbDir() {
		// The report set comes from the panel's context, so each aggregation report set maps to
		// its own directory.
		return getRenderer().getCategory().getReportDirOfAggregation(getConfiguration(), getReportSet());
	}	
	
}
