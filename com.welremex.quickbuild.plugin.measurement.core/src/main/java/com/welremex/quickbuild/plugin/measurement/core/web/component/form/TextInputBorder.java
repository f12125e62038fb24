/*
 * Border for text-like inputs that lays out a label with a required marker, a help line and an
 * error line around the wrapped input inside a control-group div. After initialization the label's
 * for attribute points at the wrapped form components. Each configure pass copies the first
 * pending feedback message into the error line and a state CSS class, then hides the help, label
 * and error parts whose text is empty.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.component.form;

import com.welremex.quickbuild.plugin.measurement.core.web.component.behavior.AssertTagNameBehavior;
import com.welremex.quickbuild.plugin.measurement.core.web.component.util.Components;

import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.feedback.FeedbackMessage;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class TextInputBorder extends AbstractFormComponentBorder {

	private static final long serialVersionUID = 1L;

	private final WebMarkupContainer labelspan = new WebMarkupContainer("labelspan");

	private final Label label;

	private final Label required;

	private final Label help;

	private final Label error;

	private Model<String> stateClassName;

	public TextInputBorder(String id, IModel<String> label) {
		// Defaults to an empty help text, with required set to true.
		this(id, label, Model.of(""), true);
	}

	public TextInputBorder(String id, IModel<String> label, IModel<String> help, boolean required) {
		super(id);

		this.label = new Label("label", label);

		this.required = new Label("required", new RequiredModel(required));
		this.help = new Label("help", help);
		this.error = new Label("error", Model.of(""));

		// The span holds both the label and the required marker, so hiding it removes both.
		labelspan.add(this.label);
		// Model strings are not escaped, so the RequiredModel value goes out as raw markup.
		labelspan.add(this.required.setEscapeModelStrings(false));

		stateClassName = Model.of("");

		add(new AssertTagNameBehavior("div"));

		add(AttributeAppender.append("class", "control-group"));
		add(AttributeAppender.append("class", stateClassName));

		addToBorder(labelspan, this.help, error);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		List<FormComponent<?>> formComponents = findFormComponents();

		for (FormComponent<?> fc : formComponents) {
			// The markup id must be output so that the label's for attribute matches the field's
			// id in the page.
			fc.setOutputMarkupId(true);
			labelspan.add(AttributeModifier.replace("for", fc.getMarkupId()));
		}
	}

	@Override
	protected void onConfigure() {
		super.onConfigure();

		// Shows all three parts first, so the checks below start from a visible state on each
		// request.
		Components.show(help, labelspan, error);
		List<FormComponent<?>> formComponents = findFormComponents();

		// Same first-message rule as the check and radio border: the first component with a
		// message sets the state and error and stops the loop, while components before it clear
		// them.
		for (FormComponent<?> fc : formComponents) {
			List<FeedbackMessage> messages = fc.getFeedbackMessages();
			if (!messages.isEmpty()) {
				stateClassName.setObject(toClassName(messages.get(0).getLevelAsString()));
				error.setDefaultModelObject(messages.get(0).getMessage());
				messages.get(0).markRendered();
				break;
			} else {
				stateClassName.setObject("");
				error.setDefaultModelObject("");
			}
		}

		if (formComponents.isEmpty()) {
			stateClassName.setObject("");
			error.setDefaultModelObject("");
		}

		Components.hideIfModelIsEmpty(help);

		// An empty label hides the whole label span, required marker included.
		if (Components.isModelEmpty(label)) {
			labelspan.setVisibilityAllowed(false);
		}

		Components.hideIfModelIsEmpty(error);
	}

	@Override
	public TextInputBorder label(String label) {
		return label(Model.of(label));
	}

	@Override
	public TextInputBorder label(IModel<String> label) {
		this.label.setDefaultModel(label);
		return this;
	}

	@Override
	public TextInputBorder help(IModel<String> help) {
		this.help.setDefaultModel(help);
		return this;
	}

	@Override
	public TextInputBorder help(String help) {
		return help(Model.of(help));
	}

	@Override
	public String getLabel() {
		// Returns the label model's current text, which the element classes use as the form
		// component label and as the placeholder fallback.
		return label.getDefaultModelObjectAsString();
	}

	@Override
	public TextInputBorder required(boolean required) {
		this.required.setDefaultModel(new RequiredModel(required));
		return this;
	}

	@Override
	public void onDetach() {
		if (stateClassName != null)
			stateClassName.detach();

		super.onDetach();
	}

}
