/*
 * Wicket panel showing one test row's details: run counts, status, names, filter links, output
 * popups and error or failure text. It reads the DataRow from the ItemContext model, and it takes
 * the link items from the TestDetailsColumn passed in, so that column must be fully built first.
 * Each text field becomes an HTML label that is hidden when empty.
 */
package com.welremex.quickbuild.plugin.report.junit.renderer;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.FilterLinkItem;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class TestDetailsColumnPanel extends Panel {

	private static final long serialVersionUID = 1L;
	
	public TestDetailsColumnPanel(String id, IModel<ItemContext> model, TestDetailsColumn column) {
		super(id, model);
		
		DataRow row = getRow();

		// Casts and unboxes totalRuns, so the row must hold an Integer there; a missing value
		// throws a NullPointerException.
		int runs = (Integer)row.getValue("totalRuns");
		
		WebMarkupContainer runsContainer = new WebMarkupContainer("runsContainer");
		add(runsContainer);
		// The runs block is shown only for more than one run, e.g. 3 runs show total, passed and
		// failed counts; a single run hides it.
		if (runs>1) {
			runsContainer.add(new Label("totalRuns", String.valueOf(runs)));
			runsContainer.add(new Label("passedRuns", row.getValueAsString("passedRuns")));
			runsContainer.add(new Label("failedRuns", row.getValueAsString("failedRuns")));
		} else {
			runsContainer.setVisible(false);
		}
		
		String status = row.getValueAsString("status");
		// The status shortened by ReportUtils.firstOf is also used lowercased as a CSS class, so a
		// null status would fail at toLowerCase.
		status = ReportUtils.firstOf(status, 4);
		Label label = new Label("status", status);
		label.add(new AttributeAppender("class", Model.of( status.toLowerCase()), " "));
		add(label);
		
		add(new Label("testName", row.getValueAsString("testName")));
		add(new Label("diffStatus", row.getValueAsString("diffStatus")));
		add(new Label("committers", row.getValueAsString("committers")));

		FilterLinkItem packageItem = column.getPackageFilterLink();
		add(packageItem.createComponent("packageName", model));
		
		FilterLinkItem classItem = column.getClassFilterLink();
		add(classItem.createComponent("className", model));
		
		Component testOutputLink = column.getTestOutputLinkItem().createComponent("testOutputLink", model);
		// The per-test output link is visible when the test has any sysout or syserr text.
		testOutputLink.setVisible(!Strings.isNullOrEmpty(row.getValueAsString("sysout")) 
				|| !Strings.isNullOrEmpty(row.getValueAsString("syserr")));
		add(testOutputLink);
		
		Component testsuiteOutputLink = column.getTestsuiteOutputLinkItem().createComponent("testsuiteOutputLink", model);
		// The suite output link follows the row's hasSysout flag instead of this test's own text.
		testsuiteOutputLink.setVisible(row.getBoolean("hasSysout"));
		add(testsuiteOutputLink);
		
		// The back-to-top marker is hidden when the renderer is shown in a drop-down.
		add(new WebMarkupContainer("toTop").setVisible(!column.getRenderer().isInDropDown()));

		add(createLabel(row, "errorType"));
		add(createLabel(row, "errorMessage"));
		add(createLabel(row, "failureType"));
		add(createLabel(row, "failureMessage"));
		add(createLabel(row, "sysout"));
		add(createLabel(row, "syserr"));
		add(createLabel(row, "hostname"));
	}
	
	/**
	 * The formatter returns HTML, so escaping is off; the label is hidden when the raw value is
	 * null or empty.
	 */
	private Component createLabel(DataRow row, String id) {
		String value = row.getValueAsString(id);
		return new Label(id, ReportUtils.formatJUnitMessageAsHtml(value)).setEscapeModelStrings(false).setVisible(!StringUtils.isEmpty(value));
	}
	
	/**
	 * The default model holds the ItemContext given to the constructor.
	 */
	private DataRow getRow() {
		ItemContext context = (ItemContext) getDefaultModelObject();
		return context.getDataRow();
	}	 
}
