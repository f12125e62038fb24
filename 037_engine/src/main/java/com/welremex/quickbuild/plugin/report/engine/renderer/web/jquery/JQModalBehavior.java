package com.welremex.quickbuild.plugin.report.engine.renderer.web.jquery;

import org.apache.wicket.ResourceReference;
import org.apache.wicket.behavior.AbstractBehavior;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.markup.html.resources.JavascriptResourceReference;

/**
 * This behavior adds the required JS imports to display items as a jQuery modal
 * div on the page.
 * 
 */
public class JQModalBehavior extends AbstractBehavior {
	/*
	 * For serialization.
	 */
	private static final long serialVersionUID = -2985692218631872174L;

	private final static ResourceReference JQMODAL_JS = new JavascriptResourceReference(JQModalBehavior.class, "jqmodal.js");

	private final static ResourceReference JQMODAL_CSS = new ResourceReference(JQModalBehavior.class, "jqmodal.css");

	public JQModalBehavior() {
		super();
	}

	@Override
	public final void renderHead(IHeaderResponse response) {
		response.renderJavascriptReference(JQMODAL_JS);
		response.renderCSSReference(JQMODAL_CSS);

		onRenderHead(response);
	}

	public void onRenderHead(IHeaderResponse response) {
		// overwrite this method in your own class to render the parts you need
	}
}
