/*
 * Builds a changeset renderer whose table has three columns in fixed order: commit message and
 * committer, per-action change counts, then repository and change id.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer.changeset;

import com.welremex.quickbuild.plugin.report.changes.renderer.changeset.column.CommitCountColumn;
import com.welremex.quickbuild.plugin.report.changes.renderer.changeset.column.CommitHumanColumn;
import com.welremex.quickbuild.plugin.report.changes.renderer.changeset.column.CommitMachineColumn;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

public class ByChangesetRenderer extends AbstractChangesetRenderer {

	private static final long serialVersionUID = 1L;
	
	public ByChangesetRenderer(ReportCategory category) {
		// A null grouping lets the grid pick one from the renderer mode when it is displayed.
		this(category, null);
	}

	public ByChangesetRenderer(ReportCategory category, GroupType groupType) {
		super(category, groupType);
		initFromClassResource(ByChangesetRenderer.class);

		addColumn(new CommitHumanColumn(this));
		addColumn(new CommitCountColumn(this));
		addColumn(new CommitMachineColumn(this));
	}
}
