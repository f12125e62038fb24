/*
 * Dashboard gadget that lists failed builds, optionally limited to the configuration subtree at a
 * chosen path. renderBody resolves that path through the current page and hands the resulting
 * configuration to FailedBuildsPanel. When no path is set, it passes null instead. A path that
 * does not resolve yields an error panel in place of the list.
 */
package com.welremex.quickbuild.plugin.basis;

import com.welremex.quickbuild.annotation.ConfigurationPath;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.extensionpoint.support.GadgetErrorPanel;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.basis.web.FailedBuildsPanel;
import com.welremex.quickbuild.web.page.BasePage;

import org.apache.wicket.Component;

@Editable(name="Failed Builds", order=600, category="Configuration and Build")
public class FailedBuildsGadget extends Gadget {

	private static final long serialVersionUID = 1L;

	private String treeRoot;
	
	@Editable(order=100, description="Specify configuration path of the tree root to monitor " +
			"failed builds under.Leave empty to monitor failed builds of all accessible " +
			"configurations in the system.")
	@ConfigurationPath
	public String getTreeRoot() {
		return treeRoot;
	}

	public void setTreeRoot(String treeRoot) {
		this.treeRoot = treeRoot;
	}
	
	public String getCssClass() {
		return "window";
	}
	
	public Component renderBody(String componentId) {
		if (getTreeRoot() != null) {
			// Looked up on each render, so a path that no longer resolves shows the error panel
			// instead of failing.
			Configuration parent = BasePage.get().getConfiguration(treeRoot);
			if (parent != null) 
				return new FailedBuildsPanel(componentId, parent);
			else
				return new GadgetErrorPanel(componentId, "Can not find configuration '" + getTreeRoot() + "'.");
		} else {
			// No tree root is set, so the panel receives null rather than a configuration.
			return new FailedBuildsPanel(componentId, null);
		}
	}
	
}
