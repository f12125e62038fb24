package com.welremex.quickbuild.plugin.alert.engine.setting;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

/**
 * Edits the condition of an alert definition inside the definition's form. The edited condition
 * is put on the definition only when the form is submitted.
 */
public abstract class ConditionEditor extends Panel {

	private static final long serialVersionUID = 1L;

	private final Form<?> form;

	public ConditionEditor(String id, IModel<AlertDefinition> model, Form<?> form) {
		super(id, model);
		this.form = form;
	}

	/**
	 * Called when the definition form is submitted and valid otherwise: checks the edited
	 * condition and sets it on the definition.
	 * 
	 * @return
	 * 		false to refuse the submission, after reporting the error on the form
	 */
	public abstract boolean onSubmit(AjaxRequestTarget target, Form<?> form);

	public Form<?> getForm() {
		return form;
	}

}
