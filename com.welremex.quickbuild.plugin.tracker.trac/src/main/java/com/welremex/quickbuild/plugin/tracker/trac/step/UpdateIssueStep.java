/*
 * Configures how Trac tickets are updated from commands in commit messages; the class only
 * supplies this configuration to the base update step. Each configured wrapper holds an
 * IssueUpdater. The constructor seeds one TracCommandUpdater, and getUpdaters hands the non-null
 * ones to the base class. getExtraAttributes returns the inherited value and only adds editor and
 * script annotations. migrate1 converts older stored settings, which kept commandDefs at the root,
 * into the wrapper layout.
 */
package com.welremex.quickbuild.plugin.tracker.trac.step;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.step.AbstractUpdateIssueStep;
import com.welremex.quickbuild.plugin.tracker.core.step.issueupdater.IssueUpdater;
import com.welremex.quickbuild.plugin.tracker.trac.TracPlugin;
import com.welremex.quickbuild.plugin.tracker.trac.step.issueupdater.IssueUpdaterWrapper;
import com.welremex.quickbuild.plugin.tracker.trac.step.issueupdater.TracCommandUpdater;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.validation.constraints.Size;

import org.dom4j.Element;

@Editable(name="Update Trac Tickets", category="Issue Tracker", description="This step "
		+ "will update Trac tickets based on commit commands found in SCM commit "
		+ "messages since previous successful build.<br/><strong>NOTE:</strong><ul class=\"square\">"
		+ "   <li>This step should be arranged to run before the \"release milestone\" step if you want to "
		+ "   release this build into Trac as milestone.</li>"
		+ "\t<li>Tickets will be updated under committer's Trac account. To determine Trac account "
		+ "    of the committer, QuickBuild first maps committer name to QuickBuild user name via user mapping setting "
		+ "    of the repository, and then get associated Trac account of that QuickBuild user. "
		+ "    If Trac account of the QuickBuild user is not specified, the QuickBuild user account will be used "
		+ "    to login to Trac.</li>"
		+ "\t<li>Tickets updated manually after commit will not be processed here.</li></ul>")
@ScriptApi("This step updates Trac issues based commit commands found in SCM commit messages since previous successful build.")
public class UpdateIssueStep extends AbstractUpdateIssueStep {

	private static final long serialVersionUID = 1L;
    
	private List<IssueUpdaterWrapper> wrappers = new ArrayList<IssueUpdaterWrapper>();
	
	public UpdateIssueStep() {
		IssueUpdaterWrapper wrapper = new IssueUpdaterWrapper();
		wrapper.setUpdater(new TracCommandUpdater());
		wrappers.add(wrapper);
	}
    
	@Editable(name="Extra Attributes", order=1600, description=""
			+ "Optionally specify extra attributes for all commit commands, "
			+ "with one attribute per line. For example:<br/><code>"
			+ "owner=admin<br/>"
			+ "version=some_version</code>"
			+ "<strong>NOTE: </strong>Attribute specified here will be overrided by the same "
			+ "attribute specified in commit command definition and option.<br/>"
			+ "Reference <a href=\"$docroot/Integrating+with+Trac\" target=\"_default\">here</a> "
			+ "for available attributes.")
	@Multiline
	@Scriptable
	@ScriptApi("Get extra attributes for all commit commands.")
	@Override
	public String getExtraAttributes() {
		// Returns the inherited value unchanged; only the annotations differ from the base method.
		return super.getExtraAttributes();
	}
	
	@Override
	public Class<? extends AbstractTrackerPlugin> getPluginClass() {
		return TracPlugin.class;
	}
	
	@Override
	protected List<IssueUpdater> getUpdaters() {
		List<IssueUpdater> updaters = new ArrayList<IssueUpdater>();
		for (IssueUpdaterWrapper each : wrappers) {
			IssueUpdater updater = each.getUpdater();
			// Wrappers whose updater is unset are skipped, so two wrappers where one updater is
			// null yield a one-element list; otherwise order follows the wrapper list.
			if (updater != null)
				updaters.add(updater);
		}
		return updaters;
	}

	@Editable(name="Specify How to Update Issues", order=1000)
	@Size(min=1, max=10000)
	public List<IssueUpdaterWrapper> getWrappers() {
		return wrappers;
	}

	public void setWrappers(List<IssueUpdaterWrapper> wrappers) {
		// Replaces the list outright with no copy, so later changes the caller makes to that list
		// show through here.
		this.wrappers = wrappers;
	}

	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		Element commandDefsElement = dom.getRootElement().element("commandDefs");
		// Detached rather than removed, so the same element and its children can be reattached
		// beneath the updater element.
		commandDefsElement.detach();
		
		// Builds a wrappers element holding one IssueUpdaterWrapper whose updater carries a class
		// attribute naming TracCommandUpdater, the same shape as the constructor's default.
		Element wrappersElement = dom.getRootElement().addElement("wrappers");
		Element wrapperElement = wrappersElement.addElement("com.welremex.quickbuild.plugin.tracker.trac.step.issueupdater.IssueUpdaterWrapper");
		
		Element updaterElement = wrapperElement.addElement("updater");
		updaterElement.addAttribute("class", "com.welremex.quickbuild.plugin.tracker.trac.step.issueupdater.TracCommandUpdater");
		
		// The old command definitions end up nested inside that single updater, so it keeps every
		// command that was configured before.
		updaterElement.add(commandDefsElement);
	}
}
