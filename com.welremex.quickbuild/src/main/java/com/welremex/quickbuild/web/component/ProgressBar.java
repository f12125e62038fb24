/*
 * Renders its tag with class progress-bar and the percentage as title, and writes a body span
 * whose width is that percentage.
 */
package com.welremex.quickbuild.web.component;

import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.markup.html.WebComponent;
import org.apache.wicket.markup.parser.XmlTag.TagType;
import org.apache.wicket.model.IModel;

/**
 * A bar filled to the percentage of the model, which is kept within 0 to 100. A null percentage
 * shows an empty bar.
 */
@SuppressWarnings("serial")
public class ProgressBar extends WebComponent {

	public ProgressBar(String id, IModel<Integer> percentModel) {
		super(id, percentModel);
	}

	private int getPercent() {
		Integer percent = (Integer) getDefaultModelObject();
		if (percent == null)
			return 0;
		// Clamped, e.g. 130 gives 100 and -5 gives 0; both the title and the span width use this
		// value.
		return Math.max(0, Math.min(100, percent));
	}
	
	@Override
	protected void onComponentTag(ComponentTag tag) {
		super.onComponentTag(tag);
		// A self-closing tag is made an open tag so the span body can be written into it.
		if (tag.isOpenClose())
			tag.setType(TagType.OPEN);
		String cssClass = tag.getAttribute("class");
		// Keeps any class from the markup, e.g. "small" becomes "small progress-bar".
		tag.put("class", cssClass != null ? cssClass + " progress-bar" : "progress-bar");
		tag.put("title", getPercent() + "%");
	}

	@Override
	public void onComponentTagBody(MarkupStream markupStream, ComponentTag openTag) {
		replaceComponentTagBody(markupStream, openTag, 
				"<span class='progress' style='display:inline-block;width:" + getPercent() + "%;'>&nbsp;</span>");
	}
	
}
