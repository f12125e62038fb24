/*
 * Builds a label whose text is recomputed from the table's row count and paging state each time it
 * renders, so it stays current after paging without being rebuilt.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar;

import org.apache.wicket.extensions.markup.html.repeater.data.table.DataTable;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.AbstractReadOnlyModel;

/**
 * Tells which records the table shows, e.g. "21 - 40 of 135", or "0 records".
 */
public class NavigationLabel extends Label {

	private static final long serialVersionUID = 1L;

	public NavigationLabel(String id, final DataTable<?> table) {
		super(id, new AbstractReadOnlyModel<String>() {

			private static final long serialVersionUID = 1L;

			@Override
			public String getObject() {
				int total = table.getRowCount();
				if (total == 0)
					return "0 records";
				int from = table.getCurrentPage() * table.getItemsPerPage();
				// Clamped to the total so the last page reads short, e.g. zero-based page 6 at 20
				// per page with 135 rows gives from 120, to 135, "121 - 135 of 135".
				int to = Math.min(total, from + table.getItemsPerPage());
				return (from + 1) + " - " + to + " of " + total;
			}
			
		});
		// Lets ajax handlers add the label to a request target and repaint it.
		setOutputMarkupId(true);
	}

}
