/*
 * Renders a text model as escaped html in which each line break becomes a br tag.
 */
package com.welremex.quickbuild.web.component;

import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.markup.html.WebComponent;
import org.apache.wicket.markup.parser.XmlTag.TagType;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.string.Strings;

/**
 * Shows a plain text, escaped, with its line breaks kept. A null text shows nothing.
 */
@SuppressWarnings("serial")
public class MultilineText extends WebComponent {

	public MultilineText(String id, String text) {
		super(id, Model.of(text));
	}

	public MultilineText(String id, IModel<String> textModel) {
		super(id, textModel);
	}

	@Override
	protected void onComponentTag(ComponentTag tag) {
		super.onComponentTag(tag);
		// A self-closing tag in the markup is made an open tag so a body can be written into it.
		if (tag.isOpenClose())
			tag.setType(TagType.OPEN);
	}

	@Override
	public void onComponentTagBody(MarkupStream markupStream, ComponentTag openTag) {
		String text = (String) getDefaultModelObject();
		String html;
		// Escaping comes before the replace, so the inserted br tags stay markup; both \n and \r\n
		// become one br, e.g. "a\r\nb" gives "a<br>b".
		if (text != null) 
			html = Strings.escapeMarkup(text).toString().replaceAll("\r?\n", "<br>");
		else
			html = "";
		replaceComponentTagBody(markupStream, openTag, html);
	}
	
}
