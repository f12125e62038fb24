/*
 * Keeps the typed text in dateText and the message in error, and both are bound to components
 * through PropertyModels. Save parses the text with a fresh strict formatter. On failure it sets
 * the message and repaints the panel, and on success it clears the message and calls onSave.
 * Cancel only calls onCancel, and subclasses decide what both actions do. renderHead attaches
 * flatpickr to the input through the input's markup id.
 */
package com.welremex.quickbuild.web.component.inlinedatepicker;

import com.welremex.quickbuild.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.PropertyModel;

/**
 * Picks a date and time, shown in the time zone of the user. The calendar of flatpickr is shown
 * inline when the page has loaded it; otherwise the date is typed as yyyy-MM-dd HH:mm.
 */
@SuppressWarnings("serial")
public abstract class InlineDatePicker extends Panel {

	private static final String PATTERN = "yyyy-MM-dd HH:mm";
	
	private String dateText;
	
	private String error;
	
	public InlineDatePicker(String id, Date date) {
		super(id);
		setOutputMarkupId(true);
		// A null date leaves the field empty, and any other date is written in the user's time
		// zone.
		if (date != null)
			dateText = newDateFormat().format(date);
	}

	private DateFormat newDateFormat() {
		DateFormat format = new SimpleDateFormat(PATTERN);
		// Non-lenient parsing rejects out-of-range fields such as month 13 or minute 61 instead of
		// rolling them over.
		format.setLenient(false);
		format.setTimeZone(Context.getTimeZone());
		return format;
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		Form<?> form = new Form<Void>("form");
		add(form);
		
		TextField<String> input = new TextField<String>("date", new PropertyModel<String>(this, "dateText"));
		// The markup id lets renderHead target this input with a '#id' selector.
		input.setOutputMarkupId(true);
		form.add(input);
		
		form.add(new Label("error", new PropertyModel<String>(this, "error")) {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// This is evaluated on every render, so the label disappears once a save succeeds
				// and error is cleared.
				setVisible(error != null);
			}
			
		});
		
		form.add(new AjaxButton("save") {

			@Override
			protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
				Date date;
				try {
					// Surrounding spaces are trimmed. Null text is treated like unparsable text
					// and gets the same message.
					date = dateText != null ? newDateFormat().parse(dateText.trim()) : null;
				} catch (ParseException e) {
					date = null;
				}
				if (date == null) {
					error = "Please specify date and time as " + PATTERN + ".";
					// The whole panel is repainted so the error label becomes visible, and the
					// constructor gave the panel a markup id for this.
					target.add(InlineDatePicker.this);
				} else {
					error = null;
					onSave(target, date);
				}
			}

			@Override
			protected void onError(AjaxRequestTarget target, Form<?> form) {
				target.add(InlineDatePicker.this);
			}
			
		});
		
		form.add(new AjaxLink<Void>("cancel") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				onCancel(target);
			}
			
		});
	}
	
	@Override
	public void renderHead(IHeaderResponse response) {
		super.renderHead(response);
		// "form:date" is the path of the input inside this panel. That component exists once
		// onInitialize has run.
		String inputId = get("form:date").getMarkupId();
		// flatpickr's 'Y-m-d H:i' writes the same layout as PATTERN, so any picked value parses on
		// save.
		response.renderOnDomReadyJavaScript("if (window.flatpickr) flatpickr('#" + inputId 
				+ "', {inline: true, enableTime: true, time_24hr: true, dateFormat: 'Y-m-d H:i'});");
	}

	protected abstract void onSave(AjaxRequestTarget target, Date date);
	
	protected abstract void onCancel(AjaxRequestTarget target);
	
}
