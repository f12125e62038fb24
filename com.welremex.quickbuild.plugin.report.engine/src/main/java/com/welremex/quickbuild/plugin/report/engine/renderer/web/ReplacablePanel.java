/*
 * Holds one child slot with the id "content". The slot starts as a hidden placeholder and can be
 * swapped for a real component, then re-rendered through an Ajax request.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.web;

import org.apache.wicket.Component;
import org.apache.wicket.WicketRuntimeException;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class ReplacablePanel extends Panel {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 * 
	 * @param id
	 *            id of this component
	 */
	public ReplacablePanel(final String id) {
		this(id, null);
	}

	public ReplacablePanel(final String id, final IModel model) {
		super(id, model);
		// Versioning is off, so content swaps are not recorded as page versions.
		setVersioned(false);
		setOutputMarkupId(true);
		add(new WebMarkupContainer("content").setOutputMarkupId(true)
				.setVisible(false));
	}

	/**
	 * The component must already carry the id "content", or a WicketRuntimeException is thrown.
	 * The placeholder tag lets it be hidden later and still be found by Ajax updates.
	 */
	public void setContent(Component component) {
		if (!component.getId().equals(getContentId()))
			throw new WicketRuntimeException("Replacable Panel Id is wrong!");
		component.setOutputMarkupPlaceholderTag(true);
		component.setOutputMarkupId(true);
		component.setVisible(true);
		replace(component);
	}

	/**
	 * Adds the whole panel to the Ajax target; a null target does nothing.
	 */
	public void show(AjaxRequestTarget target) {
		if (target != null)
			target.addComponent(this);
	}

	public String getContentId() {
		return "content";
	}

	public Component getContent() {
		return get(getContentId());
	}
}
