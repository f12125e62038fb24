package com.welremex.quickbuild.web.behavior.menu;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ImplementationProvider;
import com.welremex.quickbuild.extensionpoint.support.TypeProvider;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.util.ClassUtils;
import com.welremex.quickbuild.web.component.TextLink;
import com.welremex.quickbuild.web.component.editor.EditorHelper;

import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.basic.Label;

/**
 * A menu listing the concrete implementations of T, grouped by their editable category, to pick
 * one of them. T is the type argument given where the behavior is subclassed, for instance
 * <tt>new TypeMenuBehavior&lt;Step&gt;() {...}</tt>.
 */
@SuppressWarnings("serial")
public abstract class TypeMenuBehavior<T> extends MenuBehavior {

	@SuppressWarnings("unchecked")
	@Override
	protected List<MenuItem> getMenuItems() {
		List<MenuItem> menuItems = new ArrayList<>();
		for (Object entry: getMenuEntries(getTypeArgument(getClass(), TypeMenuBehavior.class))) {
			if (entry instanceof String) {
				menuItems.add(newHeaderItem((String) entry));
			} else {
				final Class<?> implementation = (Class<?>) entry;
				menuItems.add(new MenuItem() {
	
					@Override
					public Component render(String componentId) {
						return describe(new TextLink<Void>(componentId, EditorHelper.getName(implementation)) {
	
							@Override
							public void onClick() {
								onSelect((Class<T>) implementation);
							}
							
						}, implementation);
					}
					
				});
			}
		}
		return menuItems;
	}

	protected abstract void onSelect(Class<T> typeClass);
	
	/**
	 * The implementations of the base class in menu order, each category preceded by its name.
	 * Implementations without category come first, and categories follow in the order of their
	 * first implementation.
	 */
	static List<Object> getMenuEntries(Class<?> baseClass) {
		Map<String, List<Class<?>>> categories = new LinkedHashMap<>();
		categories.put("", new ArrayList<Class<?>>());
		for (Class<?> implementation: getImplementations(baseClass)) {
			String category = StringUtils.join(EditorHelper.getCategory(implementation), " > ");
			List<Class<?>> implementations = categories.get(category);
			if (implementations == null) {
				implementations = new ArrayList<>();
				categories.put(category, implementations);
			}
			implementations.add(implementation);
		}
		
		List<Object> entries = new ArrayList<>();
		for (Map.Entry<String, List<Class<?>>> category: categories.entrySet()) {
			if (category.getKey().length() != 0 && !category.getValue().isEmpty()) 
				entries.add(category.getKey());
			entries.addAll(category.getValue());
		}
		return entries;
	}
	
	static MenuItem newHeaderItem(final String category) {
		return new MenuItem() {

			@Override
			public Component render(String componentId) {
				return new Label(componentId, category).add(AttributeAppender.append("class", "menu-header"));
			}
			
		};
	}
	
	/**
	 * Shows the description of the type as tooltip of its link.
	 */
	static Component describe(Component link, Class<?> implementation) {
		String description = EditorHelper.getDescription(implementation);
		if (description != null) 
			link.add(AttributeAppender.replace("title", description.replaceAll("<[^>]*>", "")));
		return link;
	}
	
	/**
	 * Concrete implementations of the base class, ordered by editable order and then name. They
	 * come from the method named by the {@link ImplementationProvider} annotation of the base
	 * class, or else from the package of the base class and the type providers of the enabled plugins.
	 */
	@SuppressWarnings("unchecked")
	public static List<Class<?>> getImplementations(Class<?> baseClass) {
		Collection<Class<?>> implementations;
		ImplementationProvider implementationProvider = baseClass.getAnnotation(ImplementationProvider.class);
		if (implementationProvider != null) {
			Class<?> providerClass = baseClass;
			if (implementationProvider.clazz() != Void.class)
				providerClass = implementationProvider.clazz();
			implementations = (Collection<Class<?>>) ClassUtils.invokeStaticMethod(providerClass, implementationProvider.method());
		} else {
			implementations = new LinkedHashSet<>(ClassUtils.findImplementations(baseClass, baseClass));
			for (TypeProvider typeProvider: PluginManager.instance.getExtensions(TypeProvider.class)) {
				Class<?> typeClass = typeProvider.getTypeClass();
				if (typeClass != null && baseClass.isAssignableFrom(typeClass))
					implementations.add(typeClass);
			}
		}
		
		List<Class<?>> concreteImplementations = new ArrayList<>();
		for (Class<?> implementation: implementations) {
			if (!Modifier.isAbstract(implementation.getModifiers()) && !implementation.isInterface())
				concreteImplementations.add(implementation);
		}
		Collections.sort(concreteImplementations, new Comparator<Class<?>>() {

			@Override
			public int compare(Class<?> class1, Class<?> class2) {
				int result = Integer.compare(EditorHelper.getOrder(class1), EditorHelper.getOrder(class2));
				if (result == 0)
					result = EditorHelper.getName(class1).compareTo(EditorHelper.getName(class2));
				return result;
			}
			
		});
		return concreteImplementations;
	}
	
	/**
	 * The type argument given to the generic class where it is directly subclassed.
	 */
	static Class<?> getTypeArgument(Class<?> clazz, Class<?> genericClass) {
		Class<?> current = clazz;
		while (current != null && current.getSuperclass() != genericClass)
			current = current.getSuperclass();
		if (current != null) {
			Type type = current.getGenericSuperclass();
			if (type instanceof ParameterizedType) {
				Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
				if (argument instanceof ParameterizedType)
					argument = ((ParameterizedType) argument).getRawType();
				if (argument instanceof Class)
					return (Class<?>) argument;
			}
		}
		throw new QuickbuildException("Type argument of '" + genericClass.getName() 
				+ "' can not be determined for '" + clazz.getName() + "'.");
	}
	
}
