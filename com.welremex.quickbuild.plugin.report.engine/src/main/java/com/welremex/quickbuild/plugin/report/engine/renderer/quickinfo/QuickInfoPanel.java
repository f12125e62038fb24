/*
 * Wicket panel that shows the single item configured on a QuickInfoRenderer as the component
 * "content". Its read-only model builds a new ItemContext on every getObject call. That context
 * holds the first row of the report stats and an expression context made of every stats entry plus
 * "utils" and "build".
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.quickinfo;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportStats;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;

public class QuickInfoPanel extends AbstractReportPanel<QuickInfoRenderer> {

	private static final long serialVersionUID = 1L;

	public QuickInfoPanel(String id, QuickInfoRenderer setting, IModel contextModel) {
		super(id, setting, contextModel);

		IModel itemModel = new AbstractReadOnlyModel() {

			private static final long serialVersionUID = 1L;

			@Override
			public Object getObject() {
				ItemContext context = new ItemContext();
				
				Map<String, Object> expressionContext = new HashMap<String, Object>();

				ReportStats reportStats = getReportStats();
				// Only the first row of the stats is exposed to the item.
				DataRow row = reportStats.getRow(0);
				expressionContext.putAll(reportStats.getStats());
				// These puts come after putAll, so "utils" and "build" override any stats entries
				// with the same names.
				expressionContext.put("utils", ReportUtils.getInstance());
				
				expressionContext.put("build", getBuild());
				
				context.setExpressionContext(expressionContext);
				context.setDataRow(row);
				return context;
			}
		};
		
		// The component comes from the renderer's column, which fromXML sets only when an "item"
		// element exists.
		add(setting.getColumn().createComponent("content", itemModel));
	}
}
