/*
 * Adds validation on top of the input element. Validators collected before initialization are
 * attached to the FormComponent, the border's label text becomes the component label, and the
 * input gets an "invalid" class while it holds an error message.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.component.form;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.measurement.core.web.component.behavior.DefaultFocusBehavior;

import java.util.List;

import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.validation.IValidator;

public abstract class AbstractValidatableElement<T> extends AbstractInputElement<T> implements IValidatable<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * Copied onto the form component once in onInitialize, so validators added after that are not
	 * attached.
	 */
	protected List<IValidator<T>> validators = Lists.newArrayList();

	public AbstractValidatableElement(String id, IModel<T> model, IModel<String> label) {
		super(id, model, label);
	}

	public AbstractValidatableElement<T> addValidator(IValidator<T> validator) {
		validators.add(validator);
		return this;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();

		for (IValidator<T> each : validators) {
			getFormComponent().add(each);
		}

		// The label text is read once here. A later label(...) call changes the border but not
		// this copy, and check and radio borders give an empty string.
		getFormComponent().setLabel(Model.of(border.getLabel()));

		// mark the input as invalid while it has an error message
		getFormComponent().add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {
			@Override
			public String getObject() {
				return getFormComponent().hasErrorMessage() ? "invalid" : "";
			}
		}));

	}

	@Override
	public FormComponent<T> getFormComponent() {
		return (FormComponent<T>) super.getFormComponent();
	}

	public AbstractValidatableElement<T> setFocus() {
		getFormComponent().add(new DefaultFocusBehavior());
		return this;
	}

}
