/*
 * Builds the editing row for one bean property: an optional title, an editor chosen from the
 * getter's type converter or return type, an error label and a description. Paths are formed by
 * walking up through enclosing property editors and list element items. On an input change,
 * onPropertyChanged finds the outermost enclosing bean editor and re-renders each other type
 * editor whose recorded paths prefix this editor's path.
 */
package com.welremex.quickbuild.web.component.editor;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.FileInput;
import com.welremex.quickbuild.typeconverter.TypeConverter;
import com.welremex.quickbuild.typeconverter.TypeConverterRegistry;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.web.component.editor.EditContext.EditableProperty;
import com.welremex.quickbuild.web.component.editor.ListPropertyEditor.ElementItem;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.util.visit.IVisit;
import org.apache.wicket.util.visit.IVisitor;
import org.hibernate.validator.constraints.NotEmpty;

@SuppressWarnings({"rawtypes", "serial", "unchecked"})
public class PropertyEditor extends Panel {

	private Class<?> beanClass;
	
	private EditableProperty property;
	
	public PropertyEditor(String id, Class<?> beanClass, EditableProperty property) {
		this(id, null, beanClass, property);
	}
	
	public PropertyEditor(String id, String title, Class<?> beanClass, EditableProperty property) {
		super(id);

		this.beanClass = beanClass;
		this.property = property;
		
		Method getter = BeanUtils.getGetter(beanClass, property.getName());
		TypeConverter typeConverter = Quickbuild.getInstance(TypeConverterRegistry.class).getTypeConverter(getter);
		// A non-null converter supplies the editor itself; otherwise the getter's return type and
		// annotations pick a structural editor, and the title placeholder stays hidden.
		if (typeConverter != null) {
			add(new Label("title", title));
			get("title").setVisible(title!=null);
			
			add(typeConverter.createEditor("editor", beanClass, property));
		} else {
			add(new WebMarkupContainer("title"));
			get("title").setVisible(false);
			
			// Checks run in order: a collection gets a list editor, an abstract class or interface
			// a polymorphic editor, a NotNull or NotEmpty getter a nested bean editor over the
			// property value, which must then be an EditContext, and anything else a bean property
			// editor.
			if (Collection.class.isAssignableFrom(getter.getReturnType()))
				add(new ListPropertyEditor("editor", title, beanClass, property));
			else if ((getter.getReturnType().getModifiers() & (Modifier.ABSTRACT|Modifier.INTERFACE)) != 0)
				add(new PolymorphicPropertyEditor("editor", title, beanClass, property));
			else if (getter.getAnnotation(NotNull.class) != null || getter.getAnnotation(NotEmpty.class) != null)
				add(new BeanEditor("editor", (EditContext) property.getValue()));
			else 
				add(new BeanPropertyEditor("editor", title, beanClass, property));
		}

		// Newlines in the error become br tags, and escaping is switched off below so they render
		// as line breaks.
		Label errorLabel = new Label("error", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				return StringUtils.replace(property.getError(), "\n", "<br>");
			}
			
		}) {

			@Override
			protected void onConfigure() {
				super.onConfigure();

				if (property.getError() != null) 
					setVisible(true);
				else {
					// With no property error, an upload size failure reported on the form is moved
					// onto a FileInput property so it shows beside the field; markRendered flags
					// the form message as already shown.
					Form<?> form = (Form<?>) findParent(Form.class);
					Method getter = BeanUtils.getGetter(beanClass, property.getName());
					if (form.getFeedbackMessage() != null 
							&& getter.getAnnotation(FileInput.class) != null
							&& form.getFeedbackMessage().getMessage().toString().contains("Upload must be less than")) {
						property.setError(form.getFeedbackMessage().getMessage().toString());
						form.getFeedbackMessage().markRendered();
						this.setVisible(true);
					} else {
						this.setVisible(false);
					}
				}
			}
			
		};
		errorLabel.setEscapeModelStrings(false);
		add(errorLabel);
		
		String description = EditorHelper.getDescription(getter);

		if (description != null) {
			Label label = new Label("description", description) {

				@Override
				protected void onConfigure() {
					super.onConfigure();
					
					// Descriptions are hidden for properties edited as list elements.
					setVisible(findParent(ListPropertyEditor.class) == null);
				}
				
			};
			label.setEscapeModelStrings(false);
			add(label);
		} else {
			add(new WebMarkupContainer("description").setVisible(false));
		}
	}
	
	public Class<?> getBeanClass() {
		return beanClass;
	}
	
	public EditableProperty getProperty() {
		return property;
	}

	// An enclosing PropertyEditor supplies its own full path recursively and ends the walk, while
	// element items met first prepend their index; property name in element 2 under /steps gives
	// 2:name, then /steps/2:name, and a top-level name gives /name.
	public String getPropertyPath() {
		final String[] path = new String[] {property.getName()};
		visitParents(Component.class, new IVisitor<Component, Component>() {

			@Override
			public void component(Component component, IVisit<Component> visit) {
				if (component instanceof PropertyEditor) {
					path[0] = ((PropertyEditor)component).getPropertyPath() + "/" + path[0];
					visit.stop();
				} else if (component instanceof ElementItem) {
					path[0] = ((ElementItem)component).getIndex() + ":" + path[0]; 
				}
			}
			
		});
		
		if (!path[0].startsWith("/"))
			path[0] = "/" + path[0];
		return path[0];
	}
	
	// This editor is pushed onto Context for the whole search and popped in the finally block even
	// if a visit throws.
	public void onPropertyChanged(final AjaxRequestTarget target) {
		Context.pushComponent(this);
		try {
			final BeanEditor[] beanEditor = new BeanEditor[1];
			// The visit never stops, so the last BeanEditor seen while climbing, the outermost, is
			// kept.
			visitParents(BeanEditor.class, new IVisitor<Component, Void>() {

				@Override
				public void component(Component object, IVisit<Void> visit) {
					beanEditor[0] = (BeanEditor) object;
				}
				
			});
	
			if (beanEditor[0] != null) {
				beanEditor[0].visitChildren(Component.class, new IVisitor<Component, Void>() {
	
					@Override
					public void component(Component object, IVisit<Void> visit) {
						// This editor's own subtree is skipped; another TypeEditor is re-rendered
						// when one of its used paths prefixes this path, e.g. used path /steps
						// matches /steps/2:name.
						if (object != PropertyEditor.this) {
							if (object instanceof TypeEditor) {
								TypeEditor typeEditor = (TypeEditor) object;
								boolean used = false;
								for (String each: typeEditor.getUsedPropertyPaths()) {
									if (getPropertyPath().startsWith(each)) {
										used = true;
										break;
									}
								}
								if (used)
									target.add(typeEditor);
							} 
						} else {
							visit.dontGoDeeper();
						}
					}
					
				});
			}
		} finally {
			Context.popComponent();
		}
	}
	
}
