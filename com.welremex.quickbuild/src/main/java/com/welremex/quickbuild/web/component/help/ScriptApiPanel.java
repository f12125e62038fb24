/*
 * Root of the script API help browser; it passes itself to ContextHelpPanel as the home container
 * that help panels replace and later restore.
 */
package com.welremex.quickbuild.web.component.help;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.panel.Panel;

@SuppressWarnings("serial")
public class ScriptApiPanel extends Panel {

	public ScriptApiPanel(String id, Class<?> currentClass, boolean showNewPageIcon) {
		super(id);
		
		// Lets this panel be re-rendered through Ajax when a "home" link swaps it back in.
		setOutputMarkupId(true);
		
		add(new ContextHelpPanel("contextHelp", currentClass, this));
		
		add(new WebMarkupContainer("newPage").setVisible(showNewPageIcon));
	}

}
