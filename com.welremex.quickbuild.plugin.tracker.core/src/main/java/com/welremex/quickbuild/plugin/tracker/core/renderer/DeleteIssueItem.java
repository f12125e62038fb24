/*
 * Table cell item that shows a trash icon whose confirm link removes one issue row from the report
 * databases. createComponent wraps the link from createDeleteLink in an ImageLinkPanel. On click,
 * one delete keyed by buildId and issueKey runs against the build's own database when the renderer
 * is in build mode, then against the statistics database of the row's configuration. The grid is
 * then refreshed over Ajax with an info message.
 */
package com.welremex.quickbuild.plugin.tracker.core.renderer;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.RendererItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.report.engine.web.ImageLinkPanel;
import com.welremex.quickbuild.plugin.report.engine.web.jquery.JQConfirmLink;

import java.io.File;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.string.Strings;

public class DeleteIssueItem extends RendererItem {

	private static final long serialVersionUID = 1L;

	public DeleteIssueItem(AbstractRenderer renderer) {
		super(renderer);
	}
	
	@Override
	public String getType() {
		// The fully qualified class name serves as the item's type identifier.
		return DeleteIssueItem.class.getName();
	}

	@Override
	public Component createComponent(String id, IModel<ItemContext> model) {
		return new ImageLinkPanel(id, Model.of("/images/button/trash.png")) {

			private static final long serialVersionUID = 1L;

			@Override
			protected AbstractLink createLink(String id) {
				return createDeleteLink(id, model);
			}
			
		};
	}
	
	protected AbstractLink createDeleteLink(String id, final IModel<ItemContext> model) {
		ItemContext context = model.getObject();
		// The key is read when the link is built and is used only for the confirmation text;
		// onClick reads the row again from the model.
		final String issueKey = context.getDataRow().getString("issueKey");
		
		AbstractLink link = new JQConfirmLink<Void>(id, "Are you sure you want to remove issue [ <strong>" 
			+ Strings.escapeMarkup(issueKey == null ? "" : issueKey) + "</strong> ] from the list?") {

			private static final long serialVersionUID = 1L;

			@Override
			public void onClick(AjaxRequestTarget target) {
				ItemContext context = model.getObject();
				DataRow row = context.getDataRow();
				DataGrid dataGrid = context.getDataGrid();
				
				// One query is built up front and reused for both databases, so both deletes match
				// exactly the same buildId and issueKey pair.
				SqlBuilder query = SqlBuilder.deleteFrom("issues").where(Restrictions.eq("buildId", row.getLong("buildId")), 
						Restrictions.eq("issueKey", row.getString("issueKey")));
				
				if (getRenderer().getMode() == RendererMode.BUILD) {
					Long buildId = row.getLong("buildId");
	
					BuildManager buildManager = Quickbuild.getInstance(BuildManager.class);
					Build build = buildManager.get(buildId);
					// If the build no longer exists, the build database step is skipped, but the
					// statistics delete below still runs.
					if (build != null) {
						File dbDir = category.getReportDirOfBuild(build, "DEFAULT");
						CategoryDb db = category.getCategoryDb(dbDir);
						// Closing in finally releases the database even when the update throws;
						// the exception still propagates and skips the statistics delete.
						try {
							db.open(DbStore.Mode.READ_WRITE, "DeleteIssueItem::buildDb");
							db.update(query);
						} finally {
							db.close();
						}
					}
				}

				File dbDir = category.getReportDirOfStats(context.getConfiguration(), "DEFAULT");
				CategoryDb db = category.getCategoryDb(dbDir);
				try {
					db.open(DbStore.Mode.READ_WRITE, "DeleteIssueItem::statsDb");
					db.update(query);
				} finally {
					db.close();
				}
				
				dataGrid.info("Issue " + row.getValueAsString("issueKey") + " is removed successfully.");
				// Adding the grid to the Ajax target re-renders it, so the removed row and the
				// info message show without a page reload.
				target.add(dataGrid);
			}

		};
		return link;
	}

}
