/*
 * Builds a serializable snapshot of a bean for read-only display. It reads selected getters and
 * wraps each value in a ViewableProperty. A value becomes a converted string, a list of nested
 * ViewContexts for a collection, or a single nested ViewContext for any other non-system type.
 * Inheritable values are looked up through the Configuration parent chain, and the viewer panels
 * read only this snapshot.
 */
package com.welremex.quickbuild.web.component.viewer;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Inheritable;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.typeconverter.TypeConverter;
import com.welremex.quickbuild.typeconverter.TypeConverterRegistry;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.ClassUtils;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.web.component.editor.EditorHelper;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings({ "rawtypes", "serial" })
public class ViewContext implements Serializable {

	private Class beanClass;
	
	private List<ViewableProperty> properties = new ArrayList<>();
	
	public ViewContext(Object bean) {
		// Excluding nothing includes every viewable getter.
		this(bean, new String[0], true); 
	}
	
	public ViewContext(Object bean, String[] propertyNames) {
		// Names passed here are used as given and in their order, without filtering against
		// Editable getters.
		this(bean, propertyNames, false);
	}
	
	public ViewContext(Object bean, String[] propertyNames, boolean exclude) {
		if(bean == null) {
			System.err.println("#######");
		}
		beanClass = ClassUtils.unproxy(bean.getClass());
		
		List<String> includePropertyNames = new ArrayList<>();

		if(exclude) {
			List<String> excludePropertyNames = Arrays.asList(propertyNames);
			// Exclusion keeps the sorted order from getViewables: with viewables a, b, c and
			// exclusions {b}, the result is a, c.
			for(Method viewable: getViewables(beanClass)) {
				if(!excludePropertyNames.contains(BeanUtils.getPropertyName(viewable))) {
					includePropertyNames.add(BeanUtils.getPropertyName(viewable));
				}
			}
		} else {
			includePropertyNames = Arrays.asList(propertyNames);
		}

		init(bean, includePropertyNames);
	}
	
	// Drops getters lacking Editable by removing them through the iterator of the list getGetters
	// returned, then sorts what remains with EditorHelper.
	public static List<Method> getViewables(Class<?> beanClass) {
		List<Method> viewables = BeanUtils.getGetters(beanClass);
		for (Iterator<Method> it = viewables.iterator(); it.hasNext();) {
			Method viewable = it.next();
			if (viewable.getAnnotation(Editable.class) == null)
				it.remove();
		}
		EditorHelper.sortAnnotatedElements(viewables);
		return viewables;
	}
	
	@SuppressWarnings("unchecked")
	private void init(Object bean, List<String> propertyNames) {
		TypeConverterRegistry typeConverterRegistry = Quickbuild.getInstance(TypeConverterRegistry.class);
		
		try {
			for (String propertyName: propertyNames) {
				Method getter = BeanUtils.getGetter(beanClass, propertyName);
				Object propertyValue = null;
				
				Inheritable inheritable = getter.getAnnotation(Inheritable.class);
				// The bean is cast to Configuration here, and the loop stops at the first non-null
				// value, leaving null if no ancestor has one.
				if (inheritable != null) {
					// walk up the configuration hierarchy until a value is found
					Configuration specific = (Configuration) bean;
					do {
						try {
							propertyValue = getter.invoke(specific);
						} catch (Exception e) {
							throw ExceptionUtils.wrapAsUnchecked(e);
						}
						if (propertyValue != null)
							break;
						specific = specific.getParent();
					} while (specific != null);
				} else {
					try {
						propertyValue = getter.invoke(bean);
					} catch (Exception e) {
						throw ExceptionUtils.wrapAsUnchecked(e);
					}
				}
				
				TypeConverter typeConverter;
				// The converter check runs first, so a type with a registered converter is shown
				// as text even if it is a collection or a bean.
				if ((typeConverter = typeConverterRegistry.getTypeConverter(getter)) != null) {
					ViewableProperty viewableProperty = new ViewableProperty(propertyName);
					String value = typeConverter.toString(propertyValue);
					viewableProperty.setValue(value);
					properties.add(viewableProperty);
				} else if (Collection.class.isAssignableFrom(getter.getReturnType())) {
					List<ViewContext> values = new ArrayList<>();
					Collection<Object> collection = (Collection<Object>) propertyValue;
					// A null collection yields an empty list and null elements are skipped, so
					// ListPropertyViewer only sees non-null rows.
					if (collection != null) {
						for (Object element: collection) {
							if (element != null)
								values.add(new ViewContext(element));
						}
					}
					ViewableProperty viewableProperty = new ViewableProperty(propertyName);
					viewableProperty.setValue(values);
					properties.add(viewableProperty);
				} else if (!ClassUtils.isSystemType(getter.getReturnType())) {
					ViewableProperty viewableProperty = new ViewableProperty(propertyName);
					if(propertyValue != null) {
						// A nested context includes all viewable properties of the value; a null
						// value stays null, which the bean and polymorphic viewers show as not
						// defined.
						viewableProperty.setValue(new ViewContext(propertyValue));
					} else {
						viewableProperty.setValue(null);
					}
					properties.add(viewableProperty);
				} else {
					throw new QuickbuildException(ExceptionUtils.buildMessage("Type is not supported.", 
							"class", beanClass.getName(), "property", propertyName));
				}
			}
		} catch (Exception e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
	}
	
	public List<ViewableProperty> getProperties() {
		return properties;
	}
	
	public Class<?> getBeanClass() {
		return beanClass;
	}
	
	// A missing name raises QuickbuildException rather than returning null.
	public ViewableProperty getProperty(String name) {
		for (ViewableProperty property: properties) {
			if (property.getName().equals(name))
				return property;
		}
		throw new QuickbuildException(ExceptionUtils.buildMessage("Can not find editable property.",
				"class", beanClass.getName(), "property", name));
	}
	
	// Holds a String, a List of ViewContext, a ViewContext or null, depending on which branch of
	// init built it.
	public static class ViewableProperty implements Serializable {
		
		private String name;
		
		private Object value;
		
		public ViewableProperty(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}

	}
}
