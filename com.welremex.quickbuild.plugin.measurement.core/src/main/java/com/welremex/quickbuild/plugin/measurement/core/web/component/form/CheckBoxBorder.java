/*
 * Checkbox border that adds an optional field label next to the inherited label and error line. It
 * points the field label's for attribute at the wrapped checkbox and adds the control-group class
 * when a field label is set at initialization.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.component.form;

import com.welremex.quickbuild.plugin.measurement.core.web.component.util.Components;

import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class CheckBoxBorder extends AbstractCheckRadioBorder {

	private static final long serialVersionUID = 1L;

	/**
	 * Initialized only after the superclass constructor has run, so the superclass cannot add it
	 * to the border; onInitialize does.
	 */
	private final Label fieldLabel = new Label("fieldlabel", Model.of(""));

	public CheckBoxBorder(String id, IModel<String> label) {
		super(id, label);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		addToBorder(fieldLabel);

		List<FormComponent<?>> formComponents = findFormComponents();

		for (FormComponent<?> fc : formComponents) {
			fieldLabel.add(AttributeModifier.replace("for", fc.getMarkupId()));
		}

		// Checked once, so a field label set after initialization is shown but does not add
		// control-group.
		if (!Components.isModelEmpty(fieldLabel)) {
			add(AttributeAppender.append("class", "control-group"));
		}

	}

	public CheckBoxBorder setFieldLabel(Model<String> fieldLabel) {
		this.fieldLabel.setDefaultModel(fieldLabel);
		return this;
	}
	
	public CheckBoxBorder setFieldLabel(String fieldLabel) {
		this.fieldLabel.setDefaultModel(Model.of(fieldLabel));
		return this;
	}
	
	@Override
	protected void onConfigure() {
		super.onConfigure();

		Components.hideIfModelIsEmpty(fieldLabel);
	}
}
