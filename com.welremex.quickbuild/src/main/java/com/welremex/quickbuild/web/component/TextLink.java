/*
 * Renders a plain link whose body is the text of a label model, with onClick left to subclasses.
 * The label is read again on each render, and its model is detached together with the link.
 */
package com.welremex.quickbuild.web.component;

import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.string.Strings;

/**
 * A link showing a text as its body.
 */
@SuppressWarnings("serial")
public abstract class TextLink<T> extends Link<T> {

	private final IModel<String> labelModel;
	
	public TextLink(String id, String label) {
		this(id, Model.of(label));
	}
	
	public TextLink(String id, IModel<String> labelModel) {
		super(id);
		this.labelModel = labelModel;
	}

	@Override
	public void onComponentTagBody(MarkupStream markupStream, ComponentTag openTag) {
		String label = labelModel.getObject();
		// Escaping applies only while getEscapeModelStrings is on, so turning it off lets the
		// label carry markup; a null label is passed on unchanged.
		if (label != null && getEscapeModelStrings())
			label = Strings.escapeMarkup(label).toString();
		replaceComponentTagBody(markupStream, openTag, label);
	}

	@Override
	protected void onDetach() {
		labelModel.detach();
		super.onDetach();
	}
	
}
