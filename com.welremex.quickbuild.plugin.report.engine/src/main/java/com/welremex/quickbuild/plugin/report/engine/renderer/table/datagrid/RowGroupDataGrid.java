package com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.provider.ReportDataProvider;

import java.util.List;

import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * A data grid that groups adjacent rows with equal groupBy values without a header row: the rows
 * of a group share the CSS class "group-odd" or "group-even", and the first row of each group also
 * gets "group-first".
 */
public class RowGroupDataGrid extends GroupableDataGrid {

	private static final long serialVersionUID = 1L;

	private transient int groups;

	public RowGroupDataGrid(String id, List<IColumn<ItemContext>> columns,
			ReportDataProvider dataProvider, TableReportPanel parentPanel) {
		super(id, columns, dataProvider, parentPanel);
	}

	@Override
	protected void onBeforeRender() {
		groups = 0;
		super.onBeforeRender();
	}

	@Override
	protected Item<ItemContext> newRowItem(String id, int index, IModel<ItemContext> model) {
		DataRow row = model.getObject().getDataRow();
		boolean first = isGroupRow(row);
		Item<ItemContext> item = super.newRowItem(id, index, model);
		if (first)
			groups++;
		String css = (groups % 2 == 1 ? "group-odd" : "group-even") + (first ? " group-first" : "");
		item.add(new AttributeAppender("class", Model.of(css), " "));
		return item;
	}

	@Override
	protected String getGroupRowHtml(DataRow row) {
		return null;
	}

}
