package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ExecutionContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.report.engine.renderer.web.AjaxObserver;
import com.welremex.quickbuild.plugin.report.engine.renderer.web.jquery.PopupContainer;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;

import java.util.Map;

/**
 * Contains information shared in rendering a data row.
 *
 */
public class ItemContext extends ExecutionContext {
	private static final long serialVersionUID = 1L;
	
	/**
	 * These keys are instance fields, not static, so they are reachable only through an
	 * ItemContext object.
	 */
	public String DATAROW = "itemcontext.datarow";
	
	public String EXPRESSION_CONTEXT = "itemcontext.expression.context";
	
	public String POPUP_CONTAINER = "itemcontext.popup.container";
	
	public String DATAGRID = "itemcontext.datagrid";
	
	public String AJAX_OBSERVER = "itemcontext.ajaxobserver";
	
	public String REPORT_PANEL = "itemcontext.reportpanel";
	
	/**
	 * Get the data row that is being rendered.
	 * @return The data row.
	 */
	public DataRow getDataRow() {
		return (DataRow) get(DATAROW);
	}

	/**
	 * Set the data row that is being rendered.
	 * @param row The data row that is being rendered.
	 */
	public void setDataRow(DataRow row) {
		put(DATAROW, row);
	}

	/**
	 * Requires a map to have been stored first, or this throws. Each call writes "utils" into the
	 * stored map itself, replacing any existing entry under that name.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getExpressionContext() {
		Map<String, Object> map = (Map<String, Object>) get(EXPRESSION_CONTEXT);
		map.put("utils", ReportUtils.getInstance());
		return map;
	}

	public void setExpressionContext(Map<String, Object> map) {
		put(EXPRESSION_CONTEXT, map);
	}

	public PopupContainer getPopupContainer() {
		return (PopupContainer) get(POPUP_CONTAINER);
	}

	public void setPopupContainer(PopupContainer container) {
		put(POPUP_CONTAINER, container);
	}
	
	public DataGrid getDataGrid() {
		return (DataGrid) get(DATAGRID);
	}

	public void setDataGrid(DataGrid dataGrid) {
		put(DATAGRID, dataGrid);
	}
	
	/**
	 * Read by the history stats popup item to pass the current report set to its popup. It may be unset,
	 * which the popup allows.
	 */
	public AbstractReportPanel getReportPanel() {
		return (AbstractReportPanel) get(REPORT_PANEL);
	}

	public void setReportPanel(AbstractReportPanel panel) {
		put(REPORT_PANEL, panel);
	}
	
	public AjaxObserver getAjaxObserver() {
		return (AjaxObserver) get(AJAX_OBSERVER);
	}

	public void setAjaxObserver(AjaxObserver observer) {
		put(AJAX_OBSERVER, observer);
	}	
}
