/*
 * A popup window preset with an info image and a message label in its content slot; setMessage can
 * later replace the label's model.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.web.jquery;

import com.welremex.quickbuild.web.component.StaticImage;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.Model;

/**
 * Simple modal messagebox.
 *
 */
public class MessageBox extends JQPopupWindow {

	/** For serialization. */
	private static final long serialVersionUID = -259580162724316802L;

	private Label messageLabel;
	
	/**
	 * Constructor.
	 * 
	 * @param id Component id.
	 */
	public MessageBox(final String id, final String message) {
		// Defaults the title to "Information".
		this(id, "Information", message);
	}

	/**
	 * Constructor.
	 * 
	 * @param id Component id.
	 */
	public MessageBox(final String id, final String title, final String message) {
		super(id, title);
		
		// The container must use getContentId() so that setContent accepts it.
		WebMarkupContainer content = new WebMarkupContainer(getContentId());
		
		messageLabel = new Label("messageLabel", message);
		// Escaping is off, so the message is rendered as HTML.
		messageLabel.setEscapeModelStrings(false);
		
		content.add(new StaticImage("messageImage", "/images/global/messagebox_info.gif"));
		
		content.add(messageLabel);
		setContent(content);
	}
	
	public void setMessage(String message){
		// Only changes the model. The new text appears when the content is next rendered, for
		// example through show.
		messageLabel.setDefaultModel(new Model(message));
	}
}
