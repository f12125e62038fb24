/*
 * Places a trigger element whose PopupBehavior supplies a ScriptHelpPanel for the given current
 * class, tagged with the "help" CSS class.
 */
package com.welremex.quickbuild.web.component.help;

import com.welremex.quickbuild.web.behavior.PopupBehavior;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;

@SuppressWarnings("serial")
public class ScriptIndicator extends Panel {

	public ScriptIndicator(String id, final Class<?> currentClass) {
		super(id);
		
        // Only the panel's body is written out, so the trigger sits directly in the surrounding
        // markup.
        setRenderBodyOnly(true);
        
		add(new WebMarkupContainer("trigger").add(new PopupBehavior() {

			@Override
			protected Component getPopup(String componentId) {
				return new ScriptHelpPanel(componentId, currentClass).add(
						new AttributeAppender("class", new Model("help"), " "));
			}
			
		}));
		
	}

}
