/*
 * Renders one issue cell from the row's issue key and the context's URL template. The result is
 * either the plain escaped key or HTML that marks the issue status. Text is escaped here, so the
 * label turns off Wicket escaping.
 */
package com.welremex.quickbuild.plugin.tracker.bugzilla.renderer;

import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.tracker.core.renderer.IssueTextItem;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;
import org.apache.wicket.util.string.Strings;

public class TicketIdItem extends IssueTextItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Chooses between a link and a plain span, and applies only when a URL template is present.
	 */
	@Alias(name = "asLink")
	private boolean asLink = true;
	
	public TicketIdItem(AbstractRenderer renderer) {
		super(renderer);
	}

	@Override
	public Component createComponent(String id,	IModel<ItemContext> model) {
		ItemContext context = model.getObject();
		DataRow row = context.getDataRow();
		String issueKey = row.getValueAsString("issueKey");
		String issueUrl = (String) context.get("ISSUE_URL");
		
		// Without a URL template, the asLink flag and the status are ignored and only the key is
		// shown.
		if (StringUtils.isEmpty(issueUrl)) {
			issueUrl = escape(issueKey);
		} else {
			// $KEY is replaced before escaping, so the template base?id=$KEY with key 42 gives the
			// href base?id=42.
			issueUrl = escape(issueUrl.replace("$KEY", issueKey));
			
			StringBuffer sb = new StringBuffer();
			// the lower-cased status doubles as a css class
			String status = escape(StringUtils.defaultString(row.getValueAsString("status")).toLowerCase());
			String text = escape(getText(context));
			String css = getCss();
			if (css == null)
				css = "";
			if (isAsLink()) {
				// A null css was turned into an empty string here, so the class list then ends
				// with a space.
				sb.append("<a class=\"issue-link issue-status ").append(status).append(" " + css).append("\" href=\"").append(issueUrl).append("\">").append(text).append("</a>");
			} else {
				sb.append("<span class=\"issue-status ").append(status).append(" " + css).append("\">")
						.append(text)
						.append("</span>");
			}
			issueUrl = sb.toString();
		}
		
		// Escaping is off because the key, URL, status and text were escaped above.
		return new Label(id, issueUrl).setEscapeModelStrings(false);
	}

	private static String escape(String value) {
		return value == null ? null : Strings.escapeMarkup(value).toString();
	}

	public boolean isAsLink() {
		return asLink;
	}

	public void setAsLink(boolean asLink) {
		this.asLink = asLink;
	}
}
