/*
 * Configures a build step that updates JIRA issues. It holds an ordered list of wrappers, each
 * carrying one issue updater, plus an optional script condition and extra attributes kept by the
 * base step. getUpdaters unwraps that list into plain updaters, and getPluginClass ties the step
 * to the JIRA plugin. Two private migrations reshape older stored XML into the current field
 * layout.
 */
package com.welremex.quickbuild.plugin.tracker.jira.step;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.step.AbstractUpdateIssueStep;
import com.welremex.quickbuild.plugin.tracker.core.step.issueupdater.IssueUpdater;
import com.welremex.quickbuild.plugin.tracker.jira.JiraPlugin;
import com.welremex.quickbuild.plugin.tracker.jira.step.issueupdater.IssueUpdaterWrapper;
import com.welremex.quickbuild.plugin.tracker.jira.step.issueupdater.JiraCommandUpdater;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.validation.constraints.Size;

import org.dom4j.Element;

@Editable(name="Update JIRA Issues", category="Issue Tracker", description="This step updates JIRA issues based on "
		+ "commit commands  found in SCM commit messages since previous successful build, JIRA filter, JQL search "
		+ "or any specified issue list<br/>"
		+ "<strong>NOTE:</strong>"
		+ "<ul class=\"square\">"
		+ "   <li>This step should be arranged to run before the \"release version\" step if you want to "
		+ "   release this build into JIRA.</li>"
		+ "	<li>The issues are updated by the account which is specified in the JIRA setting</li>"
		+ "	<li>If issues to be updated are based on commit commands, the issues updated manually "
		+ "after commit will not be processed here.</li>"
		+ "	<li>Only issues belonging to associated JIRA project will be processed.</li>"
                + "</ul>")
@ScriptApi("This step updates JIRA issues based commit commands found in SCM commit messages since previous successful build.")
public class UpdateIssueStep extends AbstractUpdateIssueStep {

	private static final long serialVersionUID = 1L;

	/**
	 * Must hold between 1 and 10000 wrappers, as the Size constraint on its getter demands; list
	 * order is the order getUpdaters returns.
	 */
	private List<IssueUpdaterWrapper> updaterWrappers = new ArrayList<IssueUpdaterWrapper>();
	
	/**
	 * Null until set; a null condition means no extra filtering by script is configured.
	 */
	private String updateCondition;
	
	/**
	 * Seeds the list with one command-based updater, so a new step already meets the minimum of
	 * one wrapper.
	 */
	public UpdateIssueStep() {
		IssueUpdaterWrapper wrapper = new IssueUpdaterWrapper();
		wrapper.setUpdater(new JiraCommandUpdater());
		updaterWrappers.add(wrapper);
	}
	
	/**
	 * Overridden only to attach editor and script annotations; the value itself comes unchanged
	 * from the base step.
	 */
	@Override
	@Editable(name="Extra Attributes", order=1600, description="Optionally specify extra attributes for updating "
			+ "issues, with one attribute per line. For example:<br/><code>owner=admin<br/>version=some_version</code>"
			+ "<strong>NOTE: </strong>The attribute specified here will be overrided by the same attribute specified "
			+ "in commit command definition and option.<br/>"
			+ "Reference <a href=\"$docroot/Integrating+JIRA+with+QuickBuild\" target=\"_default\">here</a> for available attributes.")
	@Multiline
	@Scriptable
	@ScriptApi("Get extra attributes for all the commit commands.")
	public String getExtraAttributes() {
		return super.getExtraAttributes();
	}

	/**
	 * Builds a fresh list on each call, so changes to it do not touch the wrappers; a wrapper with
	 * no updater set adds a null entry.
	 */
	public List<IssueUpdater> getUpdaters() {
		List<IssueUpdater> updaters = new ArrayList<IssueUpdater>();
		for (IssueUpdaterWrapper each: getUpdaterWrappers())
			updaters.add(each.getUpdater());
		return updaters;
	}
	
	@Editable(name="Specify How to Update Issues", order=1000)
	@Size(min=1, max=10000)
	public List<IssueUpdaterWrapper> getUpdaterWrappers() {
		return updaterWrappers;
	}

	/**
	 * Stores the given list as is, so later changes by the caller show through and a null list
	 * makes getUpdaters throw.
	 */
	public void setUpdaterWrappers(List<IssueUpdaterWrapper> updaterWrappers) {
		this.updaterWrappers = updaterWrappers;
	}

	@Override
	public Class<? extends AbstractTrackerPlugin> getPluginClass() {
		return JiraPlugin.class;
	}
	
	/**
	 * Get script expression for condition of updating the issue.
	 * 
	 * @return
	 * 			script expression for condition of updating the issue
	 */
	@Editable(name="Update issues on condition", order=1700, description="Specifies the boolean condition to update a issues. "
						+ "For example, issue.statusName==\"open\".<br/>"
						+ "Available issue properties include: <br/>"
						+ "issueKey, assignee, reporter, status, priority, resolution, issueType, summary, "
						+ "updated, created, fixVersions, affectsVersions.<br>"
						+ "Relevant issues will be updated if this condition leaves undefined.")
	@Scriptable
	@ScriptApi("The condition for updating issues")
	public String getUpdateCondition() {
		return updateCondition;
	}

	public void setUpdateCondition(String updateCondition) {
		this.updateCondition = updateCondition;
	}

	/**
	 * Private and not called in this class, so it is reached only reflectively.
	 */
	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		Element commandDefsElement = dom.getRootElement().element("commandDefs");
		// Detaching must come before re-adding, since dom4j rejects adding a node that still has a
		// parent.
		commandDefsElement.detach();
		
		// Recreates the old command definitions as a single wrapper holding a command updater,
		// with the class attribute naming the type to build.
		Element updaterWrappersElement = dom.getRootElement().addElement("updaterWrappers");
		Element wrapperElement = updaterWrappersElement.addElement("com.welremex.quickbuild.plugin.tracker.jira.step.issueupdater.IssueUpdaterWrapper");
		Element updaterElement = wrapperElement.addElement("updater");
		updaterElement.addAttribute("class", "com.welremex.quickbuild.plugin.tracker.jira.step.issueupdater.JiraCommandUpdater");
		updaterElement.add(commandDefsElement);
	}
	
	/**
	 * Private and not called in this class, so it is reached only reflectively.
	 */
	@SuppressWarnings("unused")
	private void migrate2(VersionedDocument dom, Stack<Integer> versions) {
		// Adds an empty updateCondition element under the root so older documents carry the newer
		// field.
		dom.getRootElement().addElement("updateCondition");
	}
}
