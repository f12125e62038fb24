/*
 * Renders a trigger that opens a popup of template help for the given class; PopupBehavior calls
 * getPopup with the popup's id, and the TemplateHelpPanel built there gets the extra help CSS
 * class.
 */
package com.welremex.quickbuild.web.component.help;

import com.welremex.quickbuild.web.behavior.PopupBehavior;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;

@SuppressWarnings("serial")
public class TemplateIndicator extends Panel {

	public TemplateIndicator(final String id, Class<?> currentClass) {
		super(id);
		// The panel's own tag is left out of the output.
		setRenderBodyOnly(true);
		
		add(new WebMarkupContainer("trigger").add(new PopupBehavior() {
			
			@Override
			protected Component getPopup(String id) {
				final WebMarkupContainer menu = new TemplateHelpPanel(id, currentClass);
				menu.add(new AttributeAppender("class", Model.of("help"), " "));
				return menu;
			}
			
		}));
	}

}
