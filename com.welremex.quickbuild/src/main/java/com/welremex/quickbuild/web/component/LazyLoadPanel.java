package com.welremex.quickbuild.web.component;

import org.apache.wicket.extensions.ajax.markup.html.AjaxLazyLoadPanel;

/**
 * Renders a loading indicator first and replaces it through Ajax with the component of
 * getLazyLoadComponent, so slow content does not hold up the page. Uses the markup of
 * AjaxLazyLoadPanel.
 */
@SuppressWarnings("serial")
public abstract class LazyLoadPanel extends AjaxLazyLoadPanel {

	public LazyLoadPanel(String id) {
		super(id);
	}

}
