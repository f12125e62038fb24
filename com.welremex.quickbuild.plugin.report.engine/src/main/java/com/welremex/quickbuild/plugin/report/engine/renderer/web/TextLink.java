package com.welremex.quickbuild.plugin.report.engine.renderer.web;

import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public abstract class TextLink extends Link {

	private IModel labelModel;

	/** Serial version id. */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * 
	 * @param id
	 *            See Component constructor
	 * @param model
	 *            the model of the link
	 * @param labelString
	 *            the text shown as the link body
	 */
	public TextLink(final String id, final IModel model,
			final String labelString) {
		this(id, new Model(labelString), model);
	}

	/**
	 * Constructor
	 * 
	 * @param id
	 *            See Component constructor
	 */
	public TextLink(final String id, final String labelString) {
		this(id, (IModel) null, labelString);
	}

	public TextLink(final String id, final IModel labelModel) {
		this(id, labelModel, (IModel) null);
	}

	public TextLink(final String id, final IModel labelModel,
			final IModel model) {
		super(id, model);
		this.labelModel = labelModel;
	}

	/**
	 * @see org.apache.wicket.markup.html.link.Link#onComponentTagBody(org.apache.wicket.markup.MarkupStream,
	 *      org.apache.wicket.markup.ComponentTag)
	 */
	protected void onComponentTagBody(final MarkupStream markupStream,
			final ComponentTag openTag) {
		// Replace the tag body with the label text
		replaceComponentTagBody(markupStream, openTag,
				(String) labelModel.getObject());
	}

}
