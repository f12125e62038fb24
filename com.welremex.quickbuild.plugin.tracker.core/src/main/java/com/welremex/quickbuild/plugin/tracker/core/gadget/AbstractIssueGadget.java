/*
 * Base for dashboard gadgets that show issues in a table. Before rendering, a caller can run
 * checkPermission to require a configuration in Context and the VIEW_ISSUES permission.
 * createTableRenderer takes the renderer built by createGadgetRenderer and cuts its columns down
 * to the user's selection, in the order the user chose them. The category is taken from the plugin
 * that declares the concrete gadget class, and that class has to be an AbstractTrackerPlugin.
 */
package com.welremex.quickbuild.plugin.tracker.core.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.ReportGadgetWithTable;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.IssueCategory;
import com.welremex.quickbuild.pluginsupport.Plugin;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.security.SecurityHelper;

import java.util.List;

import javax.validation.constraints.Size;

public abstract class AbstractIssueGadget extends ReportGadgetWithTable {
	
	private static final long serialVersionUID = 1L;
	
    private List<String> selectedColumns = Lists.newArrayList();
    
    /**
     * The configuration is checked first because the denial message includes its path name. A
     * missing configuration throws QuickbuildException, and lacking VIEW_ISSUES throws
     * AccessDeniedException.
     */
    protected void checkPermission() {
        Configuration c = Context.getConfiguration();
        if (c == null) {
            throw new QuickbuildException("Configuration not set correctly in Context while rendering Jira gadget.");
        }
        if (!SecurityHelper.hasPermission("VIEW_ISSUES")) {
            throw new AccessDeniedException("You have no permission to access issues for the configuration: " + c.getPathName());
        }
    }
    
    @Override
	protected ReportCategory getCategory() {
		Plugin plugin = PluginManager.instance.getDeclaringPlugin(getClass());
		if (plugin instanceof AbstractTrackerPlugin) {
			return ((AbstractTrackerPlugin) plugin).getReportCategory();
		} else {
			throw new QuickbuildException("Invalid tracker plugin class, please override getCategory().");
		}
	}
	
    protected TableRenderer createGadgetRenderer() {
    	// The cast assumes getCategory returns an IssueCategory. If a subclass overrides
    	// getCategory with any other category, this line throws ClassCastException.
    	return new SimpleIssueGadgetRenderer((IssueCategory) getCategory(), this);
	}

	@Override
    protected TableRenderer createTableRenderer() {
		TableRenderer r = createGadgetRenderer();
		List<TableColumn> columns = Lists.newArrayList();
		// The outer loop runs over the selection, so the table follows the user's order. For
		// example, ["Status", "Key"] gives Status first, then Key. Names match column keys
		// ignoring case. Each name takes only its first match, names with no match are dropped,
		// and a repeated name adds the same column twice.
		List<String> selected = getSelectedColumns();
		for (String each : selected) {
			for (TableColumn column : r.getColumns()) {
				if (column.getKey().equalsIgnoreCase(each)) {
					// Sorting is turned off on each kept column.
					column.setOrderBy(null);
					columns.add(column);
					break;
				}
			}
		}
		r.setColumns(columns);
    	
    	return r;
    }
	
	@Override
	protected String getToTab() {
		return "Related Issues";
	}
	
	@Editable(name="Columns to display", description="Select columns you want to display", order=500)
	@ChoiceProvider("getAvailableColumns")
	@Size(min=1)
	public List<String> getSelectedColumns() {
		return selectedColumns;
	}

	public void setSelectedColumns(List<String> selectedColumns) {
		this.selectedColumns = selectedColumns;
	}
	
	@Override
	public List<String> getReportsets() {
		return Lists.newArrayList("DEFAULT");
	}
	
	// Looked up by name through @ChoiceProvider
	@SuppressWarnings("unused")
	private static List<String> getAvailableColumns() {
		// These names must equal the renderer's column keys, ignoring case, or createTableRenderer
		// will drop them.
		return Lists.newArrayList(
				"Key", 
				"Summary", 
				"Type", 
				"Status", 
				"Priority", 
				"Resolution", 
				"Assignee", 
				"Modifications");
	}
}
