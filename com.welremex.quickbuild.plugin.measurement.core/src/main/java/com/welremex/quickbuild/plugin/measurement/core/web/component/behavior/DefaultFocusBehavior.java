/*
 * Focuses the bound component after page load by making it render an id and adding onload script
 * that finds the element by that id.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.component.behavior;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.IHeaderResponse;

/**
 * Puts the keyboard focus on the component once the page is loaded.
 */
public class DefaultFocusBehavior extends Behavior {

	private static final long serialVersionUID = 1L;

	@Override
	public void bind(Component component) {
		super.bind(component);
		// Without this the tag renders no id attribute, so getElementById in the script finds
		// nothing.
		component.setOutputMarkupId(true);
	}

	@Override
	public void renderHead(Component component, IHeaderResponse response) {
		super.renderHead(component, response);
		response.renderOnLoadJavaScript("document.getElementById('" + component.getMarkupId() + "').focus();");
	}

}
