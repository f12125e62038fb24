/*
 * Renders changeset rows in a groupable grid and inserts a heading row wherever the grouping key
 * differs between the current row and the inherited previous row. The grouping comes from the
 * renderer, or from the mode and comparing-build state when the renderer has none. A null previous
 * gets the first class and a separate counters cell in its heading.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer.changeset;

import com.google.common.base.Objects;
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

import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class ChangesetDataGrid extends GroupableDataGrid {

	private static final long serialVersionUID = 1L;

	public ChangesetDataGrid(String id, List<IColumn<ItemContext>> columns,
			ReportDataProvider dataProvider, TableReportPanel parentPanel) {
		super(id, columns, dataProvider, parentPanel);
	}

	/**
	 * An explicit renderer value wins. Otherwise dashboard mode gives BY_DAY, and build mode gives
	 * BY_BUILD with a comparing build or BY_DAY without one. Any other mode gives null, which
	 * turns grouping off.
	 */
	protected GroupType getGroupType() {
		RendererMode mode = getRenderer().getMode();
		GroupType type = getRenderer().getGroupType();
		if(type == null) {
			if(mode == RendererMode.DASHBOARD) {
				return GroupType.BY_DAY;
			} else if(mode == RendererMode.BUILD) {
				if(ChangesHelper.hasComparingBuild()) {
					return GroupType.BY_BUILD;
				} else {
					return GroupType.BY_DAY;
				}
			} else {
				return null;
			}
		} else {
			return type;
		}
	}

	@Override
	protected Item<ItemContext> newRowItem(String id, int index,
			IModel<ItemContext> rowModel) {
		Item<ItemContext> item = super.newRowItem(id, index, rowModel);
		item.add(new AttributeModifier("class", Model.of("subrow")));
		item.add(new GroupBehavior(this));
		return item;
	}

	@Override
	protected boolean isGroupRow(DataRow current) {
		GroupType type = getGroupType();
		if(type == null) {
			return false;
		}
		// With no previous row to compare against, a heading is always emitted.
		if(previous == null) {
			return true;
		}
		
		switch(type) {
		case BY_DAY:
			// A missing date on either side starts a new group. Example: commits on the 3rd at
			// 09:00 and 23:00 share one heading, and a commit on the 4th gets a new one.
			Calendar currentDate = (Calendar) current.getValue("commitDate");
			Calendar previousDate = (Calendar) previous.getValue("commitDate");
			if(currentDate != null && previousDate != null) {
				return !DateUtils.isSameDay(currentDate, previousDate);
			} else {
				return true;
			}
		case BY_BUILD:
			Long currentId = current.getLong("buildId");
			Long previousId = previous.getLong("buildId");
			// Objects.equal treats two null ids as equal, so consecutive rows without a build id
			// stay together.
			return !Objects.equal(currentId, previousId);
		case BY_USER:
			String currentCommitter = current.getValueAsString("committer");
			String previousCommitter = previous.getValueAsString("committer");
			return !Objects.equal(currentCommitter, previousCommitter);
		}
		return false;
	}

	@Override
	public AbstractChangesetRenderer getRenderer() {
		return (AbstractChangesetRenderer) super.getRenderer();
	}

	@Override
	protected String getGroupRowHtml(DataRow row) {
		// The first heading holds the title in one unspanned cell, followed by a counters cell. A
		// later heading spans every column. Example: with 3 columns, the first heading gets a
		// title cell plus a colspan=2 counters cell, and a later one gets colspan=3.
		StringBuffer sb = new StringBuffer();
		sb.append("<tr class='group-row");
		if(previous == null) {
			sb.append(" first");
		}
		sb.append("'><td");
		int columns = getColumns().size();
		if(previous == null) {
			sb.append(">");
		} else {
			sb.append(" colspan=").append(columns).append(">");
		}
		sb.append("<h2>");
		switch(getGroupType()) {
		case BY_DAY:
			Calendar commitDate = (Calendar) row.getValue("commitDate");
			if(commitDate == null) {
				sb.append("Unknown Date");
			} else {
				sb.append(DataTypes.TIME.asString(commitDate, "EEEEE, MMMMM d"));
			}
			break;
		case BY_BUILD:
			Long buildId = row.getLong("buildId");
			sb.append(BuildUtils.hyperlinkBuild(buildId));
			BuildFragment b = BuildUtils.getBuildFragment(buildId);
			if(b != null) {
				sb.append(" <span class='light-text'>(")
				.append(DataTypes.DATE.asString(b.getBeginDate(), "EEEEE, MMMMM d")).append(")</span>");
			}
			break;
		case BY_USER:
			// The committer is escaped because the heading is emitted as raw markup.
			sb.append(StringEscapeUtils.escapeHtml(row.getValueAsString("committer")));
			break;
		}
		sb.append("</h2>");
		sb.append("</td>");
		// Counter placeholders appear only in the first heading, and only when a second column
		// exists to hold them.
		if(previous == null && columns > 1) {
			sb.append("<td class='commit-count nowrap-text'").append(" colspan=").append(columns - 1).append(">")
			.append("<div class='counters clearfix'>")
			.append("	<span class='replaced modification add'></span>")
			.append("	<span class='replaced modification modify'></span>")
			.append("	<span class='replaced modification delete'></span>")
			.append("</div></td>");
		}
		sb.append("</tr>");
		return sb.toString();
	}

}
