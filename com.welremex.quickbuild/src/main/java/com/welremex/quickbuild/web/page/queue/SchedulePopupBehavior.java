/*
 * Popup behavior attached to a cell's "change" element. It builds a SchedulePicker filled with the
 * request's current date and passes itself in, so the picker can close the popup and reach the
 * request id and the column.
 */
package com.welremex.quickbuild.web.page.queue;

import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.web.behavior.PopupBehavior;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

class SchedulePopupBehavior extends PopupBehavior {

	final IModel rowModel;
	
	final String requestId;
	
	final ScheduleDateColumn column;
	
	SchedulePopupBehavior(ScheduleDateColumn column, IModel model, String requestId) {
		this.column = column;
		this.rowModel = model;
		this.requestId = requestId;
	}
	
	@Override
	protected Component getPopup(String componentId) {
		return new SchedulePicker(this, componentId, ((BuildRequest) rowModel.getObject()).getRequestDate());
	}
}
