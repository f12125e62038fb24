/*
 * Ties JSR 303 checks on one bean property to the Validator supplied by Quickbuild.getInstance;
 * the checking itself is inherited, and both constructors only pass on the bean type, property
 * name and optional groups.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.component.form.validation;

import com.welremex.quickbuild.Quickbuild;

import javax.validation.Validator;

/**
 * 
 * {@link AbstractBeanPropertyValidator} needed to allow using JSR 303 bean
 * validation in Wicket applications.
 */
public class BeanPropertyValidator<T> extends AbstractBeanPropertyValidator<T> {

	private static final long serialVersionUID = 1L;

	public BeanPropertyValidator(Class<T> beanType, String propertyName) {
		super(beanType, propertyName);
	}

	public BeanPropertyValidator(Class<T> beanType, String propertyName, Class<?>[] groups) {
		super(beanType, propertyName, groups);
	}

	@Override
	protected Validator getJSR303Validator() {
		// Looked up on every call and never kept in a field, so the serializable validator holds
		// no Validator reference.
		return Quickbuild.getInstance(Validator.class);
	}
}
