/*
 * Wraps a single internal image and sets its title attribute to the given text; the two-argument
 * constructor passes null as that text.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.welremex.quickbuild.web.component.InternalImage;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;

public class ImageItemPanel extends Panel{
	private static final long serialVersionUID = 1L;

	public ImageItemPanel(String id, String imagePath) {
		this(id, null, imagePath);
	}
	
	public ImageItemPanel(String id, String text, String imagePath) {
		super(id);
		InternalImage image = new InternalImage("image", imagePath);
		image.add(new AttributeModifier("title", Model.of(text)));
		add(image);
	}
}
