/*
 * Edits the chart's primary date range and, when compare-to-past is on, a second comparison range.
 * The form edits the DateRange objects read from the parent's chart option through two
 * EditContexts. A checkbox toggles compareToPast and re-renders the comparison block, whose
 * visibility follows that flag. On submit, editor validation runs first, then order and
 * future-date checks; any error becomes an HTML feedback list and stops the submit. Only a clean
 * submit stores both ranges back on the chart option and broadcasts DateRangeChanged breadth-first
 * from the parent panel.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.statistics;

import com.welremex.quickbuild.plugin.report.engine.renderer.CompareOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.event.CompareOptionChanged;
import com.welremex.quickbuild.plugin.report.engine.web.event.DateRangeChanged;
import com.welremex.quickbuild.util.DateRange;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.component.editor.PropertyEditor;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.event.Broadcast;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.PropertyModel;

@SuppressWarnings("serial")
public class DateRangeFormPanel extends Panel {

	private static final long serialVersionUID = 1L;

	private final StatisticsPanel parentPanel;

	public DateRangeFormPanel(String id, StatisticsPanel parentPanel) {
		super(id);
		this.parentPanel = parentPanel;
		// The markup id lets the CompareOptionChanged handlers re-render the whole panel through
		// Ajax.
		setOutputMarkupId(true);
		add(new DateRangeForm("dateRangeForm"));
	}

	class DateRangeForm extends Form {

		private static final long serialVersionUID = 1L;

		/**
		 * Holds either null or a <ul> list of errors; the feedback label reads it lazily on each
		 * render.
		 */
		private String feedbackMsg;

		private DateRange primaryDateRange;
		
		private DateRange comparisonDateRange;

		public DateRangeForm(String id) {
			super(id);
			// Both ranges are read once when the form is built; submit writes the edited values
			// into these fields before handing them back to the chart option.
			primaryDateRange = parentPanel.getChartOption().getPrimaryDateRange();
			comparisonDateRange = parentPanel.getChartOption().getComparisonDateRange();
			
			final EditContext primaryRangeContext = new EditContext(primaryDateRange);
			final EditContext comparisonRangeContext = new EditContext(comparisonDateRange);
			
			add(new PropertyEditor("primaryFromDate", primaryRangeContext.getBeanClass(), primaryRangeContext.getProperty("beginDate")));
			add(new PropertyEditor("primaryToDate", primaryRangeContext.getBeanClass(), primaryRangeContext.getProperty("endDate")));
			
			WebMarkupContainer comparePastContainer = new WebMarkupContainer("comparePastContainer") {
				private static final long serialVersionUID = 1L;

				@Override
				protected void onConfigure() {
					super.onConfigure();
					// The checkbox block shows in ONE_METRIC compare mode, or whenever
					// compare-to-past is already on, so the flag can still be switched off.
					boolean b = parentPanel.getChartOption().getCompareOption() == CompareOption.ONE_METRIC 
									|| parentPanel.getChartOption().isCompareToPast();
					setVisibilityAllowed(b);
				}
			};
			comparePastContainer.setOutputMarkupId(true);
			add(comparePastContainer);
			
			// The property path writes straight into the parent's chart option; the Ajax behavior
			// below updates that model on each click before onUpdate runs.
			CheckBox ckComparePast = new CheckBox("ckComparePast",  new PropertyModel(parentPanel, "chartOption.compareToPast"));
			comparePastContainer.add(ckComparePast);
			ckComparePast.add(new AjaxFormComponentUpdatingBehavior("onclick") {
				private static final long serialVersionUID = 1L;

				@Override
				protected void onUpdate(AjaxRequestTarget target) {
					// Resolved on the form, this re-renders the comparison block so its
					// onConfigure picks up the new flag value.
					target.add(get("comparisonDateRange"));
				}
			});
			
			WebMarkupContainer comparisonContainer = new WebMarkupContainer("comparisonDateRange") {
				private static final long serialVersionUID = 1L;

				@Override
				protected void onConfigure() {
					super.onConfigure();
					setVisible(parentPanel.chartOption.isCompareToPast());
				}
			};
			add(comparisonContainer);
			comparisonContainer.setOutputMarkupId(true);
			// The placeholder tag keeps an element in the page while the block is hidden, so a
			// later Ajax update has something to replace when it becomes visible.
			comparisonContainer.setOutputMarkupPlaceholderTag(true);
			
			comparisonContainer.add(new PropertyEditor("comparisonFromDate", comparisonRangeContext.getBeanClass(), comparisonRangeContext.getProperty("beginDate")));
			comparisonContainer.add(new PropertyEditor("comparsionToDate", comparisonRangeContext.getBeanClass(), comparisonRangeContext.getProperty("endDate")));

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
					// The label element is hidden entirely when there is no message, and shown
					// otherwise.
					if (!StringUtils.isBlank(feedbackMsg)) {
						tag.put("style", "");
					} else {
						tag.put("style", "display:none;");
					}
				}
			};
			// Escaping is off because the message carries the <ul>/<li> markup built in
			// validateDate.
			feedback.setEscapeModelStrings(false);
			add(feedback.setOutputMarkupId(true));
			add(new AjaxButton("submit") {
				private static final long serialVersionUID = 1L;

				@Override
				protected void onSubmit(AjaxRequestTarget target, Form form) {
					// Order matters: the primary range is checked and copied out first, and the
					// first editor error stops the submit before any cross-checks run.
					primaryRangeContext.validate(false);
					if (primaryRangeContext.hasError()) { 
						feedbackMsg = primaryRangeContext.getError();
						target.add(feedback);
						return;
					} else {
						primaryRangeContext.update(primaryDateRange);
					}
					// With compare-to-past off, the comparison range is neither validated nor
					// updated and keeps its loaded values.
					if (parentPanel.getChartOption().isCompareToPast()) {
						comparisonRangeContext.validate(false);
						if (comparisonRangeContext.hasError()) {
							feedbackMsg = comparisonRangeContext.getError();
							target.add(feedback);
							return;
						} else {
							comparisonRangeContext.update(comparisonDateRange);
						}
					}
					// A blank result also clears any earlier message, and re-adding the label
					// hides it again.
					feedbackMsg = validateDate(primaryDateRange, comparisonDateRange);
					target.add(feedback);
					if (!StringUtils.isBlank(feedbackMsg))
						return;

					if (StringUtils.isBlank(feedbackMsg)) {
						// Only reached on success, so the chart option never receives ranges that
						// failed a check.
						parentPanel.getChartOption().setPrimaryDateRange(primaryDateRange);
						parentPanel.getChartOption().setComparisonDateRange(comparisonDateRange);
						send(parentPanel, Broadcast.BREADTH, new DateRangeChanged(
								target, null));
					}
				}

				@Override
				protected void onError(AjaxRequestTarget target, Form<?> form) {
				}
			});
		}
	
		/**
		 * Collects one <li> per failing range, checking the comparison range only when
		 * compare-to-past is on. If the primary end is after now and compare-to-past is off, the
		 * result is "<ul><li>End Date can't be set after today</li></ul>"; with no errors it
		 * returns null.
		 */
		private String validateDate(DateRange primaryRange, DateRange comparisonRange) {
			StringBuilder msg = new StringBuilder();
			String error = validateDateRange(primaryRange);
			if (error != null) {
				msg.append("<li>" + error + "</li>");
			}
			
			if (parentPanel.getChartOption().isCompareToPast()) {
				error = validateDateRange(comparisonRange);
				if (error != null) {
					msg.append("<li>" + error + "</li>");
				}
			}
			
			String result = msg.toString();
			if (StringUtils.isEmpty(result)) {
				return null;
			} else {
				return "<ul>" + result + "</ul>";
			}
		}
		
		/**
		 * Returns only the first failing check: the isValid test, then the end date against the
		 * moment of submit.
		 */
		private String validateDateRange(DateRange dateRange) {
			if (!dateRange.isValid()) {
				return "From Date can't be after To Date.";
			} 
			if (dateRange.getEndDate().after(new Date())) {
				return "End Date can't be set after today";
			} 
			return null;
		}
		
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

		public DateRange getComparisonDateRange() {
			return comparisonDateRange;
		}

		public void setComparisonDateRange(DateRange comparisonDateRange) {
			this.comparisonDateRange = comparisonDateRange;
		}
		
	}
	
	/**
	 * Re-renders the whole panel into the event's Ajax target.
	 */
	public void onEvent(CompareOptionChanged event) {
		event.getTarget().add(this);
	}

	/**
	 * Wicket's generic event hook; a CompareOptionChanged payload re-renders this panel so both
	 * containers re-run their visibility checks.
	 */
	public void onEvent(IEvent<?> sink) {
		if (sink.getPayload() instanceof CompareOptionChanged) {
			((CompareOptionChanged)sink.getPayload()).getTarget().add(this);
		}
	}
}
