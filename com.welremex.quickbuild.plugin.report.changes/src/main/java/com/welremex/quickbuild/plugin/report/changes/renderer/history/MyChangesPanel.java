/*
 * Narrows a changeset report to the changes of the signed-in user by appending a user filter to
 * the filters the parent panel builds.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer.history;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.changes.renderer.changeset.ByChangesetRenderer;
import com.welremex.quickbuild.plugin.report.changes.renderer.changeset.ChangesetReportPanel;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;

import java.util.List;

import org.apache.wicket.model.IModel;

public class MyChangesPanel extends ChangesetReportPanel {

	private static final long serialVersionUID = 1L;
	
	public MyChangesPanel(String id, ByChangesetRenderer renderer, IModel<RendererContext> contextModel) {
		super(id, renderer, contextModel);
	}

	@Override
	public List<Filter> getFilters() {
		List<Filter> filters = super.getFilters();
		// Appends to the list returned by the parent, so that list must be mutable; every filter
		// it already holds still applies alongside the userId match.
		filters.add(Restrictions.eq("userId", Context.getUser().getId()));
		return filters;
	}

}
