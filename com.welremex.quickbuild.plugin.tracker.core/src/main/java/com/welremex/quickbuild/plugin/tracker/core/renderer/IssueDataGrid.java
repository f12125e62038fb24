/*
 * Groupable data grid for issue rows. It tags each row with a CSS class taken from its status.
 * When grouping is on, it inserts a heading row before each run of rows that share a buildId.
 * Grouping is on in statistics mode, and otherwise only when a comparison build is chosen. Each
 * heading links the build and shows its begin date.
 */
package com.welremex.quickbuild.plugin.tracker.core.renderer;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.changes.ChangesHelper;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.GroupableDataGrid;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.provider.ReportDataProvider;
import com.welremex.quickbuild.plugin.report.engine.util.BuildFragment;
import com.welremex.quickbuild.plugin.report.engine.util.BuildUtils;

import java.util.List;

import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class IssueDataGrid extends GroupableDataGrid {

	private static final long serialVersionUID = 1L;

	public IssueDataGrid(String id, List<IColumn<ItemContext>> columns,
			ReportDataProvider dataProvider, TableReportPanel parentPanel) {
		super(id, columns, dataProvider, parentPanel);
	}
	
	@Override
	protected Item<ItemContext> newRowItem(String id, int index, IModel<ItemContext> rowModel) {
		Item<ItemContext> item = super.newRowItem(id, index, rowModel);
		ItemContext context = rowModel.getObject();
		DataRow row = context.getDataRow();

		String status = row.getValueAsString("status");
		// The status is lowercased and appended after a base class, so a row with status Open gets
		// the classes issue-status open; a null status leaves issue-status followed by a space.
		item.add(new AttributeAppender("class", Model.of("issue-status " + Strings.nullToEmpty(status).toLowerCase()), " "));
		
		return item;
	}

	@Override
	protected boolean isGroupable() {
		if (getReportPanel().getRenderer().getMode() == RendererMode.STATISTICS)
			return true;
		else
			return ChangesHelper.hasComparingBuild();
	}
	
	@Override
	protected boolean isGroupRow(DataRow current) {
		// previous is an inherited field; when it is null, the current row opens a group.
		if (previous == null) {
			return true;
		}
		
		Long currentBuildId = current.getLong("buildId");
		Long previousBuildId = previous.getLong("buildId");
		
		// Objects.equal treats two null buildIds as equal, so consecutive rows without a build
		// stay in one group.
		if (!Objects.equal(currentBuildId, previousBuildId)) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected String getGroupRowHtml(DataRow row) {
		StringBuffer sb = new StringBuffer();
		// The cell spans all grid columns, so the heading covers the full row width.
		sb.append("<tr class='group-row'><td colspan='").append(getColumns().size()).append("'>");
		sb.append("<h2>");
		
		Long buildId = row.getLong("buildId");
		BuildFragment b = BuildUtils.getBuildFragment(buildId);
		sb.append(BuildUtils.hyperlinkBuild(b));
		// When no fragment is found for the buildId, the date is left out and only the
		// hyperlinkBuild output is shown.
		if (b != null) {
			sb.append(" <span class='light-text'>(").append(DataTypes.DATE.asString(b.getBeginDate(), "EEEEE, MMMMM dd")).append(")</span>");
		}
		
		sb.append("</h2></td></tr>");
		return sb.toString();
	}

}
