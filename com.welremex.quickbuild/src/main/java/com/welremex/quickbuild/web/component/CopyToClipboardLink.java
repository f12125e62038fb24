/*
 * Gives its tag an onclick script that copies the model text to the clipboard, using the browser
 * Clipboard API when present and otherwise a temporary textarea with execCommand('copy').
 */
package com.welremex.quickbuild.web.component;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.IModel;

/**
 * Copies a text to the clipboard of the browser when clicked.
 */
@SuppressWarnings("serial")
public class CopyToClipboardLink extends WebMarkupContainer {

	public CopyToClipboardLink(String id, IModel<String> textModel) {
		super(id, textModel);
	}

	@Override
	protected void onComponentTag(ComponentTag tag) {
		super.onComponentTag(tag);
		
		String text = (String) getDefaultModelObject();
		// A null model text copies an empty string.
		if (text == null)
			text = "";
		// Quotes and ampersands are written as escapes, so the script is safe inside the attribute.
		String escaped = StringEscapeUtils.escapeJavaScript(text)
				.replace("\\\"", "\\x22").replace("\\'", "\\x27").replace("&", "\\x26")
				.replace("<", "\\x3c").replace(">", "\\x3e");
		// The script returns false so a click on an anchor does not follow its href.
		tag.put("onclick", "var text = '" + escaped + "'; " 
				+ "if (navigator.clipboard) {navigator.clipboard.writeText(text);} else {"
				+ "var area = document.createElement('textarea'); area.value = text; document.body.appendChild(area); "
				+ "area.select(); document.execCommand('copy'); document.body.removeChild(area);} return false;");
		// A title or href already in the markup is kept; only missing ones get defaults, and href
		// "#" is added only to anchor tags.
		if (tag.getAttribute("title") == null)
			tag.put("title", "Copy to clipboard");
		if (tag.getName().equalsIgnoreCase("a") && tag.getAttribute("href") == null)
			tag.put("href", "#");
	}
	
}
