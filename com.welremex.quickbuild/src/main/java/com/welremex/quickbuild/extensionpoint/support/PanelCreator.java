/*
 * Callback that builds a Wicket panel for a given id on demand.
 */
package com.welremex.quickbuild.extensionpoint.support;

import org.apache.wicket.markup.html.panel.Panel;

public interface PanelCreator {
	
	Panel newPanel(String panelId);
	
}
