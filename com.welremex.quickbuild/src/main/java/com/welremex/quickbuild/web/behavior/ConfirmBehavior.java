package com.welremex.quickbuild.web.behavior;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * Asks the user to confirm before the click on the component takes effect. The message may hold
 * simple html; it is shown as plain text, with paragraphs and line breaks kept.
 */
@SuppressWarnings("serial")
public class ConfirmBehavior extends Behavior {

	private final IModel<String> messageModel;
	
	public ConfirmBehavior(String message) {
		this(Model.of(message));
	}
	
	public ConfirmBehavior(IModel<String> messageModel) {
		this.messageModel = messageModel;
	}

	/**
	 * An Ajax link adds its click behavior in onInitialize, after this one was added: this one moves behind 
	 * the others, so that it writes the tag last.
	 */
	@Override
	public void onConfigure(Component component) {
		super.onConfigure(component);
		List<? extends Behavior> behaviors = component.getBehaviors();
		if (behaviors.get(behaviors.size() - 1) != this) {
			component.remove(this);
			component.add(this);
		}
	}

	/**
	 * The check is put in front of the existing onclick handler, which the component and the behaviors
	 * before this one (such as the Ajax behavior of an Ajax link) have set already.
	 */
	@Override
	public void onComponentTag(Component component, ComponentTag tag) {
		super.onComponentTag(component, tag);
		
		String message = messageModel.getObject();
		if (message == null)
			return;
		message = message.replaceAll("(?i)<br\\s*/?>|</p>\\s*", "\n").replaceAll("<[^>]*>", "");
		message = StringEscapeUtils.unescapeHtml(message).trim();
		
		// Quotes and ampersands are written as escapes, so the script is safe inside the attribute.
		String escaped = StringEscapeUtils.escapeJavaScript(message)
				.replace("\\\"", "\\x22").replace("\\'", "\\x27").replace("&", "\\x26")
				.replace("<", "\\x3c").replace(">", "\\x3e");
		String script = "if (!confirm('" + escaped + "')) return false;";
		String onclick = tag.getAttribute("onclick");
		if (onclick != null)
			script += onclick;
		tag.put("onclick", script);
	}

	@Override
	public void detach(Component component) {
		messageModel.detach();
		super.detach(component);
	}
	
}
