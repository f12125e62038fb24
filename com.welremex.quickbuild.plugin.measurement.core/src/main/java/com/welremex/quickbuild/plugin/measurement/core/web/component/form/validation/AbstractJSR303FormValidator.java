package com.welremex.quickbuild.plugin.measurement.core.web.component.form.validation;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import javax.validation.Validator;

import org.apache.wicket.Component;
import org.apache.wicket.WicketRuntimeException;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.form.AbstractTextComponent;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.validation.IFormValidator;
import org.apache.wicket.model.AbstractPropertyModel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.util.visit.IVisit;
import org.apache.wicket.util.visit.IVisitor;

/**
 * 
 * Form validator that allows using JSR 303 bean validation in Wicket
 * applications.
 * 
 */
public abstract class AbstractJSR303FormValidator extends Behavior implements IFormValidator {

	private static final long serialVersionUID = 1L;

	private Form<?> form;

	// contains groups of validation
	private Class<?>[] groups;

	// type of the object containing the mapped properties
	private Class<?> beanType;

	// form components that were given a bean property validator
	private List<FormComponent<?>> formComponents;

	/**
	 * Adds a property validator to each text component whose model chains to a non-null object.
	 * The component's property expression is used as the bean property name. Other components are
	 * left without one.
	 */
	class JSR303ValidatorFormVisitor implements IVisitor<FormComponent<?>, List<FormComponent<?>>>,
			Serializable {
		private static final long serialVersionUID = 1L;

		public void component(final FormComponent<?> object, final IVisit<List<FormComponent<?>>> visit) {
			if (object instanceof AbstractTextComponent && object.getModel() instanceof AbstractPropertyModel) {
				AbstractTextComponent<?> fc = (AbstractTextComponent<?>) object;
				// Only text components with a property model are cast here; others are skipped.
				AbstractPropertyModel<?> pm = (AbstractPropertyModel<?>) fc.getModel();

				// We have 2 cases here:
				// 1) we have a CompoundPropertyModel and so we have a model
				// chain.
				// 2) we don't have a CompoundPropertyModel and the model is a
				// simple PropertyModel directly on the bean

				// CompoundPropertyModel case
				if ((pm.getChainedModel() != null) && (pm.getChainedModel().getObject() != null)) {
					// set our validatior on the FormComponent
					fc.add(new AbstractBeanPropertyValidator(beanType, pm.getPropertyExpression(),
							groups) {
						private static final long serialVersionUID = 1L;

						protected Validator getJSR303Validator() {
							// Delegates to the outer validator so that field checks and the form
							// use the same Validator source.
							return AbstractJSR303FormValidator.this.getJSR303Validator();
						}
					});
					// Only components that received a validator are listed.
					formComponents.add(fc);
				}

			}
		}
	}

	/**
	 * Construct the validator
	 * 
	 * @param beanType
	 *            The model object type which should be validated
	 */
	public AbstractJSR303FormValidator(Class<?> beanType) {
		// With no groups, only the Default validation group is checked.
		this(beanType, new Class[0]);
	}

	/**
	 * Construct the validator
	 * 
	 * @param beanType
	 *            The model object type which should be validated
	 * @param groups
	 *            The validation groups that should be executed
	 */
	public AbstractJSR303FormValidator(Class<?> beanType, Class<?>[] groups) {
		this.beanType = beanType;
		this.groups = groups;
		this.formComponents = Lists.newArrayList();
	}

	/**
	 * Return an array of FormComponents that depend on other {@link Component}
	 * 
	 * @see org.apache.wicket.markup.html.form.validation.IFormValidator#getDependentFormComponents()
	 */
	public FormComponent<?>[] getDependentFormComponents() {
		// no dependents, so the form-level check still runs when a field is invalid
		return new FormComponent<?>[0];
	}

	/**
	 * Bind this validator to the form.
	 * 
	 * 
	 * @param component
	 *            {@link Form} to bind to
	 */
	public void bind(final Component component) {
		// make sure we bind to a form
		if (!(component instanceof Form)) {
			throw new WicketRuntimeException("The JSR303FormValidator must be added to a form");
		}
		// Components are visited once, when this behavior is bound. Only components already in the
		// form get validators, and binding again adds a second validator and list entry for each
		// component.
		this.form = (Form<?>) component;

		// get the model of the form and make sure it's a compound property
		// model
		final IModel<?> m = form.getModel();
		// This is only a precondition; the visitor reads each component's own model, not this one.
		if (!(m instanceof CompoundPropertyModel)) {
			throw new WicketRuntimeException("The form model must be a valid CompoundPropertyModel");
		}

		// visit all form components
		form.visitFormComponents(new JSR303ValidatorFormVisitor());
	}

	/**
	 * Returns the JSR-303 validator.
	 * 
	 * @return the JSR-303 validator
	 */
	protected abstract Validator getJSR303Validator();

	/**
	 * 
	 * @see org.apache.wicket.markup.html.form.validation.IFormValidator#validate(org.apache.wicket.markup.html.form.Form)
	 */
	public void validate(final Form<?> form) {
		// adds a form-level message if the form has any error
		if (form.hasError()) {
			// Added on top of the per-field messages, and only when some component in the form
			// already has an error.
			form.error("Please fix below errors");
		}
	}
}
