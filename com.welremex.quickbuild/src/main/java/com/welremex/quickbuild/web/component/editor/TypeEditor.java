/*
 * Base panel for single-property editors: it keeps the bean class and property, resolves the
 * getter and type converter lazily, and offers string and converted-object models over the
 * property value. trackPropertyUsage records which property paths a callback reads, and
 * PropertyEditor.onPropertyChanged compares those paths to choose editors to re-render;
 * PropertyChangeBehavior starts that flow on each input change.
 */
package com.welremex.quickbuild.web.component.editor;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.typeconverter.TypeConverter;
import com.welremex.quickbuild.typeconverter.TypeConverterRegistry;
import com.welremex.quickbuild.util.AccessListener;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.web.component.editor.EditContext.EditableProperty;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

@SuppressWarnings({"rawtypes", "serial"})
public class TypeEditor extends Panel {

	private Class<?> beanClass;
	
	private EditableProperty property;
	
	private Set<String> usedPropertyPaths = new HashSet<>();
	
	// Method is not serializable, so getter and converter are transient and rebuilt on first use
	// after the page is deserialized.
	private transient Method getter;
	
	private transient TypeConverter typeConverter; 
	
	public TypeEditor(String id, Class<?> beanClass, EditableProperty property) {
		super(id);
		
		this.beanClass = beanClass;
		this.property = property;
		// A markup id is needed for this editor to be added to an Ajax target and re-rendered.
		setOutputMarkupId(true);
	}

	protected Class<?> getBeanClass() {
		return beanClass;
	}

	public EditableProperty getProperty() {
		return property;
	}
	
	protected Method getGetter() {
		if (getter == null)
			getter = BeanUtils.getGetter(beanClass, property.getName());
		return getter;
	}

	protected TypeConverter getTypeConverter() {
		if (typeConverter == null)
			typeConverter = TypeConverterRegistry.instance.getTypeConverter(getGetter());
		return typeConverter;
	}
	
	protected IModel<String> getStringValueModel() {
		return new IModel<String>() {

			@Override
			public String getObject() {
				return (String) property.getValue();
			}

			@Override
			public void setObject(String object) {
				property.setValue(object);
			}

			@Override
			public void detach() {
			}
			
		};
	}
	
	protected IModel getObjectValueModel() {
		return new IModel() {

			@Override
			public Object getObject() {
				// Converts the stored string to the getter's return type on each read and back to
				// a string on each write; this model stores only the string form.
				return getTypeConverter().toObject(getGetter().getReturnType(), getStringValueModel().getObject());
			}

			@Override
			public void setObject(Object object) {
				getStringValueModel().setObject(getTypeConverter().toString(object));
			}

			@Override
			public void detach() {
			}
			
		};
	}
	
	protected boolean isRequired() {
		return EditorHelper.isPropertyRequired(beanClass, property.getName());
	}
	
	<T> T trackPropertyUsage(PropertyUsageCallback<T> callback) {
		AccessListener<String> accessListener = new AccessListener<String>() {

			@Override
			public void onAccess(String propertyPath) {
				usedPropertyPaths.add(propertyPath);
			}
			
		};
		
		// The listener is registered before the push and removed after the pop, and the set is
		// cleared first, so it holds only paths read during this callback.
		EditableProperty.registerAccessListener(accessListener);
		Context.pushComponent(this);
		try {
			usedPropertyPaths.clear();
			return callback.execute();
		} finally {
			Context.popComponent();
			EditableProperty.unregisterAccessListener(accessListener);
		}
	}
	
	public Set<String> getUsedPropertyPaths() {
		return usedPropertyPaths;
	}
	
	class PropertyChangeBehavior extends AjaxFormComponentUpdatingBehavior {

		public PropertyChangeBehavior(String event) {
			super(event);
		}
		
		@Override
		protected void onUpdate(AjaxRequestTarget target) {
			PropertyEditor propertyEditor= findParent(PropertyEditor.class);
			if (propertyEditor != null)
				propertyEditor.onPropertyChanged(target);
		}
		
	}
}
