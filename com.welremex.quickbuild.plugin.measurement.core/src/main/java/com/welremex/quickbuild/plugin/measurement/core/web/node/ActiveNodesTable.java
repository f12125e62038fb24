/*
 * Paged table of active node names whose rows come from a data provider filtered by the given
 * composite node matcher.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node;

import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.CompositeNodeMatcher;

import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.NoRecordsToolbar;
import org.apache.wicket.model.Model;

@SuppressWarnings("serial")
public class ActiveNodesTable extends DataTable<String> {
	
	private static final long serialVersionUID = 1L;

	public ActiveNodesTable(String id, List<IColumn<String>> columns, CompositeNodeMatcher matcher) {
		// Shows at most 50 rows per page.
		super(id, columns, new NodeDataProvider(matcher), 50);
		setOutputMarkupId(true);
		// Not versioned, so Ajax re-renders do not create new page versions.
		setVersioned(false);
		addBottomToolbar(new NoRecordsToolbar(this, Model.of("No Active Node Found")));
	}
	
	public void onFilterChanged(AjaxRequestTarget target) {
		// Returns to the first page before re-rendering, since a narrower filter may leave fewer
		// pages than the current index.
		setCurrentPage(0);
		target.add(this);
	}
}
