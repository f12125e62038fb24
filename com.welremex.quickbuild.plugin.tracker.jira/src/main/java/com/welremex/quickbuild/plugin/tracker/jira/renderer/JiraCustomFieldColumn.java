/*
 * A table column that shows one JIRA field of the row's issue as plain text, chosen by the field
 * id given at construction. The id is matched, ignoring case, against a fixed set of built-in
 * fields: versions, environment, components and three dates. Any other id is looked up among the
 * issue's custom field values by key or custom field id. The issue is read from the row's
 * ItemContext under IssueReportPanel.ISSUE_CONTEXT_KEY, and JiraReportPanel.getTableColumns is
 * what creates these columns.
 */
package com.welremex.quickbuild.plugin.tracker.jira.renderer;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;
import com.welremex.quickbuild.plugin.tracker.core.renderer.IssueReportPanel;
import com.welremex.quickbuild.plugin.tracker.jira.JiraIssue;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;
import org.swift.common.soap.jira.RemoteComponent;
import org.swift.common.soap.jira.RemoteCustomFieldValue;
import org.swift.common.soap.jira.RemoteVersion;

public class JiraCustomFieldColumn extends TableColumn {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Holds either a built-in field name such as "fixVersions" or a JIRA custom field id or key.
	 */
	private final String fieldId;
	
	private final String title;

	public JiraCustomFieldColumn(AbstractRenderer renderer, String id, String title) {
		super(renderer);
		this.fieldId = id;
		this.title = title;
	}

	/**
	 * Joins the version names with ", " and skips null names. Names "1.0", null and "2.0" give
	 * "1.0, 2.0", and an empty array gives "".
	 */
	static String formatRemoteVersions(RemoteVersion[] versions) {
		List<String> list = Lists.newArrayList();
		for (RemoteVersion each : versions) {
			list.add(each.getName());
		}
		return Joiner.on(", ").skipNulls().join(list);
	}

	@Override
	public Component createComponent(String id, IModel<ItemContext> model) {
		ItemContext context = model.getObject();
		JiraIssue issue = (JiraIssue) context.get(IssueReportPanel.ISSUE_CONTEXT_KEY);
		String label;
		// Built-in names are tested before custom values, so a custom field whose key equals one
		// of these names is never reached.
		if ("fixVersions".equalsIgnoreCase(fieldId)) {
			RemoteVersion[] versions = issue.getRemoteIssue().getFixVersions();
			label = formatRemoteVersions(versions);
		} else if ("affectsVersions".equalsIgnoreCase(fieldId)) {
			label = formatRemoteVersions(issue.getRemoteIssue().getAffectsVersions());
		} else if ("environment".equalsIgnoreCase(fieldId)) {
			label = issue.getRemoteIssue().getEnvironment();
		} else if ("components".equalsIgnoreCase(fieldId)) {
			// Components are joined the same way as versions: their names are separated by ", "
			// and null names are skipped.
			RemoteComponent[] c = issue.getRemoteIssue().getComponents();
			List<String> list = Lists.newArrayList();
			for (RemoteComponent each : c) {
				list.add(each.getName());
			}
			label = Joiner.on(", ").skipNulls().join(list);
		} else if ("created".equalsIgnoreCase(fieldId)) {
			// The created date comes from the issue wrapper, while the due and updated dates come
			// from the remote issue.
			label = DataTypes.DATE.asString(issue.getCreated());
		} else if ("duedate".equalsIgnoreCase(fieldId)) {
			label = DataTypes.DATE.asString(issue.getRemoteIssue().getDuedate());
		} else if ("updated".equalsIgnoreCase(fieldId)) {
			label = DataTypes.DATE.asString(issue.getRemoteIssue().getUpdated());
		} else {
			// The first custom value whose key or custom field id matches wins. Its values are
			// joined one per line, and when nothing matches the cell is empty.
			RemoteCustomFieldValue[] values = issue.getCustomValues();
			RemoteCustomFieldValue found = null;
			for (RemoteCustomFieldValue each : values) {
				if (fieldId.equalsIgnoreCase(each.getKey()) || fieldId.equalsIgnoreCase(each.getCustomfieldId())) {
					found = each;
					break;
				}
			}
			if (found == null) {
				label = "";
			} else {
				label = Joiner.on("\n").skipNulls().join(found.getValues());
			}
		}
		// A Wicket Label escapes its model string by default, so field text is shown as text, not
		// markup.
		return new Label(id, label);
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getCss() {
		return "aleft";
	}

}
