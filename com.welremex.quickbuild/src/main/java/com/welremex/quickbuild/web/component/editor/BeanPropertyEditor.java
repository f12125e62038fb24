package com.welremex.quickbuild.web.component.editor;

import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.ClassUtils;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.web.component.editor.EditContext.EditableProperty;

import java.lang.reflect.Constructor;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

/**
 * Edits an optional property holding a nested bean. A check box decides whether the bean is
 * defined; when it is, its properties are edited by a nested BeanEditor.
 */
@SuppressWarnings("serial")
public class BeanPropertyEditor extends Panel {

	private final Class<?> beanClass;
	
	private final EditableProperty property;
	
	public BeanPropertyEditor(String id, String title, Class<?> beanClass, final EditableProperty property) {
		super(id);
		this.beanClass = beanClass;
		this.property = property;
		setOutputMarkupId(true);
		
		add(new AjaxCheckBox("defined", new IModel<Boolean>() {

			@Override
			public Boolean getObject() {
				return property.getValue() != null;
			}

			@Override
			public void setObject(Boolean defined) {
				if (defined == null || !defined) 
					property.setValue(null);
				else if (property.getValue() == null)
					property.setValue(new EditContext(newBean()));
			}

			@Override
			public void detach() {
			}
			
		}) {

			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				BeanPropertyEditor.this.replace(newBeanEditor());
				target.add(BeanPropertyEditor.this);
			}
			
		});
		add(new Label("title", title != null ? title : "Enable"));
		add(newBeanEditor());
	}

	private Component newBeanEditor() {
		if (property.getValue() != null)
			return new BeanEditor("beanEditor", (EditContext) property.getValue());
		else
			return new WebMarkupContainer("beanEditor").setVisible(false);
	}
	
	/**
	 * A bean class with a constructor taking the parent bean gets null for it, as the parent is
	 * only built when the edit context is validated.
	 */
	private Object newBean() {
		Class<?> propertyClass = BeanUtils.getGetter(beanClass, property.getName()).getReturnType();
		try {
			Constructor<?> constructor = ClassUtils.getConstructor(propertyClass, beanClass);
			if (constructor != null)
				return constructor.newInstance(new Object[]{null});
			else
				return propertyClass.newInstance();
		} catch (Exception e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
	}
	
}
