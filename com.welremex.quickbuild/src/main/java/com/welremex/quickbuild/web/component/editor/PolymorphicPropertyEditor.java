/*
 * Stores an EditContext wrapping a bean of the chosen implementation as the property value. The
 * drop-down reads the current class from that context and replaces the context when another class
 * is picked. Its onchange Ajax call then rebuilds the nested editor and repaints the whole panel.
 * The panel needs its markup id for that repaint. The list of implementations is loaded again on
 * each request and dropped afterwards.
 */
package com.welremex.quickbuild.web.component.editor;

import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.ClassUtils;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.web.behavior.menu.TypeMenuBehavior;
import com.welremex.quickbuild.web.component.editor.EditContext.EditableProperty;

import java.lang.reflect.Constructor;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

/**
 * Edits a property of abstract or interface type. The implementation is picked from a list, and
 * the properties of the picked implementation are edited by a nested BeanEditor. Picking another
 * implementation starts over with a new bean of it.
 */
@SuppressWarnings("serial")
public class PolymorphicPropertyEditor extends Panel {

	private final Class<?> beanClass;
	
	private final EditableProperty property;
	
	public PolymorphicPropertyEditor(String id, String title, Class<?> beanClass, final EditableProperty property) {
		super(id);
		this.beanClass = beanClass;
		this.property = property;
		setOutputMarkupId(true);
		
		add(new Label("title", title).setVisible(title != null));
		
		// The implementations offered are those TypeMenuBehavior finds for the getter's declared
		// return type.
		final Class<?> propertyClass = BeanUtils.getGetter(beanClass, property.getName()).getReturnType();
		// The list is loaded at most once per request and is discarded at detach, so it is not
		// stored with the page.
		IModel<List<Class<?>>> implementationsModel = new LoadableDetachableModel<List<Class<?>>>() {

			@Override
			protected List<Class<?>> load() {
				return TypeMenuBehavior.getImplementations(propertyClass);
			}
			
		};
		DropDownChoice<Class<?>> typeChoice = new DropDownChoice<Class<?>>("type", new IModel<Class<?>>() {

			@Override
			public Class<?> getObject() {
				// The property value is expected to be an EditContext whenever it is not null.
				if (property.getValue() != null)
					return ((EditContext) property.getValue()).getBeanClass();
				else
					return null;
			}

			@Override
			public void setObject(Class<?> type) {
				// Picking the class already in use keeps the current context and its entered
				// values. For example, with A selected, picking B gives a fresh B bean, and
				// picking A again after that gives a fresh A bean, so the earlier A values are
				// gone.
				if (type == null) 
					property.setValue(null);
				else if (type != getObject())
					property.setValue(new EditContext(newBean(type)));
			}

			@Override
			public void detach() {
			}
			
		}, implementationsModel, new IChoiceRenderer<Class<?>>() {

			@Override
			public Object getDisplayValue(Class<?> type) {
				return EditorHelper.getName(type);
			}

			@Override
			public String getIdValue(Class<?> type, int index) {
				// The option value is the fully qualified class name, which the drop-down uses to
				// map the submitted value back to a class in the list.
				return type.getName();
			}
			
		});
		// An empty choice is offered only when the property is not required, and choosing it sets
		// the property to null.
		typeChoice.setNullValid(!EditorHelper.isPropertyRequired(beanClass, property.getName()));
		typeChoice.add(new AjaxFormComponentUpdatingBehavior("onchange") {

			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				// The replacement keeps the id "beanEditor", which is what lets replace find the
				// old child.
				PolymorphicPropertyEditor.this.replace(newBeanEditor());
				target.add(PolymorphicPropertyEditor.this);
			}
			
		});
		add(typeChoice);
		add(newBeanEditor());
	}

	private Component newBeanEditor() {
		// With no value, a hidden placeholder still holds the "beanEditor" slot, so a later
		// replace has something to swap out.
		if (property.getValue() != null)
			return new BeanEditor("beanEditor", (EditContext) property.getValue());
		else
			return new WebMarkupContainer("beanEditor").setVisible(false);
	}
	
	/**
	 * A type with a constructor taking the parent bean gets null for it, as the parent is only
	 * built when the edit context is validated.
	 */
	private Object newBean(Class<?> type) {
		try {
			Constructor<?> constructor = ClassUtils.getConstructor(type, beanClass);
			// Wrapping null in an array passes it as the single constructor argument rather than
			// as the argument array itself.
			if (constructor != null)
				return constructor.newInstance(new Object[]{null});
			else
				return type.newInstance();
		} catch (Exception e) {
			// Reflection failures are rethrown unchecked, such as a type with no usable
			// constructor or an exception thrown inside the constructor.
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
	}
	
}
