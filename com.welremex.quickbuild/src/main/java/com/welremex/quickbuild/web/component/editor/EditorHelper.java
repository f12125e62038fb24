package com.welremex.quickbuild.web.component.editor;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Inheritable;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.ExceptionUtils;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Session;
import org.apache.wicket.feedback.ComponentFeedbackMessageFilter;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.util.visit.IVisit;
import org.apache.wicket.util.visit.IVisitor;
import org.hibernate.validator.constraints.NotBlank;
import org.hibernate.validator.constraints.NotEmpty;

/**
 * Reads the {@link Editable} annotation of bean classes and getters for the bean editor, and
 * helps it to validate and update beans.
 */
public class EditorHelper {

	/**
	 * Order of elements without @Editable: after all others. Callers compare orders by
	 * subtraction, so the value leaves room for that.
	 */
	private static final int DEFAULT_ORDER = Integer.MAX_VALUE / 2;
	
	private static Validator validator;
	
	/**
	 * Display name of a bean class or property getter: the name given by @Editable, or else the
	 * class or property name split into capitalized words, for instance "Build Number" for
	 * getBuildNumber.
	 */
	public static String getName(AnnotatedElement element) {
		Editable editable = element.getAnnotation(Editable.class);
		if (editable != null && StringUtils.isNotBlank(editable.name()))
			return editable.name();
		
		String name;
		if (element instanceof Class)
			name = ((Class<?>) element).getSimpleName();
		else if (element instanceof Method)
			name = BeanUtils.getPropertyName((Method) element);
		else
			name = element.toString();
		return splitWords(name);
	}
	
	/**
	 * "buildNumber" gives "Build Number", "URLPattern" gives "URL Pattern".
	 */
	private static String splitWords(String name) {
		StringBuilder words = new StringBuilder();
		for (int i=0; i<name.length(); i++) {
			char c = name.charAt(i);
			if (i != 0 && Character.isUpperCase(c)) {
				char previous = name.charAt(i-1);
				boolean nextIsLower = i+1 < name.length() && Character.isLowerCase(name.charAt(i+1));
				if (!Character.isUpperCase(previous) || nextIsLower)
					words.append(' ');
			}
			words.append(c);
		}
		return StringUtils.capitalize(words.toString());
	}
	
	/**
	 * Description given by @Editable with $docroot substituted, or null if there is none.
	 */
	public static String getDescription(AnnotatedElement element) {
		Editable editable = element.getAnnotation(Editable.class);
		if (editable != null && StringUtils.isNotBlank(editable.description()))
			return StringUtils.replace(editable.description(), "$docroot", Bootstrap.docroot);
		else
			return null;
	}
	
	/**
	 * Category path given by @Editable. Levels are separated by "&gt;", so "Publish &gt; Reports"
	 * gives {"Publish", "Reports"}. No category gives an empty array.
	 */
	public static String[] getCategory(AnnotatedElement element) {
		Editable editable = element.getAnnotation(Editable.class);
		List<String> categories = new ArrayList<>();
		if (editable != null && editable.category() != null) {
			for (String category: StringUtils.split(editable.category(), '>')) {
				if (StringUtils.isNotBlank(category))
					categories.add(category.trim());
			}
		}
		return categories.toArray(new String[0]);
	}
	
	public static int getOrder(AnnotatedElement element) {
		Editable editable = element.getAnnotation(Editable.class);
		if (editable != null)
			return editable.order();
		else
			return DEFAULT_ORDER;
	}
	
	/**
	 * Sorts by editable order. The sort is stable, so elements of the same order keep their order.
	 */
	public static <T extends AnnotatedElement> void sortAnnotatedElements(List<T> elements) {
		Collections.sort(elements, new Comparator<AnnotatedElement>() {

			@Override
			public int compare(AnnotatedElement element1, AnnotatedElement element2) {
				return Integer.compare(getOrder(element1), getOrder(element2));
			}
			
		});
	}
	
	/**
	 * Writes the values the user has entered into the models of all form components of the form,
	 * without the form being submitted normally. This keeps the entered values when a button
	 * skipping form processing changes the form, such as adding a row to a list. Values failing
	 * conversion or validation are left out, and no error is reported for them.
	 */
	public static void updateFormModels(Form<?> form) {
		form.visitFormComponents(new IVisitor<FormComponent<?>, Void>() {

			@Override
			public void component(FormComponent<?> formComponent, IVisit<Void> visit) {
				if (formComponent.isVisibleInHierarchy() && formComponent.isEnabledInHierarchy()) {
					formComponent.inputChanged();
					formComponent.validate();
					if (formComponent.isValid()) {
						formComponent.valid();
						formComponent.updateModel();
					} else {
						Session.get().getFeedbackMessages().clear(new ComponentFeedbackMessageFilter(formComponent));
					}
				}
			}
			
		});
	}
	
	/**
	 * Whether the configuration being edited is the root configuration, or no configuration is
	 * being edited. Values of the root can not be inherited.
	 */
	public static boolean isEditingRoot() {
		Configuration configuration = Context.getConfiguration();
		return configuration == null || configuration.isRoot();
	}
	
	/**
	 * A property is required when its getter is annotated with NotNull, NotEmpty or NotBlank, or
	 * with a required Inheritable while the root configuration is edited.
	 */
	public static boolean isPropertyRequired(Class<?> beanClass, String propertyName) {
		Method getter = BeanUtils.getGetter(beanClass, propertyName);
		if (getter.getAnnotation(NotNull.class) != null || getter.getAnnotation(NotEmpty.class) != null 
				|| getter.getAnnotation(NotBlank.class) != null) {
			return true;
		}
		Inheritable inheritable = getter.getAnnotation(Inheritable.class);
		return inheritable != null && inheritable.required() && isEditingRoot();
	}
	
	public static synchronized Validator getValidator() {
		if (validator == null)
			validator = Validation.buildDefaultValidatorFactory().getValidator();
		return validator;
	}
	
	/**
	 * Creates an empty collection suitable for the return type of the getter: the type itself
	 * when it is concrete, or else a common implementation of the interface.
	 */
	@SuppressWarnings("rawtypes")
	public static Collection instantiateCollection(Method getter) {
		Class<?> type = getter.getReturnType();
		if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
			try {
				return (Collection) type.newInstance();
			} catch (Exception e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
		} else if (SortedSet.class.isAssignableFrom(type)) {
			return new TreeSet();
		} else if (Set.class.isAssignableFrom(type)) {
			return new LinkedHashSet();
		} else if (Queue.class.isAssignableFrom(type)) {
			return new LinkedList();
		} else {
			return new ArrayList();
		}
	}
	
}
