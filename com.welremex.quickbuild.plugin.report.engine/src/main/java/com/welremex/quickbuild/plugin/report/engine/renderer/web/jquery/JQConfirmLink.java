/*
 * An Ajax link that carries a ConfirmationBehavior built from a title, a message and an optional
 * popup window. Every constructor funnels into the last one, which sets the model and attaches the
 * behavior.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.web.jquery;

import com.welremex.quickbuild.plugin.report.engine.renderer.web.ConfirmationBehavior;

import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.model.IModel;

public abstract class JQConfirmLink extends AjaxLink {

	/**
	 * UID for serialization
	 */
	private static final long serialVersionUID = -486922769563266266L;

	public JQConfirmLink(String id, String message) {
		this(id, "", message);
	}

	public JQConfirmLink(String id, String title, String message) {
		this(id, title, message, (JQPopupWindow) null);
	}

	/**
	 * When a popup is given, the title defaults to "Confirm". The two shorter constructors use an
	 * empty title and no popup.
	 */
	public JQConfirmLink(String id, String message,
			JQPopupWindow messageBox) {
		this(id, "Confirm", message, messageBox);
	}

	public JQConfirmLink(String id, String title, String message,
			JQPopupWindow messageBox) {
		this(id, (IModel) null, title, message, messageBox);
	}

	public JQConfirmLink(String id, IModel model, String title,
			String message, JQPopupWindow messageBox) {
		super(id, model);
		add(new ConfirmationBehavior(messageBox, title, message));
	}
}
