package com.welremex.quickbuild.web.component.editor;

import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.web.component.editor.EditContext.EditableProperty;

import java.lang.reflect.Method;

import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;

/**
 * Edits the properties of an edit context, one row per property with its display name and a
 * PropertyEditor. Errors found by EditContext.validate are shown beside the properties, and an
 * error of the bean as a whole above them. Must be placed inside a form.
 */
@SuppressWarnings("serial")
public class BeanEditor extends Panel {

	private final EditContext editContext;
	
	public BeanEditor(String id, final EditContext editContext) {
		super(id);
		this.editContext = editContext;
		
		add(new Label("error", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				return editContext.getError();
			}
			
		}) {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(editContext.getError() != null);
			}
			
		});
		
		ListView<EditableProperty> propertiesView = new ListView<EditableProperty>("properties", editContext.getProperties()) {

			@Override
			protected void populateItem(ListItem<EditableProperty> item) {
				EditableProperty property = item.getModelObject();
				Method getter = BeanUtils.getGetter(editContext.getBeanClass(), property.getName());
				item.add(AttributeAppender.append("class", "property-" + property.getName().toLowerCase()));
				item.add(new Label("name", EditorHelper.getName(getter)));
				item.add(new PropertyEditor("editor", editContext.getBeanClass(), property));
			}
			
		};
		// Rows must survive a failed submit, or the values entered would be lost.
		propertiesView.setReuseItems(true);
		add(propertiesView);
	}

	public EditContext getEditContext() {
		return editContext;
	}
	
}
