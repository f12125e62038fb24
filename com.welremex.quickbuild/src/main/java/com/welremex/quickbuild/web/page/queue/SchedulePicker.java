/*
 * Date picker shown inside the schedule popup. Save closes the popup, sends the new date for the
 * request to BuildEngine and re-renders the queue table over Ajax; cancel only closes the popup.
 */
package com.welremex.quickbuild.web.page.queue;

import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.web.component.inlinedatepicker.InlineDatePicker;

import java.util.Date;

import org.apache.wicket.ajax.AjaxRequestTarget;

class SchedulePicker extends InlineDatePicker {

	final SchedulePopupBehavior popup;

	SchedulePicker(SchedulePopupBehavior popup, String id, Date date) {
		super(id, date);
		this.popup = popup;
	}

	@Override
	protected void onSave(AjaxRequestTarget target, Date date) {
		popup.closePopup(target);
		BuildEngine.instance.updateBuildRequestDate(popup.requestId, date);
		// The whole table is re-rendered, so the changed date shows without a page reload.
		target.add(popup.column.queuePage.table);
	}

	@Override
	protected void onCancel(AjaxRequestTarget target) {
		popup.closePopup(target);
	}
	
}
