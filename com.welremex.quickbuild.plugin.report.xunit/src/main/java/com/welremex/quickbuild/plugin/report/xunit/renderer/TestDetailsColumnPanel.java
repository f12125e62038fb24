/*
 * Wicket panel that renders one test row from its ItemContext model: the name, the status with a
 * lowercase CSS class, the diff status, a run breakdown for repeated tests, a suite filter link
 * and error lists. Everything is built in onInitialize from the DataRow, and the suite link comes
 * from the owning TestDetailsColumn.
 */
package com.welremex.quickbuild.plugin.report.xunit.renderer;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.FilterLinkItem;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.wicket.Component;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class TestDetailsColumnPanel extends Panel {

	private static final long serialVersionUID = 1L;

	final TestDetailsColumn column;
	
	public TestDetailsColumnPanel(String id, IModel<ItemContext> model, TestDetailsColumn column) {
		super(id, model);
		this.column = column;
	}

	@Override
	protected void onInitialize() {
		// Wicket requires this super call.
		super.onInitialize();
		DataRow row = getRow();
		add(new Label("testName", row.getValueAsString("testName")));
		String status = row.getValueAsString("status");
		// The same shortened status is both the label text and, lowercased, a CSS class appended
		// with a space separator.
		status = ReportUtils.firstOf(status, 4);
		Label label = new Label("status", status);
		label.add(new AttributeAppender("class", new Model<String>(status.toLowerCase()), " "));
		add(label);
		add(new Label("diffStatus", row.getValueAsString("diffStatus")));

		// totalRuns must be present as an Integer, otherwise the unboxing fails.
		int runs = (Integer)row.getValue("totalRuns");
		WebMarkupContainer runsContainer = new WebMarkupContainer("runsContainer");
		add(runsContainer);
		// Run counts appear only for tests run more than once; with a single run the whole
		// container is hidden.
		if (runs > 1) {
			runsContainer.add(new Label("totalRuns", String.valueOf(runs)));
			runsContainer.add(new Label("passedRuns", row.getValueAsString("passedRuns")));
			runsContainer.add(new Label("failedRuns", row.getValueAsString("failedRuns")));
		} else {
			runsContainer.setVisible(false);
		}
		
		FilterLinkItem suiteItem = column.getSuiteFilterLink();
		add(suiteItem.createComponent("suiteName", (IModel<ItemContext>) getDefaultModel()));
		// The back-to-top marker is hidden when the renderer is shown inside a drop-down.
		add(new WebMarkupContainer("toTop").setVisible(!column.getRenderer().isInDropDown()));
		add(createLabel(row, "errorTypes"));
		add(createLabel(row, "errorMessages"));
		add(createLabel(row, "messages"));
	}
	
	private DataRow getRow() {
		ItemContext context = (ItemContext) getDefaultModelObject();
		return context.getDataRow();
	}
	
	private Component createLabel(DataRow row, String id) {
		@SuppressWarnings("unchecked")
		List<String> list = (List<String>) row.getValue(id);
		// Escaping is off because formatMessage escapes each entry itself and adds its own tags.
		// An empty list hides the label.
		return new Label(id, formatMessage(list)).setEscapeModelStrings(false).setVisible(!list.isEmpty());
	}

	private String formatMessage(List<String> list) {
		if (list.isEmpty()) {
			return "";
		} else if (list.size() > 1) {
			StringBuffer sb = new StringBuffer();
			sb.append("<ol>");
			// At most six entries are shown (indices 0 to 5). With 8 entries, six are listed and
			// the ellipsis paragraph follows; with exactly 6 entries there is no ellipsis.
			for (int i = 0; i < list.size() && i <= 5; i ++) {
				sb.append("<li><pre>").append(StringEscapeUtils.escapeHtml(list.get(i))).append("</pre></li>");
			}
			sb.append("</ol>");
			if (list.size() > 6) {
				sb.append("<p>...</p>");
			}
			return sb.toString();
		} else {
			return "<pre>" + StringEscapeUtils.escapeHtml(list.get(0)) + "</pre>";
		}
	}

}
