/*
 * Binds a check box to the object value model provided by TypeEditor, so toggling it writes the
 * boolean straight to the property. Each toggle is also reported through PropertyChangeBehavior on
 * the onchange event.
 */
package com.welremex.quickbuild.web.component.editor;

import com.welremex.quickbuild.web.component.editor.EditContext.EditableProperty;

import org.apache.wicket.markup.html.form.CheckBox;

/**
 * Edits a primitive boolean property with a check box.
 */
@SuppressWarnings({"serial", "unchecked"})
public class BooleanEditor extends TypeEditor {

	public BooleanEditor(String id, Class<?> beanClass, EditableProperty property) {
		super(id, beanClass, property);
		
		CheckBox input = new CheckBox("input", getObjectValueModel());
		input.add(new PropertyChangeBehavior("onchange"));
		add(input);
	}
	
}
