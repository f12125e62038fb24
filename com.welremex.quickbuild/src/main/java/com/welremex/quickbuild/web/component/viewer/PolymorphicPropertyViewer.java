/*
 * Renders a property declared with an abstract or interface type. A non-null value has the
 * concrete class of its nested ViewContext shown as a label and its properties shown by a
 * BeanViewer. A null value fills both slots with empty containers and shows "notDefined".
 */
package com.welremex.quickbuild.web.component.viewer;

import com.welremex.quickbuild.web.component.editor.EditorHelper;
import com.welremex.quickbuild.web.component.viewer.ViewContext.ViewableProperty;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;

@SuppressWarnings("serial")
public class PolymorphicPropertyViewer extends Panel {

	public PolymorphicPropertyViewer(String id, Class<?> beanClass, ViewableProperty property) {
		super(id);

		if (property.getValue() != null) {
			ViewContext context = (ViewContext) property.getValue();
			add(new Label("type", EditorHelper.getName(context.getBeanClass())));
			add(new BeanViewer("editor", context));
		} else {
			add(new WebMarkupContainer("type"));
			add(new WebMarkupContainer("editor"));
		}
		
		add(new WebMarkupContainer("notDefined").setVisible(property.getValue() == null));
	}
	
}
