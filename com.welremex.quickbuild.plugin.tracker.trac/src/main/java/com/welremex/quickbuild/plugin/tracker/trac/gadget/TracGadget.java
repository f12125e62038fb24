/*
 * Provides the dashboard gadget that lists Trac issues in a table. The gadget resolves its report
 * category from the Trac plugin and passes it, with itself, to a TracGadgetRenderer. Before it
 * shows anything, it needs to pass the inherited permission check and find a Trac setting for the
 * current configuration.
 */
package com.welremex.quickbuild.plugin.tracker.trac.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.tracker.core.gadget.AbstractIssueGadget;
import com.welremex.quickbuild.plugin.tracker.trac.TracPlugin;
import com.welremex.quickbuild.plugin.tracker.trac.setting.TracSetting;

import java.util.List;

/**
 * Display saved Trac issues.
 */
@Editable(name = "Trac Issues", category="Changes and Issues")
public class TracGadget extends AbstractIssueGadget {

	private static final long serialVersionUID = 1L;

	/**
	 * Looks the category up by plugin class on each call, so the renderer built in
	 * createGadgetRenderer gets the same category the gadget reports.
	 */
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(TracPlugin.class);
	}
	
	protected TableRenderer createGadgetRenderer() {
		return new TracGadgetRenderer(getCategory(), this);
	}

	@Override
	protected void checkPermission() {
		super.checkPermission();
		
		// Runs after the inherited check, so a caller lacking base permission fails there first. A
		// configuration with no Trac setting then fails here with its path name in the message.
		if (TracSetting.get(Context.getConfiguration()) == null) {
			throw new AccessDeniedException("No Trac setting defined for the configuration: " + Context.getConfiguration().getPathName()); 
		}
	}
	
	private static List<String> getAvailableColumns() {
		return Lists.newArrayList(
				"Key", 
				"Summary", 
				"Issue Type", 
				"Status", 
				"Priority", 
				"Resolution", 
				"Owner",
				"Modifications");
	}
}
