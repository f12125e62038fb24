/*
 * Shows the description for the getter Method held in the panel's model, rendered as raw HTML.
 */
package com.welremex.quickbuild.web.component.help;

import com.welremex.quickbuild.web.component.editor.EditorHelper;

import java.lang.reflect.Method;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

@SuppressWarnings("serial")
public class PropertyHelpPanel extends Panel {

	public PropertyHelpPanel(String id, IModel<Method> model) {
		super(id, model);
		
		// The description is read once, when the panel is built, so later changes to the model do
		// not update the label.
		Label description = new Label("description", EditorHelper.getDescription(getGetter()));
		description.setEscapeModelStrings(false);
		add(description);
	}
	
	private Method getGetter() {
		return (Method) getDefaultModelObject();
	}
	
}
