package com.welremex.quickbuild.web.component.dialog;

import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.markup.html.panel.Panel;

/**
 * Holds the content of an open Dialog in the dialogs repeater of BasePage.
 */
@SuppressWarnings("serial")
class DialogPanel extends Panel {

	public DialogPanel(String id, Dialog dialog) {
		super(id);
		setOutputMarkupId(true);
		add(dialog.render("content"));
	}

	@Override
	public void renderHead(IHeaderResponse response) {
		super.renderHead(response);
		response.renderJavaScriptReference(Dialog.SCRIPT);
	}
}
