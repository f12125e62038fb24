/*
 * Builds the details panel for one test method row: an anchor named by the row id, the method
 * signature, the status and diff status, run counts, committers, filter links to test, suite,
 * package and class, dependencies, and exception and stack details. Optional top-level parts are
 * still added but hidden when empty, so every row adds the same set of top-level components.
 */
package com.welremex.quickbuild.plugin.report.testng.renderer;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.plugin.report.testng.DiffStatus;
import com.welremex.quickbuild.plugin.report.testng.TestStatus;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class MethodDetailsColumnPanel extends Panel{
	private static final long serialVersionUID = 1L;

	public MethodDetailsColumnPanel(String id, MethodDetailsColumn column, IModel<ItemContext> rowModel) {
		super(id);
		ItemContext row = rowModel.getObject();
		DataRow dataRow = row.getDataRow();
		
		WebMarkupContainer methodContainer = new WebMarkupContainer("anchor");
		methodContainer.add(new AttributeModifier("name", Model.of(dataRow.getId())));
		// E.g. methodName check with params 1 gives check(1).
		String methodName = dataRow.getString("methodName")+"("+dataRow.getValueAsString("params")+")";
		methodContainer.add(new Label("method", methodName));
		add(methodContainer);
		
		// Both strings must exactly match a constant name, case included, or valueOf throws.
		TestStatus status= TestStatus.valueOf(dataRow.getValueAsString("status"));
		DiffStatus diffStatus = DiffStatus.valueOf(dataRow.getValueAsString("diffStatus"));
		// The status also goes into the CSS class, lowercased and appended with a space; e.g. FAIL
		// adds the class fail.
		add(new Label("status", status.name())
			.add(new AttributeAppender("class", Model.of(status.name().toLowerCase())," ")));
		
		int runs = dataRow.getInt("runs");
		WebMarkupContainer runsContainer = new WebMarkupContainer("runsContainer");
		// Counts appear only for rows with more than one run. The migrator sets runs to 1, so
		// migrated rows hide the container and never add its child labels.
		if (runs > 1) {
			runsContainer.add(new Label("passedRuns", dataRow.getString("passedRuns")));
			runsContainer.add(new Label("failedRuns", dataRow.getString("failedRuns")));
			runsContainer.add(new Label("skippedRuns", dataRow.getString("skippedRuns")));
		} else {
			runsContainer.setVisible(false);
		}
		add(runsContainer);

		// Committers appear only when present and when the diff status is neither UNCHANGED nor
		// NOT_FIXED.
		String committers = dataRow.getValueAsString("committers");
		add(new Label("committers", committers)
				.setVisible(!Strings.isNullOrEmpty(committers) && diffStatus!=DiffStatus.UNCHANGED && diffStatus!=DiffStatus.NOT_FIXED));
		add(new Label("diffStatus", diffStatus.name()));
		
		add(column.testLinkItem.createComponent("testLink", rowModel));
		add(column.suiteLinkItem.createComponent("suiteLink", rowModel));
		add(column.packageLinkItem.createComponent("packageLink", rowModel));
		add(column.classLinkItem.createComponent("classLink", rowModel));

		String value = dataRow.getValueAsString("dependsOnMethods");
		add(new Label("dependsMethods", value).setEscapeModelStrings(true).setVisible(!Strings.isNullOrEmpty(value)));
		value = dataRow.getValueAsString("dependsOnGroups");
		add(new Label("dependsGroups", value).setEscapeModelStrings(true).setVisible(!Strings.isNullOrEmpty(value)));
		
		value = dataRow.getValueAsString("exceptionClass");
		add(new Label("exceptionClass", value).setEscapeModelStrings(true).setVisible(!Strings.isNullOrEmpty(value)));

		value = dataRow.getValueAsString("exceptionMessage").trim();
		// Escaping is turned off so that the HTML from wrapAsHtmlMultiline renders as markup.
		add(new Label("exceptionMessage", ReportUtils.wrapAsHtmlMultiline(value, 0))
			.setEscapeModelStrings(false).setVisible(!Strings.isNullOrEmpty(value)));

		value = dataRow.getValueAsString("shortStack").trim();
		// The stack text is HTML-escaped first and then wrapped in pre, so the label itself must
		// not escape it again.
		add(new Label("shortStack", "<pre>"+StringEscapeUtils.escapeHtml(value)+"</pre>")
			.setEscapeModelStrings(false).setVisible(!Strings.isNullOrEmpty(value)));

		value = dataRow.getValueAsString("fullStack").trim();
		add(new Label("fullStack", "<pre>"+StringEscapeUtils.escapeHtml(value)+"</pre>")
			.setEscapeModelStrings(false).setVisible(!Strings.isNullOrEmpty(value)));
		
	}

}
