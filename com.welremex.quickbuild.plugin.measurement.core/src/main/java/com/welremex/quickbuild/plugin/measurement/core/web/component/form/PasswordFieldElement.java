/*
 * Password input element made of a PasswordTextField inside a TextInputBorder, with validation
 * support inherited and the placeholder falling back to the label text.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.component.form;

import com.google.common.base.Strings;

import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class PasswordFieldElement extends AbstractValidatableElement<String> {

	private static final long serialVersionUID = 1L;

	public PasswordFieldElement(String id, IModel<String> model) {
		this(id, model, Model.of(""));
	}

	public PasswordFieldElement(String id, IModel<String> model, IModel<String> label) {
		super(id, model, label);
	}

	@Override
	protected FormComponent<String> createInputField(IModel<String> model) {
		// setResetPassword(false) keeps the model value in the rendered field instead of clearing
		// it on each render.
		return new PasswordTextField("input", model).setResetPassword(false);
	}

	@Override
	protected AbstractFormComponentBorder createBorder(IModel<String> label) {
		return new TextInputBorder("border", label);
	}

	@Override
	public PasswordTextField getFormComponent() {
		return (PasswordTextField) super.getFormComponent();
	}

	@Override
	protected String getPlaceHolderText() {
		// A null or empty placeholder uses the border label. With label "Password" and no
		// placeholder set, the input renders placeholder="Password".
		if (Strings.isNullOrEmpty(placeholder))
			return border.getLabel();
		return placeholder;
	}
}
