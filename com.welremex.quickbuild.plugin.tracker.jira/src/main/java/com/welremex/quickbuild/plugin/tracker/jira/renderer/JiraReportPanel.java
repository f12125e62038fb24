/*
 * An issue report panel for JIRA. It caches the server's priorities, statuses, resolutions and
 * issue types once per panel. The cache backs getRemoteConstant, which JiraImageItem uses to draw
 * cells, and it is passed along when issues are fetched. getTableColumns loads the custom field
 * definitions and turns the configured comma-separated display list into columns. Each method that
 * opens a JiraClient closes it in a finally block.
 */
package com.welremex.quickbuild.plugin.tracker.jira.renderer;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportStats;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.core.renderer.AbstractIssueRenderer;
import com.welremex.quickbuild.plugin.tracker.core.renderer.IssueReportPanel;
import com.welremex.quickbuild.plugin.tracker.jira.JiraTracker;
import com.welremex.quickbuild.plugin.tracker.jira.client.JiraClient;
import com.welremex.quickbuild.plugin.tracker.jira.setting.JiraSetting;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.wicket.model.IModel;
import org.swift.common.soap.jira.AbstractNamedRemoteEntity;
import org.swift.common.soap.jira.AbstractRemoteConstant;
import org.swift.common.soap.jira.RemoteField;
import org.swift.common.soap.jira.RemoteIssueType;
import org.swift.common.soap.jira.RemotePriority;
import org.swift.common.soap.jira.RemoteResolution;
import org.swift.common.soap.jira.RemoteStatus;

public class JiraReportPanel extends IssueReportPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * The four constant arrays stay null until initConnections succeeds, and getRemoteConstant and
	 * fetchIssues then receive those nulls.
	 */
	RemotePriority[] priorities;
	
	RemoteStatus[] statuses;
	
	RemoteResolution[] resolutions;
	
	RemoteIssueType[] types;
	
	/**
	 * Set only when initConnections catches a TrackerException. JiraImageItem reads it to fall
	 * back to plain text.
	 */
	boolean connectionFailed = false;
	
	/**
	 * Filled by getTableColumns, and left empty rather than null if the fetch fails.
	 * findCustomField must run only after that, as it loops over this array.
	 */
	RemoteField[] customFields;

	public JiraReportPanel(String id, AbstractIssueRenderer renderer, IModel<RendererContext> contextModel) {
		super(id, renderer, contextModel);
	}

	@Override
    public void onInitialize() {
        super.onInitialize();
        
        ReportStats stats = getReportStats();
        // getIntValue yields 0 when TOTALS is missing or not a number, so an empty report never
        // contacts the server.
        if (stats != null && MapUtils.getIntValue(stats.getStats(), "TOTALS", 0) > 0)
        	initConnections();
	}
	
	private void initConnections() {
		// Without shown reports nothing is rendered that needs the constants, so the connection is
		// skipped.
		if (!isShowReports())
			return;
		
		JiraClient client = null;
		try {
			client = JiraClient.newInstance();
			priorities = client.getPriorities();
			statuses = client.getStatuses();
			resolutions = client.getResolutions();
			types = client.getIssueTypes();
		} catch (TrackerException e) {
			// The failure is recorded and shown on the grid instead of thrown, so the panel still
			// renders with raw cell text.
			connectionFailed = true;
			dataGrid.error("Connect to JIRA server failed due to: " + e.getMessage());
		} finally {
			JiraClient.closeQuietly(client);
		}
	}
	
	@Override
	protected void addToolbars(DataGrid dataGrid) {
		// The link toolbar is added ahead of the inherited toolbars.
		dataGrid.addTopToolbar(new LinkIssueToolbar(dataGrid, ""));
		super.addToolbars(dataGrid);
	}
	
	public RemotePriority[] getPriorities() {
		return priorities;
	}

	public void setPriorities(RemotePriority[] priorities) {
		this.priorities = priorities;
	}

	public RemoteStatus[] getStatuses() {
		return statuses;
	}

	public void setStatuses(RemoteStatus[] statuses) {
		this.statuses = statuses;
	}

	public RemoteResolution[] getResolutions() {
		return resolutions;
	}

	public void setResolutions(RemoteResolution[] resolutions) {
		this.resolutions = resolutions;
	}

	public RemoteIssueType[] getTypes() {
		return types;
	}

	public void setTypes(RemoteIssueType[] types) {
		this.types = types;
	}

	/**
	 * Constant names are the field expressions upper-cased, e.g. "issueType" becomes ISSUETYPE.
	 */
	public enum RemoteType {
		ISSUETYPE, PRIORITY, STATUS, RESOLUTION
	}
	
	public AbstractRemoteConstant getRemoteConstant(String type, String value) {
		// Throws IllegalArgumentException for a type outside the enum. The result is null when the
		// value has no match in the cached array.
		RemoteType remoteType = RemoteType.valueOf(type.toUpperCase());
		switch (remoteType) {
		case ISSUETYPE:
			return (AbstractRemoteConstant) JiraClient.getRemoteEntity(value, (AbstractNamedRemoteEntity[])types);
		case PRIORITY:
			return (AbstractRemoteConstant) JiraClient.getRemoteEntity(value, (AbstractNamedRemoteEntity[])priorities);
		case STATUS:
			return (AbstractRemoteConstant) JiraClient.getRemoteEntity(value, (AbstractNamedRemoteEntity[])statuses);
		case RESOLUTION:
			return (AbstractRemoteConstant) JiraClient.getRemoteEntity(value, (AbstractNamedRemoteEntity[])resolutions);
		}
		// Only satisfies the compiler, since each enum constant returns inside the switch.
		return null;
	}

	@Override
	protected Map<String, Issue> fetchIssues(List<String> ids) {
		JiraTracker tracker = new JiraTracker();
		JiraClient client = null;
		try {
			client = JiraClient.newInstance();
			return tracker.fetchIssues(client, ids, priorities, statuses, 
					resolutions, types);
		} finally {
			JiraClient.closeQuietly(client);
		}
	}
	
	RemoteField findCustomField(String name) {
		// Matches either the field id or the display name, ignoring case, and the first match
		// wins.
		for (RemoteField each : customFields) {
			if (name.equalsIgnoreCase(each.getId()) 
					|| name.equalsIgnoreCase(each.getName())) {
				return each;
			}
		}
		return null;
	}

	@Override
	protected Collection<TableColumn> getTableColumns() {
		// Custom fields are fetched again on each call. On a TrackerException only the built-in
		// fields and the renderer's own columns can resolve.
		JiraClient client = null;
		try {
			client = JiraClient.newInstance();
			customFields = client.getCustomFields();
		} catch (TrackerException e) {
			customFields = new RemoteField[0];
		} finally {
			JiraClient.closeQuietly(client);
		}
		
		List<TableColumn> list = Lists.newArrayList();
		JiraSetting setting = JiraSetting.get(Context.getConfiguration());
		String str = setting.getDisplayColumns();
		// An empty setting keeps the inherited default columns, though the custom fields have
		// already been fetched.
		if (Strings.isNullOrEmpty(str)) {
			return super.getTableColumns();
		}
		
		// Parse the column arrays from setting.
		List<String> names = Lists.newArrayList(Splitter.on(",").omitEmptyStrings().trimResults().split(str));
		// The renderer's columns are the last fallback, searched by title or key.
		List<TableColumn> columns = Lists.newArrayList(getRenderer().getColumns());
		for (String each : names) {
			if (each.equalsIgnoreCase("fixVersions")) {
				list.add(new JiraCustomFieldColumn(getRenderer(), "fixVersions", "Fix Version/s"));
				continue;
			}
			if (each.equalsIgnoreCase("affectsVersions")) {
				list.add(new JiraCustomFieldColumn(getRenderer(), "affectsVersions", "Affected Version/s"));
				continue;
			}
			if ("components".equalsIgnoreCase(each)) {
				list.add(new JiraCustomFieldColumn(getRenderer(), "components", "Components"));
				continue;
			}
			if ("created".equalsIgnoreCase(each)) {
				list.add(new JiraCustomFieldColumn(getRenderer(), "created", "Created On"));
				continue;
			}
			if ("duedate".equalsIgnoreCase(each)) {
				list.add(new JiraCustomFieldColumn(getRenderer(), "duedate", "Due Date"));
				continue;
			}
			if ("updated".equalsIgnoreCase(each)) {
				list.add(new JiraCustomFieldColumn(getRenderer(), "updated", "Updated On"));
				continue;
			}
			
			// JIRA custom fields are tried before the renderer's columns, so a custom field named
			// like a standard column takes its place.
			RemoteField f = findCustomField(each);
			if (f != null) {
				list.add(new JiraCustomFieldColumn(getRenderer(), f.getId(), f.getName()));
				continue;
			}
			
			TableColumn t = findColumn(each, columns);
			if (t != null) {
				list.add(t);
				continue;
			}
			
			// Unknown names are logged and skipped rather than failing the whole table.
			Context.getLogger().warn("Column " + each + " not found");
		}
		return list;
	}

	private static TableColumn findColumn(String name, List<TableColumn> columns) {
		for (TableColumn c : columns) {
			// Each column is tested on its title before its key, and the first column matching
			// either one wins.
			if (c.getTitle().equalsIgnoreCase(name))
				return c;
			if (c.getKey().equalsIgnoreCase(name))
				return c;
		}
		return null;
	}

	@Override
	protected JiraTracker getTracker() {
		return new JiraTracker();
	}

	protected boolean isConnectionFailed() {
		return connectionFailed;
	}

}
