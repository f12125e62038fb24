/*
 * Dashboard gadget that shows the changesets of a build as a table, and only to users with the
 * build-changes access permission. Each call to createTableRenderer builds a fresh
 * LatestCommitsRenderer that is tied to this gadget. It adds the commit count column when the flag
 * allows it and limits the renderer to its content. The data comes from the "DEFAULT" report set
 * of the changes plugin's category.
 */
package com.welremex.quickbuild.plugin.report.changes.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.changes.ChangesPlugin;
import com.welremex.quickbuild.plugin.report.changes.renderer.changeset.column.CommitCountColumn;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.ReportGadgetWithTable;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;

import java.util.List;

@Editable(name="Commits of Build", 
		  category="Changes and Issues")
public class LatestCommitsGadget extends ReportGadgetWithTable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Defaults to true. When false, createTableRenderer leaves out the CommitCountColumn.
	 */
	private boolean showModificationColumn = true;
		
	@Override
	protected void checkPermission() {
		if (!SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_BUILD_CHANGES.name()))
			throw new AccessDeniedException("You have no permission to access build changes.");
	}

	@Editable(name="Show Modifications", description="Whether show modification counts column or not.")
	public boolean isShowModificationColumn() {
		return showModificationColumn;
	}

	public void setShowModificationColumn(boolean showModificationColumn) {
		this.showModificationColumn = showModificationColumn;
	}

	@Override
	public List<String> getReportsets() {
		return Lists.newArrayList("DEFAULT");
	}
	
	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(ChangesPlugin.class);
	}
	
	/**
	 * The flag is read each time a renderer is built, so a changed setting applies from the next
	 * renderer onward.
	 */
	@Override
	protected TableRenderer createTableRenderer() {
		ReportCategory category = getCategory();
		
		// The gadget itself is passed so that the renderer's panel can later read its
		// rows-per-page setting for the navigation bar.
		LatestCommitsRenderer renderer = new LatestCommitsRenderer(category, this);
		if (isShowModificationColumn())
			renderer.addColumn(new CommitCountColumn(renderer));
		
		renderer.setContentOnly(true);

		return renderer;
	}
	
	/**
	 * Names the "By Changeset" tab for the base gadget.
	 */
	@Override
	protected String getToTab() {
		return "By Changeset";
	}	
}
