package com.welremex.quickbuild.web.behavior;

import com.welremex.quickbuild.web.page.BasePage;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.request.resource.JavaScriptResourceReference;
import org.apache.wicket.request.resource.ResourceReference;

/**
 * Shows a popup next to the component it is added to (the trigger), on click or, in hover mode,
 * when the mouse is over the trigger. The popup component is only created when it is shown: the
 * browser asks BasePage to load it, which calls {@link #loadPopup(AjaxRequestTarget)}. The popup
 * lives in the popups repeater of BasePage, marked with the trigger in BasePage.TRIGGER, until it
 * is hidden again or the page is rendered anew.
 */
@SuppressWarnings("serial")
public abstract class PopupBehavior extends Behavior {

	static final ResourceReference SCRIPT = new JavaScriptResourceReference(PopupBehavior.class, "behaviors.js");
	
	private Component trigger;
	
	private boolean hoverMode;
	
	private Alignment alignment = new Alignment(0, 100, 0, 0);
	
	/**
	 * Creates the popup component.
	 * 
	 * @param componentId
	 * 			id the popup component must use
	 */
	protected abstract Component getPopup(String componentId);
	
	/**
	 * In hover mode the popup shows while the mouse is over the trigger or the popup. Otherwise a
	 * click on the trigger toggles it, and a click elsewhere hides it.
	 */
	public PopupBehavior hoverMode(boolean hoverMode) {
		this.hoverMode = hoverMode;
		return this;
	}
	
	public PopupBehavior alignment(Alignment alignment) {
		this.alignment = alignment;
		return this;
	}
	
	@Override
	public void bind(Component component) {
		super.bind(component);
		trigger = component;
		component.setOutputMarkupId(true);
	}

	@Override
	public void renderHead(Component component, IHeaderResponse response) {
		super.renderHead(component, response);
		response.renderJavaScriptReference(SCRIPT);
		response.renderOnDomReadyJavaScript(String.format("qbPopup.bind('%s', '%s', %b);", 
				component.getMarkupId(), 
				StringEscapeUtils.escapeJavaScript(component.getPageRelativePath()), 
				hoverMode));
	}

	/**
	 * Creates the popup, adds it to the page and shows it in the browser. A popup this trigger
	 * loaded before is dropped first.
	 */
	public void loadPopup(AjaxRequestTarget target) {
		unloadPopup();
		
		BasePage page = (BasePage) trigger.getPage();
		Component popup = getPopup(page.getPopups().newChildId());
		popup.setOutputMarkupId(true);
		popup.setMetaData(BasePage.TRIGGER, trigger);
		page.getPopups().add(popup);
		
		// The placeholder is created inline, so the Ajax response does not depend on script order.
		target.prependJavaScript(String.format("if (!document.getElementById('%s')) $('body').append('<div id=\\'%s\\'></div>');", 
				popup.getMarkupId(), popup.getMarkupId()));
		target.add(popup);
		target.appendJavaScript(String.format("qbPopup.show('%s', '%s', %b, %s, %d, %d, %d, %d);", 
				trigger.getMarkupId(), popup.getMarkupId(), hoverMode, 
				alignment.getMarkupId() != null ? "'" + alignment.getMarkupId() + "'" : "null", 
				alignment.getTargetX(), alignment.getTargetY(), alignment.getPopupX(), alignment.getPopupY()));
	}
	
	/**
	 * Drops the popup of this trigger from the page, if one is loaded. The browser is not told; it
	 * has hidden the popup already, or the page is rendered anew.
	 */
	public void unloadPopup() {
		Component popup = findPopup();
		if (popup != null)
			popup.remove();
	}
	
	/**
	 * Hides the popup in the browser and drops it from the page.
	 */
	public void closePopup(AjaxRequestTarget target) {
		Component popup = findPopup();
		if (popup != null) {
			target.appendJavaScript(String.format("qbPopup.closed('%s', '%s');", 
					trigger.getMarkupId(), popup.getMarkupId()));
			popup.remove();
		}
	}
	
	private Component findPopup() {
		BasePage page = trigger.findParent(BasePage.class);
		if (page == null || page.getPopups() == null)
			return null;
		for (Component popup: page.getPopups()) {
			if (popup.getMetaData(BasePage.TRIGGER) == trigger)
				return popup;
		}
		return null;
	}
	
	/**
	 * Where the popup is placed. A point of the popup, given in percent of its width and height,
	 * is put onto a point of the target, given in percent of the target's width and height. The
	 * target is the trigger unless the markup id of another element is given. The default puts
	 * the top left corner of the popup at the bottom left corner of the target.
	 */
	public static class Alignment implements Serializable {
		
		private final String markupId;
		
		private final int targetX;
		
		private final int targetY;
		
		private final int popupX;
		
		private final int popupY;
		
		public Alignment(String markupId) {
			this(markupId, 0, 100, 0, 0);
		}
		
		public Alignment(int targetX, int targetY, int popupX, int popupY) {
			this(null, targetX, targetY, popupX, popupY);
		}
		
		public Alignment(String markupId, int targetX, int targetY, int popupX, int popupY) {
			this.markupId = markupId;
			this.targetX = targetX;
			this.targetY = targetY;
			this.popupX = popupX;
			this.popupY = popupY;
		}

		public String getMarkupId() {
			return markupId;
		}

		public int getTargetX() {
			return targetX;
		}

		public int getTargetY() {
			return targetY;
		}

		public int getPopupX() {
			return popupX;
		}

		public int getPopupY() {
			return popupY;
		}
		
	}
	
}
