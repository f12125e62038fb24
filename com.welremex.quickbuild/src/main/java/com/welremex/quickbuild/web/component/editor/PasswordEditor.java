/*
 * Wires a password property to two password fields inside the surrounding form. Only the first
 * field's model writes to the property. The second field's model throws its input away, so that
 * field exists only to be compared with the first one. The check is added to the enclosing Form in
 * onInitialize, so this editor must sit inside a Form by then.
 */
package com.welremex.quickbuild.web.component.editor;

import org.apache.wicket.feedback.ContainerFeedbackMessageFilter;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.validation.EqualPasswordInputValidator;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.IModel;

import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.web.component.editor.EditContext.EditableProperty;

/**
 * Editor of a @Password property. The stored value is never shown; a blank input keeps it. A confirmative
 * password is asked twice and stored hashed (StringUtils.hash), as the sign-in compares it.
 */
@SuppressWarnings("serial")
public class PasswordEditor extends TypeEditor {

	private final boolean confirmative;
	
	private PasswordTextField input;
	
	private PasswordTextField confirm;
	
	public PasswordEditor(String id, Class<?> beanClass, final EditableProperty property) {
		super(id, beanClass, property);
		
		// The getter must carry @Password, because otherwise getAnnotation returns null and this
		// line throws a NullPointerException.
		confirmative = getGetter().getAnnotation(Password.class).confirmative();
		
		IModel<String> model = new IModel<String>() {

			@Override
			public String getObject() {
				return null;
			}

			@Override
			public void setObject(String object) {
				// Only confirmative passwords are hashed, and any other password is stored exactly
				// as typed.
				if (StringUtils.isNotBlank(object))
					property.setValue(confirmative?StringUtils.hash(object):object);
			}

			@Override
			public void detach() {
			}
			
		};
		add(input = newInput("input", model));
		WebMarkupContainer confirmRow = new WebMarkupContainer("confirmRow");
		confirmRow.setVisible(confirmative);
		add(confirmRow);
		// This field's value is used only by the equality validator, and the whole row is hidden
		// when the password is not confirmative.
		confirmRow.add(confirm = newInput("confirm", new IModel<String>() {

			@Override
			public String getObject() {
				return null;
			}

			@Override
			public void setObject(String object) {
			}

			@Override
			public void detach() {
			}
			
		}));
		// The marker is only visual, because newInput makes both fields not required, so a blank
		// submission still passes.
		add(new WebMarkupContainer("required").setVisible(isRequired()));
		add(new FeedbackPanel("feedback", new ContainerFeedbackMessageFilter(this)));
	}
	
	private PasswordTextField newInput(String id, IModel<String> model) {
		PasswordTextField field = new PasswordTextField(id, model);
		field.setRequired(false);
		// The field is cleared after each request, so a typed password is not rendered back into
		// the page.
		field.setResetPassword(true);
		return field;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		// The validator goes on the form, which compares the raw input of both fields and reports
		// an error when they differ.
		if (confirmative)
			findParent(Form.class).add(new EqualPasswordInputValidator(input, confirm));
	}
	
}
