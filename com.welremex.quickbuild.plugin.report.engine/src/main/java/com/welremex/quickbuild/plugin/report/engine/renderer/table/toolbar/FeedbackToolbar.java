/*
 * Puts a feedback panel into one cell spanning all grid columns and shows the row only while the
 * panel has a message to show.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar;

import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractToolbar;
import org.apache.wicket.feedback.ContainerFeedbackMessageFilter;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.AbstractReadOnlyModel;

/**
 * A table row showing the messages reported by the report panel of the grid or its children, 
 * e.g. errors of a search; hidden while there are none.
 */
public class FeedbackToolbar extends AbstractToolbar {

	private static final long serialVersionUID = 1L;

	private final FeedbackPanel feedback;

	public FeedbackToolbar(final DataGrid dataGrid) {
		super(dataGrid);
		// With a placeholder tag, the hidden row can be shown again by an Ajax repaint.
		setOutputMarkupPlaceholderTag(true);

		WebMarkupContainer td = new WebMarkupContainer("td");
		td.add(new AttributeModifier("colspan", new AbstractReadOnlyModel<String>() {

			private static final long serialVersionUID = 1L;

			@Override
			public String getObject() {
				return String.valueOf(dataGrid.getColumns().size());
			}
			
		}));
		add(td);

		// The filter accepts messages of the report panel and of components inside it.
		feedback = new FeedbackPanel("feedback", new ContainerFeedbackMessageFilter(dataGrid.getReportPanel()));
		td.add(feedback);
	}

	@Override
	protected void onConfigure() {
		super.onConfigure();
		// Checked on every configure, so the row appears and disappears as messages come and go.
		setVisible(feedback.anyMessage());
	}

}
