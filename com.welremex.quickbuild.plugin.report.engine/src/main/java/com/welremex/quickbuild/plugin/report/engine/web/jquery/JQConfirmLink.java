/*
 * An abstract Ajax link that attaches a ConfirmBehavior built from a message model when it is
 * initialized, while subclasses supply onClick.
 */
package com.welremex.quickbuild.plugin.report.engine.web.jquery;

import com.welremex.quickbuild.web.behavior.ConfirmBehavior;

import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public abstract class JQConfirmLink<T> extends AjaxLink<T> {
	private static final long serialVersionUID = 1L;
	private final IModel<String> messageModel;
	
	public JQConfirmLink(String id, String message) {
		this(id, Model.of(message));
	}
	
	public JQConfirmLink(String id, IModel<String> messageModel) {
		// The link model is null when only a message is given.
		this(id, messageModel, null);
	}
	
	public JQConfirmLink(String id, IModel<String> messageModel, IModel<T> model) {
		super(id, model);
		this.messageModel = messageModel;
	}
	
	@Override
	public void onInitialize() {
		super.onInitialize();
		
		add(new ConfirmBehavior(messageModel));
	}
	
	@Override
	public void onDetach() {
		// The message model is detached along with the link, so it holds no loaded value between
		// requests.
		if (messageModel != null)
			messageModel.detach();
		
		super.onDetach();
	}

}
