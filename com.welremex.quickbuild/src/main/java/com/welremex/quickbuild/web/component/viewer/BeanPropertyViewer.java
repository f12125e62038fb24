/*
 * Renders a property holding a nested ViewContext: a non-null value goes to a BeanViewer, while a
 * null value leaves an empty "viewer" placeholder and makes the "notDefined" marker visible.
 */
package com.welremex.quickbuild.web.component.viewer;

import com.welremex.quickbuild.web.component.viewer.ViewContext.ViewableProperty;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.panel.Panel;

@SuppressWarnings("serial")
public class BeanPropertyViewer extends Panel {

	public BeanPropertyViewer(String id, Class<?> beanClass, ViewableProperty property) {
		super(id);
		if (property.getValue() != null) {
			add(new BeanViewer("viewer", (ViewContext) property.getValue()));
		} else {
			add(new WebMarkupContainer("viewer"));
		}
		add(new WebMarkupContainer("notDefined").setVisible(property.getValue() == null));
	}

}
