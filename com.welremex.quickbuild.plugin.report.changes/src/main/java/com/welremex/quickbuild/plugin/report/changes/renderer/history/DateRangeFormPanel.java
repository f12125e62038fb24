/*
 * A date-range form for the history view. It edits a DateRange taken from the session, validates
 * it on an Ajax submit, shows errors in a feedback label, and on success writes the range back to
 * the session. It then broadcasts a DateRangeChanged event to the parent history panel. The
 * history report panels read that session range in getFilters, so they follow the saved value.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer.history;

import com.welremex.quickbuild.plugin.report.engine.renderer.SessionData;
import com.welremex.quickbuild.plugin.report.engine.web.event.DateRangeChanged;
import com.welremex.quickbuild.util.DateRange;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.component.editor.PropertyEditor;

import java.util.Date;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.event.Broadcast;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;

public class DateRangeFormPanel extends Panel {

	private static final long serialVersionUID = 1L;

	/**
	 * The event target on a successful submit; the broadcast goes breadth-first through it and its
	 * children.
	 */
	final DefaultHistoryPanel parentPanel;
	
	public DateRangeFormPanel(String id, DefaultHistoryPanel parentPanel) {
		super(id);
		
		// The panel needs a markup id so it can be located in the page.
		setOutputMarkupId(true);
		this.parentPanel = parentPanel;
		
		add(new DateRangeForm("dateRangeForm"));
		
	}

	private class DateRangeForm extends Form<Object> {

		private static final long serialVersionUID = 1L;
		
		/**
		 * Holds either an editor error or the HTML list from validateDate; a blank value hides the
		 * feedback label.
		 */
		private String feedbackMsg;

		/**
		 * The session's range is read once, when the form is built; the editors bind to this
		 * object through the EditContext.
		 */
		private DateRange primaryDateRange = SessionData.get().getLineChartOption().getPrimaryDateRange();
		
		public DateRangeForm(String id) {
			super(id);
			
			final EditContext primaryRangeContext = new EditContext(primaryDateRange);
			add(new PropertyEditor("primaryFromDate", primaryRangeContext.getBeanClass(), primaryRangeContext.getProperty("beginDate")));
			add(new PropertyEditor("primaryToDate", primaryRangeContext.getBeanClass(), primaryRangeContext.getProperty("endDate")));
			// The model reads feedbackMsg on each render, so an Ajax refresh shows the latest
			// message.
			final Label feedback = new Label("feedback", new AbstractReadOnlyModel<String>() {
				private static final long serialVersionUID = 1L;

				@Override
				public String getObject() {
					return feedbackMsg;
				}
				
			}) {

				private static final long serialVersionUID = 1L;

				@Override
				protected void onComponentTag(ComponentTag tag) {
					super.onComponentTag(tag);
					// The label stays in the markup but is hidden with inline style when there is
					// nothing to say, so it can still be targeted by Ajax.
					if (!StringUtils.isBlank(feedbackMsg)) {
						tag.put("style", "");
					} else {
						tag.put("style", "display:none;");
					}
				}
				
			}; 
			// Escaping is off because validateDate returns a ul/li list.
			feedback.setEscapeModelStrings(false);
			add(feedback.setOutputMarkupId(true));
			add(new AjaxButton("submit") {
				private static final long serialVersionUID = 1L;

				@Override
				protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
					// Editor-level errors are checked first; if any exist, only they are shown and
					// the range is left unchanged.
					primaryRangeContext.validate(false);
					if(primaryRangeContext.hasError()) {
						feedbackMsg = primaryRangeContext.getError();
						target.add(feedback);
					} else {
						// Edited values are copied into primaryDateRange before the range rules
						// are checked, so the object may hold an invalid range even when
						// validation fails.
						primaryRangeContext.update(primaryDateRange);
						feedbackMsg = DateRangeForm.this.validateDate(primaryDateRange);
						target.add(feedback);
						if (StringUtils.isBlank(feedbackMsg)) {
							// The session is updated only when no message was produced; then the
							// options popup is closed and listeners are told about the new range.
							SessionData.get().getLineChartOption().setPrimaryDateRange(primaryDateRange);
							target.appendJavaScript(
									"$('.date_range_options').hide(); $('#date_range_selector').removeClass('current');");
							send(parentPanel, Broadcast.BREADTH, new DateRangeChanged(target, primaryDateRange));
						}
					}
				}

				// Left empty, so form-level validation errors add no feedback of their own.
				@Override
				protected void onError(AjaxRequestTarget target, Form<?> form) {
				}
				
			});
		}
		
		/*
		 * Validate the date range.
		 * Return an HTML list of error messages if invalid, otherwise null.
		 */
		private String validateDate(DateRange primaryRange) {
			// At most one error exists today, but the list form lets more checks append further li
			// items. No error gives null rather than an empty list.
			StringBuilder msg = new StringBuilder();
			String error = validateDateRange(primaryRange);
			if (error != null) {
				msg.append("<li>" + error + "</li>");
			}
			String result = msg.toString();
			if (StringUtils.isEmpty(result)) {
				return null;
			}
			return "<ul>" + result + "</ul>";
		}

		/*
		 * Return null if the set date range is valid.
		 * Otherwise return a string of error message.
		 */
		private String validateDateRange(DateRange dateRange) {
			// A begin date after the end date is rejected first.
			if(!dateRange.isValid()) {
				return "From Date can't be after To Date.";
			}
			// An end date later than the current moment is rejected.
			if(dateRange.getEndDate().after(new Date())) {
				return "End Date can't be set after today";
			}
			return null;
		}

		/**
		 * Accessors for the feedback message and the edited range.
		 */
		public String getFeedbackMsg() {
			return feedbackMsg;
		}

		public void setFeedbackMsg(String feedbackMsg) {
			this.feedbackMsg = feedbackMsg;
		}

		public DateRange getPrimaryDateRange() {
			return primaryDateRange;
		}

		public void setPrimaryDateRange(DateRange primaryDateRange) {
			this.primaryDateRange = primaryDateRange;
		}
	}
}
