package com.welremex.quickbuild.web.component.dialog;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;

/**
 * A dialog asking the user to confirm a message. The dialog closes on either answer, and
 * onConfirm is called only when the user confirms.
 */
@SuppressWarnings("serial")
public abstract class ConfirmDialog extends Dialog {

	private final String message;
	
	public ConfirmDialog(String message) {
		super("Confirmation");
		this.message = message;
	}

	@Override
	protected Component render(String componentId) {
		return new ConfirmPanel(componentId, message, this);
	}

	protected abstract void onConfirm(AjaxRequestTarget target);
	
}
