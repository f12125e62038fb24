/*
 * Configures a changes report renderer that lists changesets in a table and carries an optional
 * grouping choice. Its panel, and the grid that panel builds, read the grouping back through
 * getGroupType.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer.changeset;

import com.welremex.quickbuild.plugin.report.changes.renderer.AbstractChangesRenderer;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class AbstractChangesetRenderer extends AbstractChangesRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays null with the one-argument constructor, and the grid then derives a grouping from the
	 * renderer mode instead.
	 */
	@Alias
	GroupType groupType;

	public AbstractChangesetRenderer(ReportCategory category) {
		super(category);
	}
	
	public AbstractChangesetRenderer(ReportCategory category, GroupType groupType) {
		super(category);
		this.groupType = groupType;
	}

	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> model) {
		return new ChangesetReportPanel(id, this, model);
	}

	public GroupType getGroupType() {
		return groupType;
	}

	public void setGroupType(GroupType groupType) {
		this.groupType = groupType;
	}
	
}
