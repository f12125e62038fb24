/*
 * Dashboard gadget that lists Bugzilla issues. It reports under the Bugzilla plugin's report
 * category, refuses to show without a Bugzilla setting for the current configuration, and renders
 * its table with a BugzillaGadgetRenderer given the category and the gadget itself.
 */
package com.welremex.quickbuild.plugin.tracker.bugzilla.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.tracker.bugzilla.BugzillaPlugin;
import com.welremex.quickbuild.plugin.tracker.bugzilla.setting.BugzillaSetting;
import com.welremex.quickbuild.plugin.tracker.core.gadget.AbstractIssueGadget;

import java.util.List;

@Editable(name="Bugzilla Issues", category="Changes and Issues")
public class BugzillaGadget extends AbstractIssueGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(BugzillaPlugin.class);
	}
	
    @Override
    protected void checkPermission() {
        super.checkPermission();
        // The base permission check runs first; a missing setting then raises an error naming the
        // configuration path.
        if (BugzillaSetting.get(Context.getConfiguration()) == null) {
            throw new QuickbuildException("No Bugzilla setting defined for the configuration: " 
                    + Context.getConfiguration().getPathName());
        }
    }

	@Override
	protected TableRenderer createGadgetRenderer() {
		// The gadget is passed in so the renderer can read its rows-per-page setting for paging.
		return new BugzillaGadgetRenderer(getCategory(), this);
	}

	/**
	 * Returns a new mutable list of eight column names on each call.
	 */
	private static List<String> getAvailableColumns() {
		return Lists.newArrayList("Key", "Summary", "Severity", "Status", "Priority", "Resolution", "Owner", "Modifications");
	}

}
