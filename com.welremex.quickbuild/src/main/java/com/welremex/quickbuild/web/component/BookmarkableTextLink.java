/*
 * Renders a bookmarkable link to a page class with its parameters, writing a fixed label as the
 * link body in place of whatever body the markup has.
 */
package com.welremex.quickbuild.web.component;

import org.apache.wicket.Page;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.util.string.Strings;

/**
 * A bookmarkable page link showing a text as its body.
 */
@SuppressWarnings("serial")
public class BookmarkableTextLink extends BookmarkablePageLink<Void> {

	private final String label;
	
	public <C extends Page> BookmarkableTextLink(String id, String label, Class<C> pageClass, PageParameters params) {
		super(id, pageClass, params);
		this.label = label;
	}
	
	@Override
	public void onComponentTagBody(MarkupStream markupStream, ComponentTag openTag) {
		String body = label;
		// The label is escaped only while the component escapes model strings, so turning that off
		// lets the label carry markup; a null label skips escaping and goes straight to
		// replaceComponentTagBody.
		if (body != null && getEscapeModelStrings())
			body = Strings.escapeMarkup(body).toString();
		replaceComponentTagBody(markupStream, openTag, body);
	}

}
