/*
 * Renders an issue-type, priority, status or resolution cell as markup, using the constants that
 * JiraReportPanel fetched from the server. The value expression names the field and must match a
 * RemoteType name, ignoring case. After a failed connection the raw text is shown instead. Every
 * piece of server or cell text is escaped before being joined into the markup, which is why the
 * label's own escaping is turned off.
 */
package com.welremex.quickbuild.plugin.tracker.jira.renderer;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.ImageItem;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;
import org.apache.wicket.util.string.Strings;
import org.swift.common.soap.jira.AbstractRemoteConstant;

public class JiraImageItem extends ImageItem {

	private static final long serialVersionUID = 1L;

	public JiraImageItem(AbstractRenderer renderer) {
		super(renderer);
	}

	@Override
	public Component createComponent(String id, IModel<ItemContext> model) {
		ItemContext context = model.getObject();
		JiraReportPanel panel = (JiraReportPanel) context.getReportPanel();
		
		String value = getText(context);

		String field = getValueExpression();
		// After a connection failure no constants are cached, so the raw cell text goes out
		// through a normal escaping Label.
		if (panel.isConnectionFailed()) {
			return new Label(id, value);
		}

		// valueOf throws IllegalArgumentException if the value expression is not one of the four
		// types, e.g. "priority" maps to PRIORITY but "assignee" fails.
		JiraReportPanel.RemoteType type = JiraReportPanel.RemoteType.valueOf(field.toUpperCase());
		String text = "";
		AbstractRemoteConstant remoteField = panel.getRemoteConstant(field, value);
		// A resolution with no matching constant is shown as "UNRESOLVED" with the extra css class
		// "unresolved". A matched one keeps only the "resolution" class.
		if (type == JiraReportPanel.RemoteType.RESOLUTION) {
			String css = "";
			if (remoteField == null) {
				text = "UNRESOLVED";
				css = "unresolved";
			} else {
				text = escapeMarkup(remoteField.getName());
			}
			text = "<span class=\"resolution " + css + "\">" + text + "</span>";
		} else if (remoteField == null) {
			text = escapeMarkup(value);
		} else {
			text = "<img src=\"" + escapeMarkup(remoteField.getIcon()) + "\" title=\"" + escapeMarkup(remoteField.getName()) + "\" />";
		}
		// Status is the only type that shows its name after the icon.
		if (type == JiraReportPanel.RemoteType.STATUS && remoteField != null)
			text += " " + escapeMarkup(remoteField.getName());
		// Escaping is off because the text is built from pieces already escaped above.
		return new Label(id, text).setEscapeModelStrings(false);
	}

	/**
	 * Passes null through, so a null name becomes the text "null" when concatenated into the
	 * markup.
	 */
	private static String escapeMarkup(String s) {
		if (s == null)
			return null;
		return Strings.escapeMarkup(s).toString();
	}
	
	@Override
	public String getCss() {
		return "aleft";
	}
}
