/*
 * A Wicket panel for one test row. It shows the name anchor, run counts, diff status, test list,
 * duration, the namespace and class filter links, a status label, and an HTML block of error
 * messages with stack traces. formatStacktrace builds that block; when it returns null, the
 * message component is added but hidden.
 */
package com.welremex.quickbuild.plugin.report.mstest.renderer;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class TestDetailsColumnPanel extends Panel {

	private static final long serialVersionUID = 1L;

	public TestDetailsColumnPanel(String id, TestDetailsColumn column, IModel<ItemContext> model) {
		super(id, model);
		
		ItemContext context = model.getObject();
		DataRow row = context.getDataRow();
		
		WebMarkupContainer anchor = new WebMarkupContainer("anchor");
		anchor.add(new AttributeModifier("name", Model.of(row.getValueAsString("id"))));
		anchor.add(new Label("testName", row.getValueAsString("testName"))
			.setRenderBodyOnly(true));
		add(anchor);
		
		int totalRuns = row.getInt("totalRuns");
		// The total is shown only when the test ran more than once.
		add(new Label("totalRuns", String.valueOf(totalRuns)).setVisible(totalRuns>1));
		add(new Label("passedRuns", row.getValueAsString("passedRuns")));
		add(new Label("failedRuns", row.getValueAsString("failedRuns")));
		add(new Label("diffStatus", row.getValueAsString("diffStatus")));
		add(new Label("testList", row.getValueAsString("testList"))
			.setRenderBodyOnly(true));
		add(new Label("duration", row.getValueAsString("duration"))
			.setEscapeModelStrings(true));
		add(column.nsLinkItem.createComponent("namespaceLink", model));
		add(column.classLinkItem.createComponent("classLink", model));
		
		String status = row.getValueAsString("status");
		Label statusLabel = new Label("status", status);
		// The status text, lowercased, is appended as an extra CSS class. For example, "FAIL" adds
		// the class "fail".
		statusLabel.add(new AttributeAppender("class", Model.of(status.toLowerCase()), " "));
		add(statusLabel);
		
		// the message markup is already HTML-escaped in formatStacktrace
		String str = formatStacktrace(row);
		if (Strings.isNullOrEmpty(str)) {
			add(new WebMarkupContainer("message").setVisible(false));
		} else {
			// Escaping is turned off here because formatStacktrace already escaped each message
			// and stack trace.
			add(new Label("message", str)
				.setEscapeModelStrings(false));
		}
	}

	@SuppressWarnings("unchecked")
	private String formatStacktrace(DataRow row) {
		List<String> errorMessages = (List<String>) row.getValue("errorMessage");
		List<String> stacktraces = (List<String>) row.getValue("stacktrace");
		StringBuffer sb = new StringBuffer();
		// At most the first 5 messages are rendered.
		int size = Math.min(errorMessages.size(), 5);
		for (int i=0; i<size; i++) {
			String msg = errorMessages.get(i);
			if (Strings.isNullOrEmpty(msg))
				msg = "";
			String stack;
			// The stacktrace list can be shorter than the message list, so a missing stack trace
			// is treated as empty.
			if (i<stacktraces.size())
				stack = stacktraces.get(i);
			else
				stack = "";
			
			// A pair where both the message and the stack trace are empty adds nothing.
			if (!Strings.isNullOrEmpty(msg) || !Strings.isNullOrEmpty(stack)) {
				if (errorMessages.size() > 1)
					sb.append("<li>");
				
				sb.append("<pre>" + StringEscapeUtils.escapeHtml(msg) + "</pre>");
				sb.append("<pre>" + StringEscapeUtils.escapeHtml(stack) + "</pre>");
				
				if (errorMessages.size() > 1)
					sb.append("</li>");
			}
		}
		String str = sb.toString();
		// An empty result becomes null so the caller can hide the message block.
		if (Strings.isNullOrEmpty(str))
			return null;
		
		if (errorMessages.size() > 1) {
			str = "<ol>" + str + "</ol>";
		}
		// For example, 7 messages render the first 5 as an ordered list and then add "<p>...</p>".
		if (errorMessages.size() > 5)
			str += "<p>...</p>";
		
		return str;
	}

}
