package com.welremex.quickbuild.web.component.dialog;

import com.welremex.quickbuild.web.behavior.PopupBehavior;
import com.welremex.quickbuild.web.page.BasePage;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.request.resource.JavaScriptResourceReference;
import org.apache.wicket.request.resource.ResourceReference;

/**
 * A modal dialog opened through Ajax. Its content is created when it opens, and it lives in the
 * dialogs repeater of BasePage until it is closed, either from the server with
 * {@link #close(AjaxRequestTarget, Component)} or by the user in the browser.
 */
@SuppressWarnings("serial")
public abstract class Dialog implements Serializable {

	static final ResourceReference SCRIPT = new JavaScriptResourceReference(PopupBehavior.class, "behaviors.js");
	
	private final String title;
	
	private int width;
	
	private String dialogClass;
	
	private boolean resizable = true;
	
	private DialogPanel dialogPanel;
	
	public Dialog(String title) {
		this.title = title;
	}
	
	/**
	 * Width in pixels; 0 (the default) lets the dialog size itself.
	 */
	public Dialog width(int width) {
		this.width = width;
		return this;
	}
	
	/**
	 * CSS class added to the dialog.
	 */
	public Dialog dialogClass(String dialogClass) {
		this.dialogClass = dialogClass;
		return this;
	}
	
	public Dialog resizable(boolean resizable) {
		this.resizable = resizable;
		return this;
	}
	
	/**
	 * Creates the content of the dialog.
	 * 
	 * @param componentId
	 * 			id the content must use
	 */
	protected abstract Component render(String componentId);
	
	public void open(AjaxRequestTarget target) {
		RepeatingView dialogs = ((BasePage) target.getPage()).getDialogs();
		dialogPanel = new DialogPanel(dialogs.newChildId(), this);
		dialogs.add(dialogPanel);
		
		// The placeholder is created inline, as the script may not be loaded yet at this point.
		target.prependJavaScript(String.format("if (!document.getElementById('%s')) $('body').append('<div id=\\'%s\\'></div>');", 
				dialogPanel.getMarkupId(), dialogPanel.getMarkupId()));
		target.add(dialogPanel);
		target.appendJavaScript(String.format("qbDialog.open('%s', '%s', '%s', %d, '%s', %b);", 
				dialogPanel.getMarkupId(), 
				StringEscapeUtils.escapeJavaScript(dialogPanel.getPageRelativePath()), 
				StringEscapeUtils.escapeJavaScript(title), 
				width, 
				dialogClass != null ? StringEscapeUtils.escapeJavaScript(dialogClass) : "", 
				resizable));
	}
	
	/**
	 * Closes this dialog, if it is open.
	 */
	public void close(AjaxRequestTarget target) {
		if (dialogPanel != null) {
			close(target, dialogPanel);
			dialogPanel = null;
		}
	}
	
	/**
	 * Closes the dialog holding the component, which may be the dialog content or any component
	 * inside it. Does nothing when the component is not inside a dialog.
	 */
	public static void close(AjaxRequestTarget target, Component component) {
		DialogPanel panel;
		if (component instanceof DialogPanel)
			panel = (DialogPanel) component;
		else
			panel = component.findParent(DialogPanel.class);
		if (panel != null) {
			target.appendJavaScript(String.format("qbDialog.close('%s');", panel.getMarkupId()));
			panel.remove();
		}
	}
	
	/**
	 * Closes the dialog opened last, if any.
	 */
	public static void closeTopmost(AjaxRequestTarget target) {
		Component topmost = null;
		for (Component dialog: ((BasePage) target.getPage()).getDialogs())
			topmost = dialog;
		if (topmost != null)
			close(target, topmost);
	}
	
}
