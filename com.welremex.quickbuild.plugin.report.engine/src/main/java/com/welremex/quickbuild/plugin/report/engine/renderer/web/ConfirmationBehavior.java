/*
 * A Wicket behavior that rewrites a component's onclick so that a click first asks the user to
 * confirm, and the original handler runs only if they agree. Every constructor ends in the
 * three-argument one, which stores a popup window and two models. At render, onComponentTag builds
 * the script from these. With no popup it uses the browser's confirm dialog. With a popup it calls
 * a jQuery messageBox on the popup container's markup id, passing the title, the message and the
 * callback.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.web;

import com.welremex.quickbuild.plugin.report.engine.renderer.web.jquery.JQPopupWindow;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.AbstractBehavior;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class ConfirmationBehavior extends AbstractBehavior {
	
	private static final long serialVersionUID = -8722570128186821630L;
	/**
	 * When null, the browser's confirm dialog is used and the title model is ignored.
	 */
	private JQPopupWindow messageBox;
	private IModel titleModel;
	private IModel messageModel;
	
	public ConfirmationBehavior(String title, String message){
		this(null, title, message);
	}

	public ConfirmationBehavior(IModel titleModel, IModel messageModel){
		this(null, titleModel, messageModel);
	}

	public ConfirmationBehavior(JQPopupWindow messageBox, String message) {
		// The title defaults to the fixed text "Confirm".
		this(messageBox, "Confirm", message);
	}
	
	public ConfirmationBehavior(JQPopupWindow messageBox, String title, String message) {
		this(messageBox, new Model(title), new Model(message));
	}
	
	public ConfirmationBehavior(JQPopupWindow messageBox, IModel titleModel, IModel messageModel) {
		this.messageBox = messageBox;
		this.titleModel = titleModel;
		this.messageModel = messageModel;
	}

    /**
     * The tag's existing onclick becomes the callback run after confirmation. Without one, the
     * callback is "return false;".
     */
    public void onComponentTag(Component component, ComponentTag tag){
    	// This is read before the attribute is overwritten below, so it holds the component's own
    	// handler.
    	CharSequence cs = tag.getString("onclick");
    	if (cs == null)
    		cs = "return false;";
    	
    	if (messageBox == null) {
    		// The handler is wrapped in an anonymous function so that its own return statement
    		// only exits that function. The outer "return false;" then always cancels the default
    		// click.
    		tag.put("onclick", new StringBuilder("if (confirm(\"")
    			.append(messageModel.getObject().toString()).append("\")) { ")
    			.append("(function() { ").append(cs).append("})(); } return false;")
    			.toString());
    		return;
    	}
    	
    	// The returned "return false;" cancels the default click, so the original action runs only
    	// through the message box callback.
    	String script = new StringBuilder("$('#")
    		.append(messageBox.getContainer().getMarkupId())
    		.append("').messageBox(")
    		.append("\"")
    		.append(titleModel.getObject().toString()).append("\", ")
    		.append("\"")
    		.append(messageModel.getObject().toString()).append("\",")
    		.append("function() { ")
    		.append(cs).append("}); return false;")
    		.toString();
    		
    	tag.put("onclick", script);
    }
  }
