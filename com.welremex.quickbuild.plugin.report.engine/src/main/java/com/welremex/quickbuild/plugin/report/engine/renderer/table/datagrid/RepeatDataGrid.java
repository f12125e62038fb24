/*
 * Marks each grid row as starting a new section or continuing one. A script expression is run on
 * the current row's map and on the row that last started a section. The row gets the CSS class
 * new-section or continue-section to match. setIsNewSection must be called before rows are
 * created.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid;

import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

import java.util.HashMap;
import java.util.Map;

import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class RepeatDataGrid extends DataGrid {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Holds the row that last began a section, not simply the row before. It is transient, so it
	 * is null before the first section start and after deserialization.
	 */
	private transient DataRow previousRow;
	
	/**
	 * Script expression evaluated for each row; it must yield a Boolean, since the result is cast
	 * and unboxed.
	 */
	private String isNewSection;

	public RepeatDataGrid(String id, IColumn[] columns, IReportProvider dataProvider, 
			TableRenderer renderer, AbstractReportPanel<TableRenderer> parentPanel) {
		super(id, columns, dataProvider, renderer, parentPanel);
	}

	public void setIsNewSection(String isNewSection) {
		this.isNewSection = isNewSection;
	}

	/* (non-Javadoc)
	 * @see org.apache.wicket.extensions.markup.html.repeater.data.table.DataTable#newRowItem(java.lang.String, int, org.apache.wicket.model.IModel)
	 */
	@SuppressWarnings("rawtypes")
	@Override
	protected Item newRowItem(String id, int index, IModel model) {
		DataRow row = (DataRow)model.getObject();
		ScriptEngine em = Quickbuild.getInstance(ScriptEngine.class);
		Map<String, Object> map = new HashMap<String, Object>();
		// current is passed as the row's map form, while previous is the DataRow itself (or null).
		map.put("current", row.toMap());
		map.put("previous", previousRow);
		boolean newSection = (Boolean) em.evaluate(isNewSection, map);
		Item item = super.newRowItem(id, index, model);
		if (newSection) {
			// Moving the marker only on a section start lets every continuing row be compared with
			// the row that opened its section.
			previousRow = row;
			item.add(new AttributeAppender("class", true, new Model("new-section"), " "));
		} else {
			item.add(new AttributeAppender("class", true, new Model("continue-section"), " "));
		}
		return item;
	}
}
