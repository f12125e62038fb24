/*
 * A dashboard gadget that lists JIRA issues for the current build. It refuses to run when the
 * current configuration has no JIRA setting. Rendering is handed to a JiraGadgetRenderer that is
 * given this gadget, so the renderer can read the displayed-builds count when it builds its mode,
 * filters and grouping.
 */
package com.welremex.quickbuild.plugin.tracker.jira.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.tracker.core.gadget.AbstractIssueGadget;
import com.welremex.quickbuild.plugin.tracker.jira.JiraPlugin;
import com.welremex.quickbuild.plugin.tracker.jira.setting.JiraSetting;

import java.util.List;

@Editable(name="JIRA Issues", category="Changes and Issues")
public class JiraGadget extends AbstractIssueGadget {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to 1, which keeps the renderer in single-build mode; any value above 1 switches it
	 * to a multi-build range.
	 */
	private int displayedBuilds = 1;
	
	@Override
	protected void checkPermission() {
		super.checkPermission();
		// The JIRA checks run after the inherited permission check, so a missing setting is
		// reported only to callers who already passed that check.
		if (JiraSetting.get(Context.getConfiguration()) == null) {
			throw new QuickbuildException("No JIRA setting defined for the configuration: " + Context.getConfiguration().getPathName());
		}
	}
	
	/**
	 * Builds a new mutable list of the nine column titles on each call, so a caller may change it
	 * without touching later results.
	 */
	private static List<String> getAvailableColumns() {
		return Lists.newArrayList("Key", "Summary", "Issue Type", 
				"Status", "Priority", "Resolution", "Assignee", "Reporter", "Modifications");
	}
	
	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(JiraPlugin.class);
	}

	@Override
	protected TableRenderer createGadgetRenderer() {
		// The renderer is given this gadget itself rather than a copy of its count, so it sees the
		// count as it stands when filters and grouping are evaluated.
		return new JiraGadgetRenderer(getCategory(), this);
	}
	
	@Editable(name="Builds Displayed", description="How many builds to be displayed. " +
			"By default, only the build selected will be displayed")
	public int getDisplayedBuilds() {
		return displayedBuilds;
	}

	public void setDisplayedBuilds(int displayedBuilds) {
		this.displayedBuilds = displayedBuilds;
	}
}
