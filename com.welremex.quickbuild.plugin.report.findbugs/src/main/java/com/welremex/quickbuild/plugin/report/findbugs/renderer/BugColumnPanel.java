/*
 * A Wicket panel that fills one bug cell from the current DataRow. It first adds the link and
 * dropdown components owned by BugColumn, then adds labels for priority, the messages, committers
 * and diff status. Every component id used here must have a matching element in the panel's
 * markup. Detail messages are HTML-escaped one by one and joined with "<br/>", then rendered with
 * escaping off. The committers element is hidden when there are no committers, and it stays in the
 * tree so the markup still finds it.
 */
package com.welremex.quickbuild.plugin.report.findbugs.renderer;

import com.google.common.base.Joiner;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.wicket.Component;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class BugColumnPanel extends Panel {

	private static final long serialVersionUID = 1L;

	public BugColumnPanel(String componentId, BugColumn column, IModel<ItemContext> model) {
		super(componentId, model);
		
		// Each item makes its own component under a fixed id, all bound to the same row model.
		add(column.classLinkItem.createComponent("classLink", model));
		add(column.packageLinkItem.createComponent("packageLink", model));
		add(column.categoryLinkItem.createComponent("categoryLink", model));
		add(column.codeLinkItem.createComponent("codeLink", model));
		add(column.typeLinkItem.createComponent("typeLink", model));
		add(column.bugcodeDropDownItem.createComponent("bugcodeDropDown", model));
		add(column.viewSourceItem.createComponent("viewSourceLink", model));
		
		ItemContext itemContext = model.getObject(); 
		DataRow row = itemContext.getDataRow();
		// The label text is the priority string passed through ReportUtils.firstOf with 3.
		Label priorityLabel = new Label("priority", ReportUtils.firstOf(row.getValueAsString("priority"), 3));
		// The appender adds the lowercased priority to the existing class attribute with a space,
		// so "HIGH" adds the CSS class "high".
		priorityLabel.add(new AttributeAppender("class", Model.of(row.getValueAsString("priority").toLowerCase()), " "));
		add(priorityLabel);
		
		add(new Label("shortMessage", row.getValueAsString("shortMessage")));
		add(new Label("longMessage", row.getValueAsString("longMessage")));
		
		@SuppressWarnings("unchecked")
		List<String> detailMessages = (List<String>) row.getValue("detailMessages");
		// Each message is escaped before "<br/>" is appended, so only the inserted line breaks
		// reach the page as raw markup once escaping is turned off.
		StringBuffer messageBuffer = new StringBuffer();
		for (String message: detailMessages)
			messageBuffer.append(StringEscapeUtils.escapeHtml(message)).append("<br/>");
		
		add(new Label("detailMessages", messageBuffer.toString()).setEscapeModelStrings(false));

		@SuppressWarnings("unchecked")
		List<String> committers = (List<String>) row.getValue("committers");
		// An empty or null list gets a hidden placeholder instead of being left out, because
		// Wicket needs a component for every id in the markup.
		if (committers == null || committers.isEmpty())
			add(new WebMarkupContainer("committers").setVisible(false));
		else
			add(new Label("committers", Joiner.on(", ").skipNulls().join(committers)));
		
		add(new Label("diffStatus", row.getValueAsString("diffStatus")));
	}
}
