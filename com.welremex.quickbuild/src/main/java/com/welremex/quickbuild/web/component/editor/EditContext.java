/*
 * Turns a bean's properties into a tree of editable values, then validates them and writes them
 * back. The constructors read each property by reflection. A property with a type converter
 * becomes a trimmed string, a collection becomes a list of child contexts, and any other property
 * becomes a nested context or null. validate builds a fresh instance of the bean class, converts
 * and sets each editable value, and runs bean validation per property, recording or throwing
 * errors; it recurses into child contexts with the new bean as their parent. update copies the
 * values into an existing instance without validating, and EditableProperty.get finds a property
 * by path through the Wicket component tree around Context.getComponent().
 */
package com.welremex.quickbuild.web.component.editor;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Inheritable;
import com.welremex.quickbuild.annotation.ReadOnly;
import com.welremex.quickbuild.typeconverter.ConversionException;
import com.welremex.quickbuild.typeconverter.TypeConverter;
import com.welremex.quickbuild.typeconverter.TypeConverterRegistry;
import com.welremex.quickbuild.util.AccessListener;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.ClassUtils;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.validation.EditErrorContext;
import com.welremex.quickbuild.validation.Validatable;
import com.welremex.quickbuild.validation.ValidationException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.WordUtils;
import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.util.visit.IVisit;
import org.apache.wicket.util.visit.IVisitor;

/**
 * Holds the editable properties of one bean class; the error field is a bean-level message kept
 * apart from the per-property errors.
 */
@SuppressWarnings({"rawtypes", "serial", "unchecked" })
public class EditContext implements Serializable {

	// Unproxied class of the edited bean; update demands an instance of exactly this class, and
	// validate returns at once when it is ObjectUtils.Null.class.
	private Class beanClass;
	
	// Bean-level error message; validate resets it to null on each run, and hasError checks it
	// before any property.
	private String error;
	
	// Kept in the order of the names passed to init, which is also the order validate and update
	// process them.
	private List<EditableProperty> properties = new ArrayList<EditableProperty>();
	
	public EditContext(Object bean) {
		this(bean, new String[0], true);
	}

	public EditContext(Object bean, String[] propertyNames) {
		this(bean, propertyNames, false);
	}
	
	// With exclude true, propertyNames are names to leave out of all @Editable properties; with
	// false, they are exactly the names to use. The bean must not be null because its class is
	// read first.
	public EditContext(Object bean, String[] propertyNames, boolean exclude) {
		beanClass = ClassUtils.unproxy(bean.getClass());
		
		List<String> includePropertyNames = new ArrayList<String>();
		if (exclude) {
			List<String> propertyNamesToExclude = Arrays.asList(propertyNames);
			
			List<Method> getters = BeanUtils.getGetters(beanClass);
			// Sorting the getters here fixes the order of the resulting properties.
			EditorHelper.sortAnnotatedElements(getters);
			for (Method getter: getters) {
				if (getter.getAnnotation(Editable.class) != null
						&& !propertyNamesToExclude.contains(BeanUtils.getPropertyName(getter))) {
					// Getters without a setter are skipped because validate and update write every
					// non-read-only property through its setter.
					if (BeanUtils.hasSetter(getter))
						includePropertyNames.add(BeanUtils.getPropertyName(getter));
				} 
			}
		} else {
			// Names are used as given, without checking @Editable or whether a setter exists.
			includePropertyNames = Arrays.asList(propertyNames);
		}
		
		init(bean, includePropertyNames);
	}
	
	// The getter decides the kind of each property, and a type converter wins over the collection
	// check, so a collection type that has a converter is kept as a string.
	private void init(Object bean, List<String> propertyNames) {
		TypeConverterRegistry typeConverterRegistry = Quickbuild.getInstance(TypeConverterRegistry.class);
		TypeConverter typeConverter;
		try {
			for (String propertyName: propertyNames) {
				Method getter = BeanUtils.getGetter(beanClass, propertyName);
				if ((typeConverter = typeConverterRegistry.getTypeConverter(getter)) != null) {
					EditableProperty editableProperty = new EditableProperty(propertyName);
					// The converter may return null, which is stored as is; otherwise the text is
					// trimmed, so " abc " is stored as "abc".
					String value = typeConverter.toString(getter.invoke(bean));
					if (value != null)
						value = value.trim();
					editableProperty.setValue(value);
					// Read-only properties are skipped by validate but still written by update.
					if (getter.getAnnotation(ReadOnly.class) != null)
						editableProperty.setReadOnly(true);
					properties.add(editableProperty);
				} else if (Collection.class.isAssignableFrom(getter.getReturnType())) {
					// A null collection gives an empty list, so validate and update can iterate
					// property values without a null check.
					List list = new ArrayList();
					Collection propertyValue = (Collection) getter.invoke(bean);
					if (propertyValue != null) {
						// Each element gets a context built with the single-argument constructor,
						// which takes all its @Editable properties that have setters.
						for (Object element: propertyValue)
							list.add(new EditContext(element));
					} 
					EditableProperty editableProperty = new EditableProperty(propertyName);
					editableProperty.setValue(list);
					properties.add(editableProperty);
				} else {
					// A system type with no converter cannot be edited as a nested bean, so it is
					// rejected here.
					if (ClassUtils.isSystemType(getter.getReturnType())) {
						throw new QuickbuildException(ExceptionUtils.buildMessage(
								"Type is not supported.", 
								"class", beanClass.getName(), 
								"property", propertyName));
					}

					EditableProperty editableProperty = new EditableProperty(propertyName);
					// A null nested value is stored as null, not as an empty context; validate and
					// update both branch on this.
					Object beanPropertyValue = getter.invoke(bean);
					if (beanPropertyValue != null) 
						editableProperty.setValue(new EditContext(beanPropertyValue));
					else
						editableProperty.setValue(null);
					properties.add(editableProperty);
				}
			}

		} catch (Exception e) {
			// Reflection's checked exceptions and the errors above all leave as unchecked
			// exceptions.
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	/**
	 * Validate the edited values of this edit context and its sub edit contexts. 
	 * If the bean being edited implements {@link Validatable}, it will also be 
	 * asked to validate itself. 
	 * 
	 * @param throwValidationError
	 * 			whether or not to throw validation error if any
	 */
	public void validate(boolean throwValidationError) {
		// A top-level context has no parent bean, so its instance comes from the no-argument
		// constructor.
		validate(null, throwValidationError);
	}
	
	// The cast to String holds only for converter-backed properties, which are the only ones
	// passed here.
	private boolean interpolative(EditableProperty property) {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		return scriptEngine.interpolative((String)property.getValue());
	}
	
	/*
	 * Main validation logic is implemented here. Sub edit contexts are validated 
	 * recursively with the bean built here passed as their parent bean.
	 * 
	 * @param parentBean
	 * 			if not null, the bean is created with a constructor taking the parent 
	 * 			bean as parameter when such a constructor exists
	 * @param throwValidationError
	 * 			whether or not to throw validation error if any.
	 */
	private void validate(Object parentBean, boolean throwValidationError) {
		// Returns at once when the bean class is ObjectUtils.Null.class, so no instance is created
		// and no errors are reset.
		if (beanClass == ObjectUtils.Null.class)
			return;
		
		try {
			Object bean;
			
			if (parentBean != null) {
				// A child bean gets a constructor taking its parent's class when one exists, so
				// the child is built already linked to the new parent bean.
				Constructor constructor = ClassUtils.getConstructor(beanClass, parentBean.getClass());
				if (constructor != null) 
					bean = constructor.newInstance(parentBean); // using constructor 
				else
					bean = beanClass.newInstance();
			} else {
				bean = beanClass.newInstance();
			}

			// Collects the names of properties that passed every check; Validatable.validate
			// receives this set.
			Set<String> propertyNames = new HashSet<String>();
			error = null;

			for (EditableProperty property: properties) {
				if (property.isReadOnly())
					continue;
				
				// Clears the previous run's message so that only errors from this run remain;
				// read-only properties keep theirs.
				property.setError(null);
				
				Method getter = BeanUtils.getGetter(beanClass, property.getName());
				Method setter = BeanUtils.getSetter(getter);
				TypeConverter typeConverter = Quickbuild.getInstance(TypeConverterRegistry.class).getTypeConverter(getter);
				if (typeConverter != null) {
					try {
						// The converted value is set even for interpolative text; a failed
						// conversion jumps to the ConversionException handler.
						setter.invoke(bean, typeConverter.toObject(getter.getReturnType(), (String)property.getValue()));
						// only non interpolative values are validated here
						if (!interpolative(property)) {
							// bean validation expects the property name with its first letter in lower case, 
							// unless the name starts with two upper case letters
							String propertyName = property.getName();
							// Examples: "Name" becomes "name", "URL" stays "URL" because its
							// second letter is upper case, and a one-letter "X" becomes "x".
							if (propertyName.length() >= 2) {
								if (Character.isUpperCase(propertyName.charAt(0)) && !Character.isUpperCase(propertyName.charAt(1)))
									propertyName = WordUtils.uncapitalize(propertyName);
							} else {
								propertyName = WordUtils.uncapitalize(propertyName);
							}
							// The bean holds only the values set so far, so a constraint on this
							// property sees earlier properties but not later ones.
							Set<ConstraintViolation<Object>> violations = EditorHelper.getValidator().validateProperty(bean, propertyName);
							if (!violations.isEmpty()) {
								if (throwValidationError) {
									// Only the first violation is reported, both when throwing and
									// when recording.
									ConstraintViolation<Object> violation = violations.iterator().next();
									throw new ValidationException(violation.getMessage(), 
											"class", beanClass.getName(), 
											"property", property.getName(), 
											"value", violation.getInvalidValue());
								} else {
									property.setError(violations.iterator().next().getMessage());
								}
							} else {
								Inheritable inheritable = getter.getAnnotation(Inheritable.class);
								// The required check runs only when the editing root is being
								// edited and the value is null, after bean validation passed.
								if (inheritable != null && inheritable.required() && EditorHelper.isEditingRoot()) {
									if (property.getValue() == null) {
										if (throwValidationError) {
											throw new ValidationException("This property is required.", 
													"class", beanClass.getName(), 
													"property", property.getName());
										} else {
											property.setError("This property is required.");
										}
									}
								}
							}
							
							// Interpolative values never reach this point, so they are left out of
							// propertyNames even without an error.
							if (property.getError() == null)
								propertyNames.add(property.getName());
						}
					} catch (ConversionException e) {
						if (throwValidationError) {
							// Rethrows the conversion message with the class and property
							// attached.
							throw new ConversionException(e.getMessage(), 
									"class", beanClass.getName(), 
									"property", property.getName());
						} else {
							property.setError(e.getMessage());
						}
					}
				} else if (Collection.class.isAssignableFrom(getter.getReturnType())) {
					// A fresh bean may already have a collection from its constructor; it is
					// cleared so that only the edited elements remain.
					Collection beanPropertyValue = (Collection) getter.invoke(bean);
					if (beanPropertyValue == null) { // property not initialized
						beanPropertyValue = EditorHelper.instantiateCollection(getter);
						setter.invoke(bean, beanPropertyValue);
					} else {
						beanPropertyValue.clear();
					}
					List<EditContext> editContexts = (List<EditContext>) property.getValue();
					// Children are validated first, with this bean as parent, so their errors are
					// known before elements are built.
					for (EditContext editContext: editContexts)
						editContext.validate(bean, throwValidationError);
					Class elementType = ClassUtils.getCollectionElementType(getter.getGenericReturnType());
					if (elementType == null) {
						throw new QuickbuildException(ExceptionUtils.buildMessage(
								"Element type unknown.", 
								"class", this.beanClass.getName(),
								"property", property.getName()));
					} else if (ClassUtils.isSystemType(elementType)) {
						throw new QuickbuildException(ExceptionUtils.buildMessage(
								"Not supported element type.", 
								"class", this.beanClass.getName(),
								"property", property.getName()));
					}
					// Looks up one constructor for all elements, taking the containing bean's
					// class, and falls back to the no-argument constructor when none exists.
					Constructor<?> constructor = ClassUtils.getConstructor(elementType, bean.getClass());
					for (EditContext editContext: editContexts) {
						Object element;
						if (constructor != null) // using constructor 
							element = constructor.newInstance(bean); 
						else
							element = elementType.newInstance();
						// An element whose context has errors is still added, but it is left as
						// freshly constructed instead of being filled in.
						if (!editContext.hasError())
							editContext.update(element);
						beanPropertyValue.add(element);
					}
					
					// Validates the collection property as a whole after all its elements are
					// added.
					Set<ConstraintViolation<Object>> violations = EditorHelper.getValidator().validateProperty(bean, property.getName());
					if (!violations.isEmpty()) {
						if (throwValidationError) {
							throw new ValidationException(violations.iterator().next().getMessage());
						} else {
							property.setError(violations.iterator().next().getMessage());
						}
					}
					if (property.getError() == null)
						propertyNames.add(property.getName());
				} else {
					if (property.getValue() != null) {
						// Validates the nested context with this bean as parent before the nested
						// value is built.
						EditContext editContext = (EditContext) property.getValue();
						editContext.validate(bean, throwValidationError);
						
						Constructor<?> constructor = ClassUtils.getConstructor(editContext.getBeanClass(), bean.getClass());
						Object beanPropertyValue;
						if (constructor != null) // using constructor 
							beanPropertyValue = constructor.newInstance(bean); 
						else
							beanPropertyValue = editContext.getBeanClass().newInstance();
						// As with collection elements, a nested context with errors leaves the new
						// value unfilled, but it is still set on the bean.
						if (!editContext.hasError())
							editContext.update(beanPropertyValue);
						setter.invoke(bean, beanPropertyValue);
						if (property.getError() == null)
							propertyNames.add(property.getName());
					} else {
						// The Object array makes the reflective call pass one null argument, not a
						// null argument array.
						setter.invoke(bean, new Object[] {null});
						Set<ConstraintViolation<Object>> violations = EditorHelper.getValidator().validateProperty(bean, property.getName());
						if (!violations.isEmpty()) {
							if (throwValidationError) {
								throw new ValidationException(violations.iterator().next().getMessage(), 
										"class", beanClass.getName(),
										"property", property.getName());
							} else {
								property.setError(violations.iterator().next().getMessage());
							}
						} else {
							Inheritable inheritable = getter.getAnnotation(Inheritable.class);
							// Unlike converter-backed values, a null nested value counts as
							// missing whenever the property is required and the root is being
							// edited.
							if (inheritable != null && inheritable.required() && EditorHelper.isEditingRoot()) {
								if (throwValidationError) {
									throw new ValidationException("This property is required.", 
											"class", beanClass.getName(),
											"property", property.getName());
								} else {
									property.setError("This property is required.");
								}
							}
						}
						if (property.getError() == null)
							propertyNames.add(property.getName());
					}
				}
			}
			
			// do additional validation on the bean if the bean is validatable.
			if (bean instanceof Validatable) {
				((Validatable)bean).validate(propertyNames, new EditErrorContext(this));
				// After Validatable has run, the first property error in order is thrown, and then
				// any bean-level error; nested context errors are not checked here.
				if (throwValidationError) {
					for (EditableProperty property: properties) {
						if (property.getError() != null) {
							throw new ValidationException(
									property.getError(), 
									"class", getBeanClass().getName(),
									"property", property.getName());
						}
					}
					if (error != null) {
						throw new ValidationException(error, 
								"class", getBeanClass().getName());
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including the ValidationExceptions thrown above, leaves wrapped as
			// unchecked.
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
	}
	
	// Searches depth-first and returns at the first error: the bean-level error, then each
	// property's own error, its nested context or every context in its list.
	public boolean hasError() {
		if (error != null) 
			return true;
		
		for (EditableProperty property: properties) {
			if (property.getError() != null) 
				return true;
			if (property.getValue() instanceof EditContext) {
				if (((EditContext)property.getValue()).hasError()) 
					return true;
			} else if (property.getValue() instanceof List) {
				for (Object editContext: (List<?>)property.getValue()) {
					if (((EditContext)editContext).hasError()) 
						return true;
				}
			}
		}
		return false;
	}
	
	// Copies values without validation; read-only properties are written too, and every nested
	// bean or element is newly constructed, replacing what the instance held.
	public void update(Object bean) {
		try {
			// The classes are compared after unproxying, so a proxy of the right class is
			// accepted.
			if (ClassUtils.unproxy(bean.getClass()) != beanClass)
				throw new QuickbuildException("Expecting instance of '" + beanClass + "'.");
			
			for (EditableProperty property: properties) {
				Method getter = BeanUtils.getGetter(beanClass, property.getName());
				Method setter = BeanUtils.getSetter(getter);
				TypeConverter typeConverter = Quickbuild.getInstance(TypeConverterRegistry.class).getTypeConverter(getter);
				if (typeConverter != null) {
					// A conversion failure is not caught here and leaves wrapped as unchecked by
					// the outer handler.
					setter.invoke(bean, typeConverter.toObject(getter.getReturnType(), (String)property.getValue()));
				} else if (Collection.class.isAssignableFrom(getter.getReturnType())) {
					Collection beanPropertyValue = (Collection) getter.invoke(bean);
					if (beanPropertyValue == null) { // property not initialized
						beanPropertyValue = EditorHelper.instantiateCollection(getter);
						setter.invoke(bean, beanPropertyValue);
					} else {
						beanPropertyValue.clear();
					}
					List<EditContext> editContexts = (List<EditContext>) property.getValue();
					Class elementType = ClassUtils.getCollectionElementType(getter.getGenericReturnType());
					if (elementType == null) {
						throw new QuickbuildException(ExceptionUtils.buildMessage(
								"Element type unknown.", 
								"class", this.beanClass.getName(),
								"property", property.getName()));
					} else if (ClassUtils.isSystemType(elementType)) {
						throw new QuickbuildException(ExceptionUtils.buildMessage(
								"Not supported element type.", 
								"class", this.beanClass.getName(),
								"property", property.getName()));
					}
					Constructor<?> constructor = ClassUtils.getConstructor(elementType, bean.getClass());
					for (int i=0; i<editContexts.size(); i++) {
						Object element;
						if (constructor != null) // using constructor 
							element = constructor.newInstance(bean); 
						else
							element = elementType.newInstance();
						// Every element is updated regardless of its errors, unlike validate,
						// which skips contexts with errors.
						editContexts.get(i).update(element);
						beanPropertyValue.add(element);
					}
				} else {
					EditContext editContext = (EditContext) property.getValue();
					Object beanPropertyValue;
					if (editContext != null) {
						Constructor<?> constructor = ClassUtils.getConstructor(editContext.getBeanClass(), bean.getClass());
						if (constructor != null) // using constructor 
							beanPropertyValue = constructor.newInstance(bean); 
						else
							beanPropertyValue = editContext.getBeanClass().newInstance();
						editContext.update(beanPropertyValue);
					} else {
						// A null nested context sets the property to null.
						beanPropertyValue = null;
					}
					setter.invoke(bean, beanPropertyValue);
				}
			}
		} catch (Exception e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
	}

	// Returns the live list, so changes to it or its properties change this context.
	public List<EditableProperty> getProperties() {
		return properties;
	}

	public Class<?> getBeanClass() {
		return beanClass;
	}
	
	// Linear search by exact name; an unknown name throws instead of returning null.
	public EditableProperty getProperty(String name) {
		for (EditableProperty property: properties) {
			if (property.getName().equals(name))
				return property;
		}
		throw new QuickbuildException(ExceptionUtils.buildMessage(
				"Can not find editable property.", 
				"class", beanClass.getName(),
				"property", name));
	}
	
	// Value is a String for converter-backed properties, a List of EditContext for collections,
	// and an EditContext or null otherwise; only EditContext can create one.
	public static class EditableProperty implements Serializable {
		
		/**
		 * Static and shared by all instances; every access synchronizes on the list itself.
		 */
		private static List<AccessListener<String>> accessListeners = new ArrayList<AccessListener<String>>();
		
		private String name;
		
		private Object value;
		
		private String error;
		
		private boolean readOnly;
		
		private EditableProperty(String name) {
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

		public String getError() {
			return error;
		}

		public void setError(String error) {
			this.error = error;
		}

		public boolean isReadOnly() {
			return readOnly;
		}

		public void setReadOnly(boolean readOnly) {
			this.readOnly = readOnly;
		}
		
		/**
		 * Get value of specific editable property by property path.
		 * <p>
		 * A path not starting with / is resolved relative to the current property 
		 * editor. List items are addressed by their index followed by ':'.
		 * 
		 * @param propertyPath
		 * 			property path of the editable property to be accessed 
		 * @return
		 * 			string value of the property identified by specified path, or 
		 * 			null if no such property is found
		 */
		public static String getValueAsString(String propertyPath) {
			// The cast assumes the path names a converter-backed property; a path with no match
			// gives null.
			EditableProperty property = get(propertyPath);
			if (property != null)
				return (String) property.getValue();
			else
				return null;
		}

		public static EditableProperty get(String propertyPath) {
			// A current component must be set in Context, or this fails at once.
			Validate.notNull(Context.getComponent());

			// Listeners are notified before the lookup and always get the absolute, normalized
			// path, whether or not a property matches.
			final String normalizedPropertyPath = normalizePropertyPath(propertyPath);
			
			synchronized(accessListeners) {
				for (AccessListener<String> each: accessListeners) {
					each.onAccess(normalizedPropertyPath);
				}
			}

			// A one-element array lets the anonymous visitor store its result; it never stops, so
			// the last match, the outermost PropertyEditor, is kept.
			final PropertyEditor[] propertyEditor = new PropertyEditor[]{null};
			Context.getComponent().visitParents(PropertyEditor.class, new IVisitor<Component, Void>() {

				@Override
				public void component(Component object, IVisit<Void> visit) {
					propertyEditor[0] = (PropertyEditor) object;
				}
				
			});
			Validate.notNull(propertyEditor[0]);
			
			/*
			 * Search from the enclosing bean editor so that properties under other 
			 * property editors can be reached too.
			 */
			MarkupContainer parent = (MarkupContainer) propertyEditor[0].findParent(BeanEditor.class);
			// Without an enclosing BeanEditor, the search starts at the direct parent of that
			// outermost property editor.
			if (parent == null)
				parent = propertyEditor[0].getParent();
			// Returns the property of the first editor whose path equals the normalized path, or
			// null when none matches.
			return parent.visitChildren(PropertyEditor.class, 
					new IVisitor<PropertyEditor, EditableProperty>() {

				@Override
				public void component(PropertyEditor propertyEditor, IVisit<EditableProperty> visit) {
					if (propertyEditor.getPropertyPath().equals(normalizedPropertyPath))
						visit.stop(propertyEditor.getProperty());
				}
				
			});
		}
		
		/**
		 * Makes a relative path absolute, then resolves "." and ".." segments.
		 */
		private static String normalizePropertyPath(String propertyPath) {
			// a path not starting with "/" is relative to the current property editor
			if (!propertyPath.startsWith("/")) {
				final PropertyEditor currentPropertyEditor = Context.getComponent().findParent(PropertyEditor.class);
				Validate.notNull(currentPropertyEditor);
				final String[] path = new String[]{propertyPath};
				// Walking upward, each list element item adds its index and ':' in front, and the
				// first enclosing property editor adds its path and ends the walk; relative "name"
				// under item 1 of an editor at "/tasks" becomes "/tasks/1:name".
				currentPropertyEditor.visitParents(Component.class, new IVisitor<Component, Component>() {

					@Override
					public void component(Component component, IVisit<Component> visitor) {
						if (component instanceof PropertyEditor) {
							path[0] = ((PropertyEditor)component).getPropertyPath() + "/" + path[0];
							visitor.stop(component);
						} else if (component instanceof ListPropertyEditor.ElementItem) {
							path[0] = String.valueOf(((ListPropertyEditor.ElementItem)component).getIndex()) + ":" + path[0];
						}
					}
					
				});
				// Adds a leading slash when no enclosing property editor was found.
				if (!path[0].startsWith("/"))
					path[0] = "/" + path[0];
				
				propertyPath = path[0];
			}
			// resolve relative path like /task1/../task2
			try {
				/*
				 * ':' is replaced with '-' while the path is canonicalized as a file path. 
				 */
				propertyPath = propertyPath.replace(':', '-');
				// Canonicalizing as a file path turns "/task1/../task2" into "/task2"; the
				// separator swap and the cut after the first "/" remove any platform root.
				String normalized = "/" + StringUtils.substringAfter(new File(propertyPath).getCanonicalPath()
						.replace(File.separator, "/"), "/");
				// Convert ':' back after normalization of the path
				return normalized.replace('-', ':');
			} catch (IOException e) {
				// An IOException from canonicalizing leaves as an unchecked RuntimeException.
				throw new RuntimeException(e);
			}
		}
		
		/**
		 * The listener is called with the normalized path on every later call to get until it is
		 * removed.
		 */
		public static void registerAccessListener(AccessListener<String> listener) {
			synchronized(accessListeners) {
				accessListeners.add(listener);
			}
		}
		
		/**
		 * Removes one registration by equals, so a listener registered twice stays registered
		 * once.
		 */
		public static void unregisterAccessListener(AccessListener<String> listener) {
			synchronized(accessListeners) {
				accessListeners.remove(listener);
			}
		}
		
	}
	
}
