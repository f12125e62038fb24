/*
 * Panel showing a label inside a link that the subclass supplies through createLink. createLink is
 * called during construction with id "link".
 */
package com.welremex.quickbuild.plugin.report.engine.web;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public abstract class LinkPanel extends Panel {

	private static final long serialVersionUID = 1L;

	private final AbstractLink link;
	
	protected abstract AbstractLink createLink(String id);
	
	public LinkPanel(String id, String text, boolean escape) {
		this(id, new Model(text), escape);
	}
	
	/**
	 * The model feeds the label text, not the panel. The escape flag decides whether that text is
	 * HTML-escaped.
	 */
	public LinkPanel(String id, IModel model, boolean escape) {
		super(id);
		link = createLink("link");
		link.add(new Label("label", model).setEscapeModelStrings(escape));
		add(link);
	}

	/**
	 * Here the panel holds the model, and the label shows the fixed text.
	 */
	public LinkPanel(String id, String text, IModel model, boolean escape) {
		super(id, model);
		link = createLink("link");
		link.add(new Label("label", text).setEscapeModelStrings(escape));
		add(link);
	}

	public AbstractLink getLink() {
		return link;
	}

}
