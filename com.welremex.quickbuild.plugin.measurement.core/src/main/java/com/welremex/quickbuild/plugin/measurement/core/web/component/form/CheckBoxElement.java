/*
 * Checkbox element that pairs a Wicket CheckBox bound to a Boolean model with a CheckBoxBorder,
 * and exposes the border's field label setter.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.component.form;

import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class CheckBoxElement extends AbstractValidatableElement<Boolean> {

	private static final long serialVersionUID = 1L;

	public CheckBoxElement(String id, IModel<Boolean> model) {
		this(id, model, Model.of(""));
	}

	public CheckBoxElement(String id, IModel<Boolean> model, IModel<String> label) {
		super(id, model, label);

	}

	@Override
	protected FormComponent<Boolean> createInputField(IModel<Boolean> model) {
		return new CheckBox("checkbox", model);
	}

	/**
	 * CheckBoxBorder rejects help and required, so those inherited setters throw for this element.
	 */
	@Override
	protected AbstractFormComponentBorder createBorder(IModel<String> label) {
		return new CheckBoxBorder("border", label);
	}

	public CheckBoxElement setFieldLabel(Model<String> fieldLabel) {
		((CheckBoxBorder)border).setFieldLabel(fieldLabel);
		return this;
	}
	
	@Override
	public CheckBox getFormComponent() {
		return (CheckBox) super.getFormComponent();
	}

}
