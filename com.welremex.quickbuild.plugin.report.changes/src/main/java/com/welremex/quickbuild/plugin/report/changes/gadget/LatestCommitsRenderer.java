/*
 * Changeset table renderer used by the latest commits gadget. It is fixed to build mode with
 * changesets grouped by day. Its report panel reads data from the DEFAULT report directory of the
 * build held by Context. It also adds a bottom navigation bar whose page size comes from the
 * owning gadget.
 */
package com.welremex.quickbuild.plugin.report.changes.gadget;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.changes.renderer.changeset.AbstractChangesetRenderer;
import com.welremex.quickbuild.plugin.report.changes.renderer.changeset.ChangesetReportPanel;
import com.welremex.quickbuild.plugin.report.changes.renderer.changeset.GroupType;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.SearchNavToolbar;

import java.io.File;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class LatestCommitsRenderer extends AbstractChangesetRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept so the panel can read the gadget's rows-per-page when it builds its toolbars.
	 */
	private final LatestCommitsGadget gadget;
	
	public LatestCommitsRenderer(ReportCategory category, LatestCommitsGadget gadget) {
		super(category);
		initFromClassResource(LatestCommitsRenderer.class);
		
		this.setMode(RendererMode.BUILD);
		this.setGroupType(GroupType.BY_DAY);
		
		this.gadget = gadget;
	}
	
	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> renderContextModel) {
		return new LatestReportPanel(id, this, renderContextModel);
	}
	
	/**
	 * Non-static inner class, so it can reach the enclosing renderer's category and gadget.
	 */
	class LatestReportPanel extends ChangesetReportPanel {

		private static final long serialVersionUID = 1L;

		public LatestReportPanel(String id, LatestCommitsRenderer r, IModel<RendererContext> renderContextModel) {
			super(id, r, renderContextModel);
		}
		
		@Override
		protected DataGrid newDataGrid(String id) {
			DataGrid dataGrid = super.newDataGrid(id);
			
			return dataGrid;
		}
		
		@Override
		public File getDbDir() {
			// Context.getBuild() decides which build's report directory is read, so the panel
			// shows whatever build is current in Context.
			return LatestCommitsRenderer.this.getCategory().getReportDirOfBuild(Context.getBuild(), "DEFAULT");
		}
		
		@Override
		protected void addToolbars(DataGrid dataGrid) {
			// The default toolbars are added first, and then the navigation bar is appended at the
			// bottom using the gadget's rows-per-page as the page size.
			addDefaultToolbars(dataGrid);
			dataGrid.addBottomToolbar(new SearchNavToolbar.NavBar(dataGrid, Integer.valueOf(gadget.getRowsPerPage())));
 		}
	}
}
