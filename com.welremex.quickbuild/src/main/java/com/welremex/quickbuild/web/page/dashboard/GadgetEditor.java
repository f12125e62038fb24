/*
 * Wraps the gadget in a bean editor inside a form. Saving validates, and only when there are no
 * errors writes the edits into the same gadget object, calls the subclass hook and closes the
 * dialog. On error the form is re-rendered with its feedback and the dialog stays open. Persisting
 * the change is left entirely to the onGadgetSaved implementation.
 */
package com.welremex.quickbuild.web.page.dashboard;

import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.web.component.dialog.Dialog;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.markup.html.panel.Panel;

/**
 * Edits the setting of a gadget in a dialog. The edited values are written into the gadget 
 * before {@link #onGadgetSaved(AjaxRequestTarget)} is called, and the dialog is closed afterwards.
 */
@SuppressWarnings("serial")
public abstract class GadgetEditor extends Panel {

	/**
	 * Shared with the caller; update writes straight into this object, so the hook sees the edited
	 * values.
	 */
	private final Gadget gadget;
	
	public GadgetEditor(String id, Gadget gadget) {
		super(id);
		this.gadget = gadget;
	}

	public Gadget getGadget() {
		return gadget;
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		final EditContext editContext = new EditContext(gadget);
		
		final Form<?> form = new Form<Void>("form");
		form.setOutputMarkupId(true);
		add(form);
		
		form.add(new FeedbackPanel("feedback"));
		form.add(new BeanEditor("editor", editContext));
		form.add(new AjaxButton("save") {

			@Override
			protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
				editContext.validate(false);
				if (editContext.hasError()) {
					error("Fix errors below.");
					target.add(form);
				} else {
					editContext.update(gadget);
					onGadgetSaved(target);
					Dialog.close(target, GadgetEditor.this);
				}
			}

			@Override
			protected void onError(AjaxRequestTarget target, Form<?> form) {
				target.add(form);
			}
			
		});
		form.add(new AjaxLink<Void>("cancel") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				Dialog.close(target, GadgetEditor.this);
			}
			
		});
	}
	
	/**
	 * Called within the save request after the gadget holds the edited values and before the
	 * dialog closes; the target can refresh other components.
	 */
	protected abstract void onGadgetSaved(AjaxRequestTarget target);
	
}
