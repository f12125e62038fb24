package com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.provider.ReportDataProvider;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;

/**
 * A data grid that writes a group header row before each row starting a new group. By default a
 * group is a run of adjacent rows with equal values in the renderer's groupBy columns, so rows
 * must arrive ordered by them; subclasses may group otherwise.
 */
public class GroupableDataGrid extends DataGrid {

	private static final long serialVersionUID = 1L;

	/**
	 * The row that opened the current group while rows are being created, null before the first.
	 */
	protected transient DataRow previous;

	public GroupableDataGrid(String id, List<IColumn<ItemContext>> columns,
			ReportDataProvider dataProvider, TableReportPanel parentPanel) {
		super(id, columns, dataProvider, parentPanel);
	}

	@Override
	protected void onBeforeRender() {
		previous = null;
		super.onBeforeRender();
	}

	@Override
	protected Item<ItemContext> newRowItem(String id, int index, IModel<ItemContext> model) {
		Item<ItemContext> item = super.newRowItem(id, index, model);
		if (!isGroupable())
			return item;
		
		DataRow row = model.getObject().getDataRow();
		if (isGroupRow(row)) {
			String html = getGroupRowHtml(row);
			if (!Strings.isNullOrEmpty(html))
				item.add(new GroupRowBehavior(html));
			previous = row;
		}
		return item;
	}

	protected boolean isGroupable() {
		return true;
	}

	/**
	 * Whether the row opens a new group: the first row does, and so does any row whose groupBy
	 * values differ from those of the row opening the current group.
	 */
	protected boolean isGroupRow(DataRow current) {
		String[] groupBy = getRenderer().getGroupBy();
		if (groupBy.length == 0)
			return false;
		if (previous == null)
			return true;
		for (String each: groupBy) {
			if (!ReportHelper.isEquals(current.getValue(each), previous.getValue(each)))
				return true;
		}
		return false;
	}

	/**
	 * The header row: the renderer's group template evaluated by Velocity with the row values (and 
	 * the row as "currentRow"), or else the escaped groupBy values.
	 */
	protected String getGroupRowHtml(DataRow row) {
		String content;
		String template = getRenderer().getGroupRowTemplate();
		if (!Strings.isNullOrEmpty(template)) {
			Map<String, Object> map = row.toMap();
			map.put("currentRow", row);
			content = ReportHelper.evaluateVelocity(template, map);
		} else {
			StringBuilder sb = new StringBuilder();
			for (String each: getRenderer().getGroupBy()) {
				if (sb.length() > 0)
					sb.append(" - ");
				sb.append(StringEscapeUtils.escapeHtml(row.getValueAsString(each, "")));
			}
			content = sb.toString();
		}
		return "<tr class='group-row'><td colspan='" + getColumns().size() + "'><h2>" 
				+ (content == null ? "" : content) + "</h2></td></tr>";
	}

	/**
	 * Writes the group header markup right before the row it is added to.
	 */
	private static class GroupRowBehavior extends Behavior {

		private static final long serialVersionUID = 1L;

		private final String html;

		GroupRowBehavior(String html) {
			this.html = html;
		}

		@Override
		public void beforeRender(Component component) {
			component.getResponse().write(html);
		}

		@Override
		public boolean isTemporary(Component component) {
			return true;
		}
	}

}
