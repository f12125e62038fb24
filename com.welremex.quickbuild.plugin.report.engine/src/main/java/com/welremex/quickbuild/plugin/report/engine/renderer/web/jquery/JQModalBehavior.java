package com.welremex.quickbuild.plugin.report.engine.renderer.web.jquery;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.AbstractBehavior;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.request.resource.CssResourceReference;
import org.apache.wicket.request.resource.JavaScriptResourceReference;
import org.apache.wicket.request.resource.ResourceReference;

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

	private final static ResourceReference JQMODAL_JS = new JavaScriptResourceReference(JQModalBehavior.class, "jqmodal.js");

	private final static ResourceReference JQMODAL_CSS = new CssResourceReference(JQModalBehavior.class, "jqmodal.css");

	public JQModalBehavior() {
		super();
	}

	@Override
	public final void renderHead(Component component, IHeaderResponse response) {
		response.renderJavaScriptReference(JQMODAL_JS);
		response.renderCSSReference(JQMODAL_CSS);

		onRenderHead(response);
	}

	public void onRenderHead(IHeaderResponse response) {
		// overwrite this method in your own class to render the parts you need
	}
}
