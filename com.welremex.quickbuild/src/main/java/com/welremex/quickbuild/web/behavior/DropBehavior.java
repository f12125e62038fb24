package com.welremex.quickbuild.web.behavior;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.IHeaderResponse;

/**
 * Makes the component a drop target for components with a DragBehavior. The browser reports a
 * drop to BasePage, which calls {@link #onDropped(AjaxRequestTarget, String)}.
 */
@SuppressWarnings("serial")
public abstract class DropBehavior extends Behavior {

	private final String accept;
	
	/**
	 * @param accept
	 * 			jQuery selector the dragged element must match, for instance "#workflow *"
	 */
	public DropBehavior(String accept) {
		this.accept = accept;
	}
	
	@Override
	public void bind(Component component) {
		super.bind(component);
		component.setOutputMarkupId(true);
	}

	@Override
	public void renderHead(Component component, IHeaderResponse response) {
		super.renderHead(component, response);
		response.renderJavaScriptReference(PopupBehavior.SCRIPT);
		response.renderOnDomReadyJavaScript(String.format("qbDnd.drop('%s', '%s', '%s');", 
				component.getMarkupId(), 
				StringEscapeUtils.escapeJavaScript(component.getPageRelativePath()), 
				StringEscapeUtils.escapeJavaScript(accept)));
	}

	/**
	 * @param dragData
	 * 			drag data of the DragBehavior of the dropped component
	 */
	public abstract void onDropped(AjaxRequestTarget target, String dragData);
	
}
