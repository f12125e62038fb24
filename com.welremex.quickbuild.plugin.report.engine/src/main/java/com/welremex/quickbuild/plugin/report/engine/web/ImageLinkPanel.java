/*
 * Panel that puts a static image, whose path comes from a model, inside a link made by the
 * subclass. createLink is called from the constructor with id "link", so it runs before subclass
 * fields are initialized.
 */
package com.welremex.quickbuild.plugin.report.engine.web;

import com.welremex.quickbuild.web.component.StaticImage;

import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public abstract class ImageLinkPanel extends Panel {

	private static final long serialVersionUID = 1L;

	private final AbstractLink link;
	
	protected abstract AbstractLink createLink(String id);
	
	public ImageLinkPanel(String id, IModel imagePathModel) {
		// The panel itself gets a null model; only the image path comes from a model.
		this(id, null, imagePathModel);
	}
	
	public ImageLinkPanel(String id, IModel model, IModel imagePathModel) {
		super(id, model);
		link = createLink("link");
		add(link);
		StaticImage gif = new StaticImage("image", imagePathModel);
		link.add(gif);
	}
	
	
}
