/*
 * Renders each request's scheduled date as a column cell and, for admins only, adds a "change"
 * element whose SchedulePopupBehavior opens a SchedulePicker. The column keeps its QueuePage so
 * that fragments resolve against the page's markup and the picker can refresh the page's table.
 */
package com.welremex.quickbuild.web.page.queue;

import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.util.DateUtils;

import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;

class ScheduleDateColumn extends AbstractColumn<BuildRequest> {
	final boolean isAdmin;
	/**
	 * Serves as the markup provider for the fragment, and SchedulePicker reaches the page's table
	 * through it.
	 */
	final QueuePage queuePage;
	
	ScheduleDateColumn(QueuePage queuePage, IModel model, String property, boolean isAdmin) {
		super(model, property);
		this.queuePage = queuePage;
		this.isAdmin = isAdmin;
	}
	
	@Override
	public void populateItem(Item<ICellPopulator<BuildRequest>> cellItem,
			String componentId, IModel<BuildRequest> rowModel) {
		Fragment fragment = new Fragment(componentId, "requestDateFrag", queuePage);
		
		fragment.add(new Label("label", DateUtils.formatDateTime(rowModel.getObject().getRequestDate())));
		
		// The id is taken when the cell is rendered and passed to the popup, which uses it to
		// update the request's date.
		final String requestId = rowModel.getObject().getId();
		fragment.add(new WebMarkupContainer("change")
				.add(new SchedulePopupBehavior(this, rowModel, requestId))
				.setVisible(isAdmin));
		
		cellItem.add(fragment);
	}		
}
