/*
 * Lays out every property of a ViewContext as a label and viewer pair. For each ViewableProperty
 * it resolves the getter on the context's bean class, derives the label from that getter, and
 * hands the value to a PropertyViewer. A context with no properties puts an empty container in the
 * "content" slot instead of the properties fragment.
 */
package com.welremex.quickbuild.web.component.viewer;

import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.web.component.editor.EditorHelper;
import com.welremex.quickbuild.web.component.viewer.ViewContext.ViewableProperty;

import java.lang.reflect.Method;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;

@SuppressWarnings({ "unchecked", "serial" })
public class BeanViewer extends Panel {

	public BeanViewer(String id, final ViewContext viewContext) {
		super(id);

		if (viewContext.getProperties().isEmpty()) {
			add(new WebMarkupContainer("content"));
		} else {
			Fragment fragment = new Fragment("content", "propertiesFrag", this);
			add(fragment);
			ListView<ViewableProperty> propertiesView = new ListView<ViewableProperty>("properties", viewContext.getProperties()) {
	
				@Override
				protected void populateItem(final ListItem<ViewableProperty> item) {
					ViewableProperty property = item.getModelObject();
					// The label comes from EditorHelper working on the getter rather than from the
					// raw property name, so the getter must exist on the context's bean class.
					Method getter = BeanUtils.getGetter(viewContext.getBeanClass(), property.getName());
					
					item.add(new Label("name", EditorHelper.getName(getter)));
					PropertyViewer editor = new PropertyViewer("editor", viewContext.getBeanClass(), property);
					item.add(editor);
				}
	
			};
			fragment.add(propertiesView);
		}
	}
		
}
