/*
 * Radio element that pairs a Wicket Radio for the given model with a RadioBoxBorder. Because Radio
 * is not a FormComponent, it extends the plain input element and has no validators.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.component.form;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.Radio;
import org.apache.wicket.model.IModel;

public class RadioBoxElement<T> extends AbstractInputElement<T> {

	private static final long serialVersionUID = 1L;

	public RadioBoxElement(String id, IModel<T> model, IModel<String> label) {
		super(id, model, label);
	}

	@Override
	protected Component createInputField(IModel<T> model) {
		return new Radio<T>("radio", model);
	}

	@Override
	protected AbstractFormComponentBorder createBorder(IModel<String> label) {
		return new RadioBoxBorder("border", label);
	}
}
