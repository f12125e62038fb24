/*
 * Single-line text element made of a TextField inside a TextInputBorder, with a size attribute and
 * a placeholder that falls back to the label. Id-taking factory overloads let subclasses swap the
 * field or the border.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.component.form;

import com.google.common.base.Strings;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

public class TextFieldElement<T> extends AbstractValidatableElement<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to 0, and the size attribute is written on every render, so with no setSize call
	 * the field renders size="0".
	 */
	private int size;

	public TextFieldElement(String id, IModel<T> model) {
		this(id, model, Model.of(""));
	}

	public TextFieldElement(String id, IModel<T> model, IModel<String> label) {
		super(id, model, label);
	}

	protected AbstractFormComponentBorder createBorder(String id, IModel<String> label) {
		return new TextInputBorder(id, label);
	}

	protected TextField<T> createInputField(String id, IModel<T> model) {
		return new TextField<T>(id, model);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		TextField<T> field = getFormComponent();
		field.add(AttributeModifier.replace("size", new PropertyModel<Integer>(this, "size")));
	}

	public int getSize() {
		return size;
	}

	public TextFieldElement<T> setSize(int size) {
		this.size = size;
		return this;
	}

	@Override
	protected String getPlaceHolderText() {
		if (Strings.isNullOrEmpty(placeholder))
			return border.getLabel();
		return placeholder;
	}

	/**
	 * The one-argument factories called by the base constructor delegate to the id-taking ones
	 * with the fixed ids "input" and "border".
	 */
	@Override
	protected FormComponent<T> createInputField(IModel<T> model) {
		return createInputField("input", model);
	}

	@Override
	protected AbstractFormComponentBorder createBorder(IModel<String> label) {
		return createBorder("border", label);
	}

	@Override
	public TextField<T> getFormComponent() {
		// Inputs made through createInputField(String, IModel) are TextFields by that method's
		// return type, which this cast relies on.
		return (TextField<T>) super.getFormComponent();
	}
}
