package com.welremex.quickbuild.web.component;

import com.welremex.quickbuild.web.behavior.ConfirmBehavior;

import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.model.IModel;

/**
 * An Ajax link asking the user to confirm the message before the click is sent.
 */
@SuppressWarnings("serial")
public abstract class ConfirmAjaxLink<T> extends AjaxLink<T> {

	public ConfirmAjaxLink(String id, IModel<String> messageModel) {
		super(id);
		add(new ConfirmBehavior(messageModel));
	}

}
