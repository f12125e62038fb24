/*
 * Builds the dashboard variant of the changeset renderer, with the same three columns as the
 * per-changeset renderer but starting out grouped by commit day.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer.changeset;

import com.welremex.quickbuild.plugin.report.changes.renderer.changeset.column.CommitCountColumn;
import com.welremex.quickbuild.plugin.report.changes.renderer.changeset.column.CommitHumanColumn;
import com.welremex.quickbuild.plugin.report.changes.renderer.changeset.column.CommitMachineColumn;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

public class ChangesetDashboardRenderer extends AbstractChangesetRenderer {

	private static final long serialVersionUID = 1L;

	public ChangesetDashboardRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(ChangesetDashboardRenderer.class);
		// Set explicitly rather than left null, so the grid groups by day whatever mode the
		// renderer runs in.
		setGroupType(GroupType.BY_DAY);
		
		addColumn(new CommitHumanColumn(this));
		addColumn(new CommitCountColumn(this));
		addColumn(new CommitMachineColumn(this));
	}

}
