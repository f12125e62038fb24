/*
 * Builds a two-column build-summary table for one category from the rows of the category's "stats"
 * table. The first column turns each row's indName into a display name through the plugin's
 * category definition. The second column shows indValue as stored. The data source is given only a
 * table, with no select or excludes, so its query reads every column of "stats".
 */
package com.welremex.quickbuild.plugin.report.customstats.renderer;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.customstats.CustomStatsCategory;
import com.welremex.quickbuild.plugin.report.customstats.DataColumnDef;
import com.welremex.quickbuild.plugin.report.customstats.PluginSetting;
import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.TextItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;

/**
 * The indicator values a build collected for a custom statistics category: one row per
 * indicator, with its display name and its value, read from the build's "stats" report.
 */
public class CustomStatsSummaryRenderer extends TableRenderer {

	private static final long serialVersionUID = 1L;

	public CustomStatsSummaryRenderer(ReportCategory category) {
		super(category);
		setMode(RendererMode.BUILD_SUMMARY);
		setTitle(category.getName());
		setTabName(category.getName());
		setCss("custom-stats");
		setDataSource(new ReportDataSource(category, "stats"));

		// The id is copied into a final local so the anonymous item can use it. The definition is
		// looked up again on each getText call rather than once here.
		final String categoryId = category.getId();
		TableColumn nameColumn = new TableColumn(this);
		nameColumn.setTitle("Indicator");
		nameColumn.addItem(new TextItem(this) {

			private static final long serialVersionUID = 1L;

			@Override
			public String getText(ItemContext context) {
				// A null indName matches no column, because equalsIgnoreCase(null) is false, so
				// the cell gets null.
				return getDisplayName(categoryId, context.getDataRow().getValueAsString("indName"));
			}
		});
		addColumn(nameColumn);

		TableColumn valueColumn = new TableColumn(this);
		valueColumn.setTitle("Value");
		TextItem valueItem = new TextItem(this);
		// The value cell needs no lookup, so it uses a plain value expression instead of
		// overriding getText.
		valueItem.setValueExpression("indValue");
		valueColumn.addItem(valueItem);
		addColumn(valueColumn);
	}

	/**
	 * The display name the category gives the indicator, or the indicator id itself.
	 */
	static String getDisplayName(String categoryId, String indicator) {
		// A null definition skips the loop and falls through to the raw indicator id.
		CustomStatsCategory def = PluginSetting.getCategoryDefById(categoryId);
		if (def != null) {
			for (DataColumnDef each : def.getColumns()) {
				// The match ignores case, and the first matching column with a non-empty display
				// name wins. For example, indicator "LOC" matching column "loc" with display name
				// "Lines of code" returns "Lines of code". A matching column with an empty display
				// name is passed over, and the loop keeps looking.
				if (each.getColumnName().equalsIgnoreCase(indicator) && !Strings.isNullOrEmpty(each.getDisplayName()))
					return each.getDisplayName();
			}
		}
		return indicator;
	}
}
