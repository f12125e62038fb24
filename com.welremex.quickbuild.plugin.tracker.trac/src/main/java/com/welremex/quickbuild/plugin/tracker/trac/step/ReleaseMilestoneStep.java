/*
 * Releases the Trac milestone named after the current build version and points related tickets at
 * it. The constructor seeds one wrapper around a CommitMessageProvider, and getProviders unwraps
 * the wrapper list for the base step. onBeforeRelease prepares the shared transient client and
 * puts the build version under "milestone" in the inherited attributes map, so each ticket update
 * carries that milestone. updateIssue turns each key into a numeric ticket id, while
 * releaseVersion opens its own client to release the milestone. migrate1 reshapes older stored
 * settings into the wrapper layout.
 */
package com.welremex.quickbuild.plugin.tracker.trac.step;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.IssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.step.AbstractReleaseVersionStep;
import com.welremex.quickbuild.plugin.tracker.core.step.issueprovider.IssueProvider;
import com.welremex.quickbuild.plugin.tracker.trac.TracPlugin;
import com.welremex.quickbuild.plugin.tracker.trac.TracTracker;
import com.welremex.quickbuild.plugin.tracker.trac.client.TracClient;
import com.welremex.quickbuild.plugin.tracker.trac.step.issueprovider.CommitMessageProvider;
import com.welremex.quickbuild.plugin.tracker.trac.step.issueprovider.TicketProviderWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.dom4j.Element;

@Editable(name="Release Trac Milestone", category="Issue Tracker", description="This step "
		+ "will release the Trac milestone corresponding to current build version. Milestone "
		+ "will be created at Trac side if it does not already exist. Milestone field of related "
		+ "tickets will also be updated if necessary. ")
public class ReleaseMilestoneStep extends AbstractReleaseVersionStep {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Configured ticket sources: the constructor adds one default entry, and setWrappers replaces
	 * the whole list.
	 */
	private List<TicketProviderWrapper> wrappers = new ArrayList<TicketProviderWrapper>();
	
	/**
	 * Transient, so it is not serialized with the step and stays null until onBeforeRelease
	 * assigns it; updateIssue relies on that assignment.
	 */
	private transient TracClient client;
	
	public ReleaseMilestoneStep() {
		TicketProviderWrapper wrapper = new TicketProviderWrapper();
		wrapper.setProvider(new CommitMessageProvider());
		wrappers.add(wrapper);
	}
	
	@Editable(name="Tickets to Update 'Milestone' Field", order=1000, description=""
			+ "Specify issues whose <i>Milestone</i> field "
			+ "will be updated to reflect this released milestone.")
	public List<TicketProviderWrapper> getWrappers() {
		return wrappers;
	}

	public void setWrappers(List<TicketProviderWrapper> wrappers) {
		this.wrappers = wrappers;
	}

	@Editable(order=1200, name="Extra Attributes", description=""
			+ "Specify extra attributes when update milestone field "
			+ "of applicable tickets, with one attribute per line. "
			+ "For example:<br> <code>"
			+ "reporter=admin<br/>"
			+ "version=some_version</code>"
			+ "Reference <a href=\"$docroot/Integrating+with+Trac\" target=\"_default\">here</a> "
			+ "for available attributes.")
	@Multiline
	@Scriptable
	@ScriptApi("Get extra attributes when update milestone field of applicable issues.")
	@Override
	public String getExtraAttributes() {
		return super.getExtraAttributes();
	}
	
	@Override
	public Class<? extends AbstractTrackerPlugin> getPluginClass() {
		return TracPlugin.class;
	}

	@Override
	protected List<IssueProvider> getProviders() {
		// Builds a fresh list on each call, with one entry per wrapper in wrapper order and no
		// filtering.
		List<IssueProvider> providers = new ArrayList<IssueProvider>();
		for (TicketProviderWrapper each : wrappers) {
			providers.add(each.getProvider());
		}
		return providers;
	}
	
	@Override
	protected void onBeforeRelease() {
		super.onBeforeRelease();
		client = TracClient.newInstance();
		// Put after the base hook has run, so it replaces any "milestone" value already in the map
		// at that point.
		attributes.put("milestone", Context.getBuild().getVersion());
	}


	@Override
	protected void releaseVersion() {
		// Uses a local client rather than the field, so releasing does not depend on
		// onBeforeRelease having set it.
		TracClient client = TracClient.newInstance();
		String milestone = Context.getBuild().getVersion();
		Context.getLogger().info("Releasing milestone " + milestone + " ...");
		client.releaseMilestone(milestone);
	}
	
	@Override
	protected void updateIssue(String key) {
		// Keys must be decimal integers: "42" becomes ticket id 42, while a key like "T-42" throws
		// NumberFormatException.
		Integer id = Integer.valueOf(key);
		// Passes a copy of the attributes, so the client gets a snapshot of the map as it stands
		// now.
		client.updateIssue(id, new java.util.HashMap<String, String>(attributes));
	}

	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		versions.push(0);
		
		Element ticketStatusElement = dom.getRootElement().element("ticketStatus");
		// Detached rather than discarded, so the same element and its children can be reattached
		// under the new provider element below.
		ticketStatusElement.detach();
		
		// Builds wrappers, then one TicketProviderWrapper, then a provider whose class attribute
		// names CommitMessageProvider. This is the same shape as the constructor's default.
		Element wrappersElement = dom.getRootElement().addElement("wrappers");
		Element wrapperElement = wrappersElement.addElement("com.welremex.quickbuild.plugin.tracker.trac.step.issueprovider.TicketProviderWrapper");
		
		Element providerElement = wrapperElement.addElement("provider");
		providerElement.addAttribute("class", "com.welremex.quickbuild.plugin.tracker.trac.step.issueprovider.CommitMessageProvider");
		
		providerElement.add(ticketStatusElement);
	}

	@Override
	protected IssueTracker getIssueTracker() {
		return new TracTracker();
	}

}
