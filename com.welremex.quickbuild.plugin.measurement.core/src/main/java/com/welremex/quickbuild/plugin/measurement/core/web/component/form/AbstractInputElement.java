/*
 * Base panel that builds one input component and one border, then nests the input in the border on
 * initialization. Subclasses supply both through the two factory methods, which the constructor
 * calls in that order. The fluent help, label and required setters forward to the border, and the
 * placeholder attribute is read through getPlaceHolderText at render time.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.component.form;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public abstract class AbstractInputElement<T> extends FormElement {

	private static final long serialVersionUID = 1L;

	protected final Component input;

	protected final AbstractFormComponentBorder border;

	protected String placeholder;

	/**
	 * Called from the superclass constructor, before subclass field initializers run, so overrides
	 * must not depend on subclass fields.
	 */
	protected abstract Component createInputField(IModel<T> model);

	protected abstract AbstractFormComponentBorder createBorder(IModel<String> label);

	public AbstractInputElement(String id) {
		// Passes a null model to createInputField and uses an empty label.
		this(id, null, Model.of(""));
	}

	public AbstractInputElement(String id, IModel<T> model, IModel<String> label) {
		super(id);
		this.input = createInputField(model);
		this.border = createBorder(label);
	}

	public AbstractInputElement<T> help(String help) {
		this.border.help(help);
		return this;
	}

	public AbstractInputElement<T> help(IModel<String> help) {
		this.border.help(help);
		return this;
	}

	public AbstractInputElement<T> label(String label) {
		this.border.label(label);
		return this;
	}

	public AbstractInputElement<T> label(IModel<String> label) {
		this.border.label(label);
		return this;
	}

	public AbstractInputElement<T> required(boolean required) {
		// A Wicket Radio is not a FormComponent, so for radio inputs only the border is told, and
		// check and radio borders throw UnsupportedOperationException here.
		if (input instanceof FormComponent) {
			((FormComponent<?>) input).setRequired(required);
		}
		this.border.required(required);
		return this;
	}

	public AbstractInputElement<T> placeholder(String placeholder) {
		this.placeholder = placeholder;
		return this;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();

		// The panel's own tag is not rendered, so the border's div takes its place in the page.
		setRenderBodyOnly(true);

		this.border.add(input);
		this.add(border);

		input.add(AttributeModifier.replace("placeholder", new AbstractReadOnlyModel<String>() {
			private static final long serialVersionUID = 1L;

			@Override
			public String getObject() {
				String p = getPlaceHolderText();
				if (p == null)
					return "";
				return getPlaceHolderText();
			}
		}));
	}

	protected String getPlaceHolderText() {
		return placeholder;
	}

	public AbstractFormComponentBorder getBorder() {
		return border;
	}

	public Component getFormComponent() {
		return input;
	}

}
