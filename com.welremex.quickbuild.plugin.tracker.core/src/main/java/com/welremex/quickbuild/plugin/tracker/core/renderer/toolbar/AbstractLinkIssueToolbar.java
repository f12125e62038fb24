/*
 * Toolbar row above a grid of issues, offering export, link and remove actions for the build in
 * the current context. The link action opens a dialog whose body comes from createLinkIssuePanel;
 * that panel calls back into addIssues. addIssues writes the rows into two stores: the build's own
 * report directory and the statistics directory of the build's configuration. removeIssues deletes
 * the displayed keys for this build from both stores. The link and remove actions are disabled
 * while a comparing build is active. The whole toolbar is shown only to users with LINK_ISSUES
 * permission, and only when the grid renders in BUILD mode.
 */
package com.welremex.quickbuild.plugin.tracker.core.renderer.toolbar;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.changes.ChangesHelper;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.datastore.duplicate.AlwaysCurrent;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.IssueCategory;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.component.dialog.Dialog;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractToolbar;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.link.DownloadLink;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

@SuppressWarnings("serial")
public abstract class AbstractLinkIssueToolbar extends AbstractToolbar {

	/**
	 * Shared with the link panel through getDataGrid, which reads both the provider size and the
	 * default report from this grid.
	 */
	final DataGrid dataGrid;
	
	protected abstract Component createLinkIssuePanel(String panelId);
	
	protected abstract Class<? extends AbstractTrackerPlugin> getPluginClass();
	
	public AbstractLinkIssueToolbar(DataGrid table, String cssClassName) {
		super(table);
		this.dataGrid = table;
		setOutputMarkupId(true);

		WebMarkupContainer span = new WebMarkupContainer("span"); 
		add(span);

		span.add(new AttributeAppender("class", Model.of(cssClassName), " "));
		// The colspan equals the grid's column count, so the single cell spans the full table
		// width; five columns give colspan 5.
		span.add(new AttributeModifier("colspan", Model.of(table.getColumns().size())));
		
		// The file model regenerates the XML on each request, and the temp file is deleted once it
		// has been sent.
		span.add(new DownloadLink("exportLink", getExportFileModel())
			.setDeleteAfterDownload(true));
		
		// Opens a dialog 600 pixels wide that cannot be resized, filled by the subclass panel,
		// which later calls addIssues on this toolbar.
		span.add(new AjaxLink<Void>("addIssuesLink") {
			@Override
			public void onClick(AjaxRequestTarget target) {
				new Dialog("Link Issues to this build") {
					@Override
					protected Component render(String id) {
						return createLinkIssuePanel(id);
					}
				}.dialogClass("popup-editor").width(600)
				 .resizable(false)
				 .open(target);
			}

			// onConfigure runs on every render, so the enabled state follows the current
			// comparing-build state.
			protected void onConfigure() {
				super.onConfigure();
				setEnabled(!ChangesHelper.hasComparingBuild());
			}
		});

		AjaxLink<?> removeLink = new AjaxLink<Void>("removeLink") {
			@Override
			public void onClick(AjaxRequestTarget target) {
				removeIssues();
				target.add(dataGrid);
			}

			protected void onConfigure() {
				super.onConfigure();
				setEnabled(!ChangesHelper.hasComparingBuild());
			}
		};
		// The text is computed when it is rendered, so the count shown matches the provider size
		// at that moment, which is the number of grid rows removeIssues will act on.
		ConfirmBehavior removeConfirm = new ConfirmBehavior(
				new AbstractReadOnlyModel<String>() {
					@Override
					public String getObject() {
						StringBuffer sb = new StringBuffer();
						
						int size = dataGrid.getProvider().size();
						
						sb.append("<p><strong>Are you sure you want to permanently remove " +
								"the issues from this build?</strong></p>");
						sb.append("<p>Total <strong>").append(size).append("</strong> issues</p>");
						
						return sb.toString();
					}
				});
		removeLink.add(removeConfirm);
		span.add(removeLink);
	}

	/**
	 * Permission and mode are checked on every render, so the toolbar appears or disappears
	 * without being rebuilt.
	 */
	@Override
	protected void onConfigure() {
		super.onConfigure();
		setVisible(SecurityHelper.hasPermission("LINK_ISSUES") 
				&& dataGrid.getRenderer().getMode() == RendererMode.BUILD);
	}

	/**
	 * Adds the issues to this build. Note that this will append the issues to
	 * current result instead of replacing current result. If you wish to change 
	 * the list of associated issues, please first call {@link #removeIssues()} to 
	 * clean the existing issue list, then call this method.
	 * 
	 * @param issues
	 * 			The collection of issues to be associated with this build.
	 * @return
	 * 			The number of issues passed in, or 0 if none.
	 */
	public int addIssues(Collection<Issue> issues) {
		// Null or empty input returns before the build or category is touched, so nothing is
		// saved; the panel then reports 0.
		if (issues == null || issues.isEmpty()) {
			return 0;
		}
		
		Build build = Context.getBuild();
		// This cast requires the plugin's registered category to be an IssueCategory.
		IssueCategory category = (IssueCategory) ReportHelper.getCategory(getPluginClass());
		
		File dbDir = category.getReportDirOfBuild(build, "DEFAULT");
		DataReport report = category.createReport("issues");
		
		// Each issue becomes one row filled from its bean properties. The row is stamped with the
		// build id so that removeIssues can later delete it by key and build.
		for (Issue issue : issues) {
			DataRow row = report.addRow();
			row.fromBean(issue, true);
			row.setValue("buildId", build.getId());
		}
		
		// The same report is saved twice, first under the build and then under the configuration's
		// stats directory, with AlwaysCurrent as the duplicate handling both times.
		category.saveReport(dbDir, report, new AlwaysCurrent());
		
		dbDir = category.getReportDirOfStats(build.getConfiguration(), "DEFAULT");
		category.saveReport(dbDir, report, new AlwaysCurrent());
		
		// The return value is the input size; passing three issues gives 3, which the panel shows
		// in its message.
		return issues.size();
	}

	/**
	 * Keys are read from the grid's default report, not from the stores. The LinkedHashSet keeps
	 * the row order and collapses repeated keys, so each key is deleted once.
	 */
	protected Set<String> getIssueKeysInDataGrid() {
		DataReport report = dataGrid.getReportPanel().getDefaultReport();

		Set<String> keys = new LinkedHashSet<>();
		
		for (DataRow each : report.getRows()) {
			keys.add(each.getString("issueKey"));
		}

		return keys;
	}
	
	/**
	 * Removes only the issues currently shown in the grid, from both the build store and the stats
	 * store.
	 */
	public void removeIssues() {
		Set<String> keys = getIssueKeysInDataGrid();
		
		Build build = Context.getBuild();
		Long buildId = build.getId();

		IssueCategory category = (IssueCategory) ReportHelper.getCategory(getPluginClass());
		File buildDir = category.getReportDirOfBuild(build, "DEFAULT");
		File statsDir = category.getReportDirOfStats(build.getConfiguration(), "DEFAULT");
		
		CategoryDb buildDb = category.getCategoryDb(buildDir);
		CategoryDb statsDb = category.getCategoryDb(statsDir);
		
		// Both stores are opened read-write, and the finally block closes both even when a delete
		// throws.
		try {
			buildDb.open(DbStore.Mode.READ_WRITE, "AbstractLinkIssueToolbar::removeIssues");
			statsDb.open(DbStore.Mode.READ_WRITE, "AbstractLinkIssueToolbar::removeIssues");
			
			for (String key : keys) {
	        	// The delete is restricted to both the key and the build id, so stats rows for the
	        	// same key linked to other builds are kept.
	        	SqlBuilder query = SqlBuilder.deleteFrom("issues").where(
						Restrictions.eq("issueKey", key),
						Restrictions.eq("buildId", buildId));
	        	
	        	buildDb.update(query);
	        	statsDb.update(query);
	        }
		} finally {
			buildDb.close();
			statsDb.close();
		}
	}
	
	public DataGrid getDataGrid() {
		return dataGrid;
	}
	
	public IModel<File> getExportFileModel() {
		return new LoadableDetachableModel<File>() {

			@Override
			protected File load() {
				TableReportPanel panel = getDataGrid().getReportPanel();
				
				File tmpFile = FileUtils.createTempFile("issue-", ".xml");
				
				DataReport report = panel.getDefaultReport();
				if (report != null)
					report.saveToXML(tmpFile);
				
				return tmpFile;
			}
			
		};
	}
	
}
