/*
 * Shows the dialog's message with ok and cancel links. Both close the enclosing dialog through
 * Dialog.close, and ok then calls onConfirm on the dialog that created this panel.
 */
package com.welremex.quickbuild.web.component.dialog;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;

/**
 * Content of a ConfirmDialog.
 */
@SuppressWarnings("serial")
class ConfirmPanel extends Panel {

	public ConfirmPanel(String id, String message, final ConfirmDialog dialog) {
		super(id);
		
		add(new Label("message", message));
		
		add(new AjaxLink<Void>("ok") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				// Closing comes first, so onConfirm still gets the same target and can add its own
				// updates to the response.
				Dialog.close(target, this);
				dialog.onConfirm(target);
			}
			
		});
		
		add(new AjaxLink<Void>("cancel") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				Dialog.close(target, this);
			}
			
		});
	}

}
