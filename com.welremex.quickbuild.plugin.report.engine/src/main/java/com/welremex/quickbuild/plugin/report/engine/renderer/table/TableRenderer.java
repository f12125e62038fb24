/*
 * Holds the settings for a report shown as a table, and builds the Wicket panel that displays it.
 * fromXML reads columns, an optional group row, an optional search option and toolbars from a
 * dom4j element, adding them to the lists set up by the field initializers or setters. The panel
 * then reads these settings back through the getters. Column and toolbar lists are handed out as
 * immutable copies, so they change only through the add and set methods.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.exception.MalFormedXMLException;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ContainsOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.ToolbarCreator;
import com.welremex.quickbuild.plugin.report.engine.util.TypedObjects;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import java.util.Collection;
import java.util.List;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.dom4j.Element;

/**
 * Render data report in table format.
 * 
 * @see TableColumn
 */
public class TableRenderer extends AbstractRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared renderer on the null category, with the default settings below and no columns or
	 * toolbars.
	 */
	public static TableRenderer NULL_RENDERER = new TableRenderer(ReportCategory.NULL_CATEGORY);
	
	/**
	 * TableReportPanel treats 0 as no page limit, so 0 puts all rows on one page.
	 */
	@Alias
	private int rowsPerPage = 20;
	
	/**
	 * When this is null or empty, the panel falls back to the default text of NoRecordsToolbar.
	 */
	@Alias
	private String noRecordMessage;
	
	/**
	 * Passed by the panel to its BreadcrumbToolbar.
	 */
	@Alias
	private boolean sortFilter = true;
	
	/**
	 * Stays null until a search option is read or set, and getContainsColumns throws while it is
	 * null.
	 */
	private ContainsOption containsOption;
	
	/**
	 * Columns to be rendered. 
	 */
	private List<TableColumn> columns = Lists.newArrayList();
	
	/**
	 * Extra toolbar creators, which the panel runs after its default toolbars.
	 */
	private List<ToolbarCreator> toolbars = Lists.newArrayList();
	
	private String groupRowTemplate;
	
	/**
	 * An empty array means no grouping, and a non-empty one makes the panel build a
	 * GroupableDataGrid.
	 */
	private String[] groupBy = new String[0];
	
	public TableRenderer(ReportCategory category) {
		super(category);
	}

	@Override
	public Panel createReportPanel(String panelId, IModel<RendererContext> model) {
		return new TableReportPanel(panelId, this, model);
	}

	public int getRowsPerPage() {
		return rowsPerPage;
	}

	public void setRowsPerPage(int rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
	}

	@Override
	public String getType() {
		return "TABLE";
	}

	@Override
	public void fromXML(Element node) {
		super.fromXML(node);

		@SuppressWarnings("unchecked")
		List<Element> nodes = node.elements("column");
		// Each column element becomes a TableColumn through TypedObjects, with a fresh
		// TableColumn(this) as the default. The first failure aborts parsing as a
		// MalFormedXMLException naming this renderer and the bad element, and columns added before
		// it stay. Columns are appended, so reading into a renderer that already has columns adds
		// to them.
		for (Element each: nodes) {
			try {
				TableColumn column = TypedObjects.createTypedObject(each, TableColumn.class, new TableColumn(this), this);
				column.fromXML(each);
				addColumn(column);
			} catch (Exception e) {
				throw new MalFormedXMLException("Create renderer " + getId() + " failed due to: " + e.getMessage(), each);
			}
		}
		
		Element groupRow = node.element("groupRow");
		
		// Without a groupRow element, groupBy and the template keep their earlier values.
		if (groupRow != null) {
			groupBy = XMLHelper.getStringArray(groupRow, "groupBy");
			groupRowTemplate = XMLHelper.getString(groupRow, "group-template");
		}

		
		// Only the first search-option under search-options is used.
		Element containElement = (Element) node.selectSingleNode("./search-options/search-option");
		if (containElement != null) {
			containsOption = new ContainsOption();
			containsOption.fromXML(containElement);
		}
		
		// With override="true", toolbars added earlier are dropped before reading. The default is
		// false, which appends to them.
		boolean override = XMLHelper.getBoolean(node, "./toolbars/@override", false);
		if (override)
			toolbars = Lists.newArrayList();
		
		nodes = (List<Element>) (List<?>) node.selectNodes("./toolbars/toolbar");
		for (Element each: nodes) {
			// Unlike columns, toolbar creation passes no default object, and its exceptions are
			// not wrapped.
			ToolbarCreator creator = TypedObjects.createTypedObject(each, ToolbarCreator.class, null, this);
			creator.fromXML(each);
			addToolbar(creator);
		}
	}

	public String[] getGroupBy() {
		// Maps a null set through setGroupBy to an empty array. Otherwise it returns the stored
		// array itself.
		if (groupBy == null)
			return new String[0];
		else
			return groupBy;
	}
	
	public void setGroupBy(String[] groupBy) {
		this.groupBy = groupBy;
	}
	
	public String getGroupRowTemplate() {
		return groupRowTemplate;
	}

	public void setGroupRowTemplate(String groupRowTemplate) {
		this.groupRowTemplate = groupRowTemplate;
	}

	public String getNoRecordMessage() {
		return noRecordMessage;
	}

	public void setNoRecordMessage(String noRecordMessage) {
		this.noRecordMessage = noRecordMessage;
	}
	
	public void addColumn(TableColumn column) {
		columns.add(column);
	}

	public Collection<TableColumn> getColumns() {
		return ImmutableList.copyOf(columns);
	}

	/**
	 * Copies into a new mutable list, so addColumn still works afterwards and later changes to the
	 * argument have no effect.
	 */
	public void setColumns(Collection<TableColumn> columns) {
		this.columns = Lists.newArrayList(columns);
	}

	public ContainsOption getContainsOption() {
		return containsOption;
	}

	public void setContainsOption(ContainsOption option) {
		this.containsOption = option;
	}
	
	public String getContainsColumns() {
		// Callers must make sure a search option exists, or this throws a ReportException.
		if (containsOption == null)
			throw new ReportException("No contains option defined for renderer " + this);
		else
			return containsOption.getColumns();
	}
	
	public void addToolbar(ToolbarCreator toolbar) {
		this.toolbars.add(toolbar);
	}
	
	public List<ToolbarCreator> getToolbars() {
		return ImmutableList.copyOf(toolbars);
	}

	public void setToolbars(List<ToolbarCreator> toolbars) {
		// Keeps the given list itself, so it must be mutable for addToolbar, and the caller's
		// later changes show up here.
		this.toolbars = toolbars;
	}

	public boolean isSortFilter() {
		return sortFilter;
	}

	public void setSortFilter(boolean sortFilter) {
		this.sortFilter = sortFilter;
	}

}
