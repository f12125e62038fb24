package com.welremex.quickbuild.plugin.report.changes.renderer.changeset;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.ComponentTag;

/**
 * Marks a changeset row with the key of the group it belongs to (its commit day, build or
 * committer, following the grid's group type) in a "data-group" attribute, so the rows under one
 * group header can be picked out on the page.
 */
public class GroupBehavior extends Behavior {

	private static final long serialVersionUID = 1L;

	private final ChangesetDataGrid grid;

	public GroupBehavior(ChangesetDataGrid grid) {
		this.grid = grid;
	}

	@Override
	public void onComponentTag(Component component, ComponentTag tag) {
		GroupType type = grid.getGroupType();
		Object object = component.getDefaultModelObject();
		if (type == null || !(object instanceof ItemContext))
			return;

		DataRow row = ((ItemContext) object).getDataRow();
		if (row == null)
			return;

		String key;
		switch (type) {
		case BY_DAY:
			Calendar date = (Calendar) row.getValue("commitDate");
			key = date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date.getTime());
			break;
		case BY_BUILD:
			key = row.getValueAsString("buildId");
			break;
		case BY_USER:
			key = row.getValueAsString("committer");
			break;
		default:
			key = null;
		}
		if (key != null)
			tag.put("data-group", key);
	}
}
