/*
 * Builds the detail panel for one test row: run name, status with a matching CSS class, diff
 * status, committers, namespace and fixture filter links, warnings and exception details. Optional
 * parts are hidden when their value is null or empty. Text that has to carry markup is escaped by
 * hand, and Wicket's own escaping is then turned off for it.
 */
package com.welremex.quickbuild.plugin.report.mbunit.renderer;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class TestDetailsColumnPanel extends Panel {

	private static final long serialVersionUID = 1L;

	public TestDetailsColumnPanel(String id, TestDetailsColumn column, IModel<ItemContext> model) {
		super(id);
		
		ItemContext context = model.getObject();
		DataRow row = context.getDataRow();
		
		add(new Label("runName", row.getValueAsString("runName")));

		String status = row.getValueAsString("status");
		// The status is cut with firstOf(status, 4) before display, and the same short text also
		// names the CSS class.
		status = ReportUtils.firstOf(status, 4);
		Label statusLabel = new Label("status", status);
		// AttributeAppender adds the lowercased status to any existing class value, separated by a
		// space, instead of replacing that value.
		statusLabel.add(new AttributeAppender("class", Model.of(status.toLowerCase()), " "));
		add(statusLabel);
		
		add(new Label("diffStatus", row.getValueAsString("diffStatus")));
		
		String committers = row.getValueAsString("committers");
		add(new Label("committers", committers).setVisible(!Strings.isNullOrEmpty(committers)));
		
		add(column.namespaceLinkItem.createComponent("namespaceLink", model));
		add(column.fixtureLinkItem.createComponent("fixtureLink", model));

		@SuppressWarnings("unchecked")
		List<String> warnings = (List<String>)row.getValue("warnings");
		// An empty list still needs a component for the warnings id, so a hidden container takes
		// its place.
		if (warnings.isEmpty()) {
			add(new WebMarkupContainer("warnings").setVisible(false));
		} else {
			StringBuffer sb = new StringBuffer();
			for (String each: warnings) {
				// Null or empty warnings are skipped, and the rest are HTML-escaped before being
				// wrapped in div tags.
				if (!Strings.isNullOrEmpty(each))
					sb.append("<div>").append(StringEscapeUtils.escapeHtml(each)).append("</div>");
			}
			// Escaping is off because the string already holds escaped text inside div markup.
			add(new Label("warnings", sb.toString()).setEscapeModelStrings(false));
		}
		
		String text = row.getValueAsString("exceptionType");
		add(new Label("exceptionType", text).setVisible(!Strings.isNullOrEmpty(text)));
		text = row.getValueAsString("exceptionMessage");
		// The message and stack are escaped by hand and put inside pre so their line breaks show,
		// and Wicket escaping is then turned off so the tags render.
		add(new Label("exceptionMessage", "<pre>" + StringEscapeUtils.escapeHtml(text) + "</pre>").setEscapeModelStrings(false).setVisible(!Strings.isNullOrEmpty(text)));
		text = row.getValueAsString("exceptionSource");
		add(new Label("exceptionSource", text).setVisible(!Strings.isNullOrEmpty(text)));
		text = row.getValueAsString("exceptionStack");
		add(new Label("exceptionStack", "<pre>" + StringEscapeUtils.escapeHtml(text) + "</pre>").setEscapeModelStrings(false).setVisible(!Strings.isNullOrEmpty(text)));
		
	}
}
