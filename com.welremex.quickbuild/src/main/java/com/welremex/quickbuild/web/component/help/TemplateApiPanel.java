/*
 * Holds a ContextHelpPanel built for the given class, which also receives this panel as its third
 * argument.
 */
package com.welremex.quickbuild.web.component.help;

import org.apache.wicket.markup.html.panel.Panel;

/**
 * Template api help in popup panel.
 * 
 *
 */
@SuppressWarnings("serial")
public class TemplateApiPanel extends Panel {

	public TemplateApiPanel(String id, Class<?> currentClass) {
		super(id);
		setOutputMarkupId(true);
		add(new ContextHelpPanel("contextHelp", currentClass, this));
	}
}
