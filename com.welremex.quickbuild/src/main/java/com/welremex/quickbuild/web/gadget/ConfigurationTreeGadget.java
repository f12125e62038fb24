/*
 * A dashboard gadget whose getters carry @Editable, which gives each setting an order and
 * description for its edit form. renderBody resolves the root configuration on every render from
 * the stored path, or falls back to the global root when no path is set. It then hands the root's
 * id and the four display flags to ConfigurationTreeView. A path that matches no configuration
 * produces an error panel instead of the tree.
 */
package com.welremex.quickbuild.web.gadget;

import com.welremex.quickbuild.annotation.ConfigurationPath;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.extensionpoint.support.GadgetErrorPanel;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.web.component.configuration.ConfigurationTreeView;
import com.welremex.quickbuild.web.page.BasePage;

import org.apache.wicket.Component;

/**
 * Shows the configuration tree under a configuration, with the latest build of each.
 */
@Editable(name="Configuration Tree", order=100, category="Configuration and Build")
public class ConfigurationTreeGadget extends Gadget {

	private static final long serialVersionUID = 1L;

	/**
	 * A configuration path that is resolved again on each render, so the tree follows whatever
	 * configuration currently has that path.
	 */
	private String treeRoot;
	
	/**
	 * The root is shown by default, while schedule, request count and history count stay off until
	 * enabled.
	 */
	private boolean displayTreeRoot = true;
	
	private boolean displaySchedule;
	
	private boolean displayRequestCount;
	
	private boolean displayHistoryCount;
	
	@Editable(order=100, description="Specify configuration path of the tree root. Leave empty to show " 
			+ "the whole configuration tree.")
	@ConfigurationPath
	public String getTreeRoot() {
		return treeRoot;
	}

	public void setTreeRoot(String treeRoot) {
		this.treeRoot = treeRoot;
	}

	@Editable(order=200, description="Whether or not to display the tree root itself.")
	public boolean isDisplayTreeRoot() {
		return displayTreeRoot;
	}

	public void setDisplayTreeRoot(boolean displayTreeRoot) {
		this.displayTreeRoot = displayTreeRoot;
	}

	@Editable(order=300, description="Whether or not to display schedule of the configurations.")
	public boolean isDisplaySchedule() {
		return displaySchedule;
	}

	public void setDisplaySchedule(boolean displaySchedule) {
		this.displaySchedule = displaySchedule;
	}

	@Editable(order=400, description="Whether or not to display number of queued build requests.")
	public boolean isDisplayRequestCount() {
		return displayRequestCount;
	}

	public void setDisplayRequestCount(boolean displayRequestCount) {
		this.displayRequestCount = displayRequestCount;
	}

	@Editable(order=500, description="Whether or not to display number of history builds.")
	public boolean isDisplayHistoryCount() {
		return displayHistoryCount;
	}

	public void setDisplayHistoryCount(boolean displayHistoryCount) {
		this.displayHistoryCount = displayHistoryCount;
	}

	@Override
	public Component renderBody(String panelId) {
		Configuration root;
		// Only a null path selects the global root, and any other value, including an empty
		// string, is looked up as a path.
		if (treeRoot != null) {
			root = BasePage.get().getConfiguration(treeRoot);
			// When the path matches no configuration, the gadget shows a message naming that path
			// instead of failing.
			if (root == null)
				return new GadgetErrorPanel(panelId, "Can not find configuration '" + treeRoot + "'.");
		} else {
			// The global root is taken from the current page's configurations keyed by
			// Configuration.ROOT_ID.
			root = BasePage.get().getConfigurations().get(Configuration.ROOT_ID);
		}
		// Only the root's id is passed on, not the Configuration object itself.
		return new ConfigurationTreeView(panelId, root.getId(), displayTreeRoot, displaySchedule, 
				displayRequestCount, displayHistoryCount);
	}
	
}
