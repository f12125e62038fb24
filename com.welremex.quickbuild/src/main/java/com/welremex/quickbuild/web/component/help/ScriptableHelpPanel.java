/*
 * Wraps the script API browser for a given current class, with the new-page icon shown.
 */
package com.welremex.quickbuild.web.component.help;

import org.apache.wicket.markup.html.panel.Panel;

@SuppressWarnings("serial")
public class ScriptableHelpPanel extends Panel {

	public ScriptableHelpPanel(String id, Class<?> currentClass) {
		super(id);
		
		add(new ScriptApiPanel("apiHelp", currentClass, true));
	}

}
