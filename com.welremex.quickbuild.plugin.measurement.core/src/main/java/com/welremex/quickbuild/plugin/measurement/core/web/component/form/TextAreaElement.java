/*
 * Multi-line text element made of a TextArea inside a TextInputBorder, with rows and cols
 * attributes defaulting to 8 and 70.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.component.form;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

public class TextAreaElement<T> extends AbstractValidatableElement<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * Read through PropertyModel at render time, so setRows or setCols work both before and after
	 * initialization.
	 */
	private int rows = 8;

	private int cols = 70;

	public TextAreaElement(String id, IModel<T> model) {
		this(id, model, Model.of(""));
	}

	public TextAreaElement(String id, IModel<T> model, IModel<String> label) {
		super(id, model, label);
	}

	@Override
	protected FormComponent<T> createInputField(IModel<T> model) {
		// Uses the wicket id "input", which the element's markup must contain.
		return new TextArea<T>("input", model);
	}

	@Override
	protected AbstractFormComponentBorder createBorder(IModel<String> label) {
		return new TextInputBorder("border", label);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		// The replace modifier writes the current value on each render; for example, setRows(4)
		// yields rows="4" on the textarea.
		input.add(AttributeModifier.replace("rows", new PropertyModel<Integer>(this, "rows")));
		input.add(AttributeModifier.replace("cols", new PropertyModel<Integer>(this, "cols")));
	}

	public int getRows() {
		return rows;
	}

	public TextAreaElement<T> setRows(int rows) {
		this.rows = rows;
		return this;
	}

	public int getCols() {
		return cols;
	}

	public TextAreaElement<T> setCols(int cols) {
		this.cols = cols;
		return this;
	}

	@Override
	public TextArea<T> getFormComponent() {
		return (TextArea<T>) super.getFormComponent();
	}
}
