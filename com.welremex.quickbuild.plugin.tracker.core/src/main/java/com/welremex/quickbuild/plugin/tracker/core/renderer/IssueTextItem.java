/*
 * Turns an issue cell's text into a link that opens the issue in the tracker in a new window. The
 * link target comes from the ISSUE_URL pattern that IssueReportPanel puts into the item context.
 * The lowercased issue status and the item's CSS become the link's classes. Every piece is escaped
 * before the markup is assembled, because the label is rendered without escaping.
 */
package com.welremex.quickbuild.plugin.tracker.core.renderer;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.TextItem;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;

public class IssueTextItem extends TextItem {

	private static final long serialVersionUID = 1L;

	public IssueTextItem(AbstractRenderer renderer) {
		super(renderer);
	}

	public Component createComponent(String id, IModel<ItemContext> model) {
		ItemContext context = model.getObject();
		String text = super.getText(context);
		
		String issueUrl = (String) context.get("ISSUE_URL");
		DataRow row = context.getDataRow();
		String issueKey = row.getValueAsString("issueKey");
		
		// Falls back to "#" when the context carries no URL pattern.
		String href = "#";
		if (!Strings.isNullOrEmpty(issueUrl))
			href = issueUrl.replace("$KEY", issueKey);
		
		String status = row.getValueAsString("status");
		String css = this.getCss();
		if (css == null)
			css = "";
		// The status is lowercased to form a CSS class, so "Open" becomes "open" next to
		// issue-link and issue-status.
		text = new StringBuffer()
				.append("<a href='")
				.append(escape(href))
				.append("' target='_blank' class='issue-link issue-status ")
				.append(escape(status == null ? null : status.toLowerCase())).append(" " + escape(css) + "'>")
				.append(escape(text))
				.append("</a>")
				.toString();
		// Escaping is turned off because the markup is built here and each inserted value has
		// already been escaped.
		return new Label(id, text).setEscapeModelStrings(false);
	}

	/**
	 * Null becomes an empty string, so a missing status or CSS value leaves no text in the
	 * attribute.
	 */
	private static String escape(String value) {
		if (value == null)
			return "";
		return org.apache.wicket.util.string.Strings.escapeMarkup(value).toString();
	}
}
