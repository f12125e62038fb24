/*
 * Base border for a checkbox or radio input that renders a label and an error line around the
 * wrapped input. Each configure pass copies the first feedback message of the wrapped form
 * components into the error label and a state CSS class on the outer div. The label text can be
 * replaced through label(...), but getLabel() reports an empty string, and help or required
 * markers are not supported.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.component.form;

import com.welremex.quickbuild.plugin.measurement.core.web.component.behavior.AssertTagNameBehavior;
import com.welremex.quickbuild.plugin.measurement.core.web.component.util.Components;

import java.util.List;

import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.feedback.FeedbackMessage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class AbstractCheckRadioBorder extends AbstractFormComponentBorder {

	private static final long serialVersionUID = 1L;

	private final Label label;

	private final Label error;

	/**
	 * Shared with the class appender added in the constructor, so setting it in onConfigure
	 * changes the rendered class without adding another behavior.
	 */
	private Model<String> stateClassName;

	public AbstractCheckRadioBorder(String id, IModel<String> label) {
		super(id);

		this.label = new Label("label", label);
		this.error = new Label("error", Model.of(""));

		stateClassName = Model.of("");

		add(new AssertTagNameBehavior("div"));
		add(AttributeAppender.append("class", stateClassName));

		addToBorder(this.label, error);
	}

	@Override
	protected void onConfigure() {
		super.onConfigure();

		// Shows both labels first, so a hide from an earlier request is undone before this pass
		// decides again.
		Components.show(label, error);
		List<FormComponent<?>> formComponents = findFormComponents();

		// Only the first message of the first component that has one is shown. For example, if the
		// first component has none and the second has an error, the loop clears the state, then
		// fills it from the second and stops.
		for (FormComponent<?> fc : formComponents) {
			List<FeedbackMessage> messages = fc.getFeedbackMessages();
			if (!messages.isEmpty()) {
				stateClassName.setObject(toClassName(messages.get(0).getLevelAsString()));
				error.setDefaultModelObject(messages.get(0).getMessage());
				// Marking it rendered records that this border displayed the message.
				messages.get(0).markRendered();
				break;
			} else {
				stateClassName.setObject("");
				error.setDefaultModelObject("");
			}
		}
		
		// With no form components the loop never runs, so the state is cleared here instead of
		// keeping the values from the previous request.
		if (formComponents.isEmpty()) {
			stateClassName.setObject("");
			error.setDefaultModelObject("");
		}

		Components.hideIfModelIsEmpty(error);
	}

	@Override
	public AbstractFormComponentBorder label(String label) {
		return label(Model.of(label));
	}

	@Override
	public AbstractFormComponentBorder label(IModel<String> label) {
		this.label.setDefaultModel(label);
		return this;
	}
	
	@Override
	public String getLabel() {
		// Always empty, so the form component label that the validatable element sets from it is
		// empty too.
		return "";
	}

	/**
	 * Check and radio borders have no help line; AbstractInputElement.help forwards here and
	 * throws.
	 */
	@Override
	public AbstractFormComponentBorder help(String help) {
		throw new UnsupportedOperationException();
	}

	@Override
	public AbstractFormComponentBorder help(IModel<String> help) {
		throw new UnsupportedOperationException();
	}

	/**
	 * AbstractInputElement.required forwards here, so calling required on a check or radio element
	 * throws.
	 */
	@Override
	public AbstractFormComponentBorder required(boolean required) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void onDetach() {
		if (stateClassName != null)
			stateClassName.detach();

		super.onDetach();
	}
	
}
