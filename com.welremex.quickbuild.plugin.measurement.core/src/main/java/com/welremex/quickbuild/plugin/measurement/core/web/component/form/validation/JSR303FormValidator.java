package com.welremex.quickbuild.plugin.measurement.core.web.component.form.validation;

import com.welremex.quickbuild.Quickbuild;

import javax.validation.Validator;

/**
 * {@link IFormValidator} which allows the use of <b>JSR 303</b> in a wicket
 * {@link Form}.
 */

public class JSR303FormValidator extends AbstractJSR303FormValidator {

	private static final long serialVersionUID = 1L;

	/**
	 * Construct the validator
	 *
	 * @param beanType
	 *            The model object type which should be validated
	 */
	public JSR303FormValidator(Class<?> beanType) {
		// Checks only the Default validation group.
		super(beanType);
	}

	/**
	 * Construct the validator
	 *
	 * @param beanType
	 *            The model object type which should be validated
	 * @param groups
	 *            The validation groups that should be executed
	 */
	public JSR303FormValidator(Class<?> beanType, Class<?>[] groups) {
		super(beanType, groups);
	}


	@Override
	protected Validator getJSR303Validator() {
		// Fetched on each call instead of stored, so this serializable form validator never holds
		// a Validator instance.
		return Quickbuild.getInstance(Validator.class);
	}
}
