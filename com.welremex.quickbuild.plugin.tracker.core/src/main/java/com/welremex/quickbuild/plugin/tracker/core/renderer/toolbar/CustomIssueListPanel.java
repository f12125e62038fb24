/*
 * Dialog panel where the user types issue keys separated by spaces. On submit, the keys are
 * fetched from the tracker given by the subclass. The fetched issues become what getIssues
 * returns, and onAfterSubmit links them to the build and closes the dialog. If the tracker throws,
 * its message is shown in the form's feedback and the dialog stays open for correction.
 */
package com.welremex.quickbuild.plugin.tracker.core.renderer.toolbar;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.tracker.core.AbstractIssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.feedback.ComponentFeedbackMessageFilter;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.PropertyModel;

@SuppressWarnings("serial")
public abstract class CustomIssueListPanel extends AbstractLinkIssuePanel {

	/**
	 * Bound to the text area through a PropertyModel on the field name "list", so renaming it
	 * breaks the binding.
	 */
	private String list;

	private final Form<Void> form;

	/**
	 * Starts empty and is replaced on each successful submit; getIssues returns whatever the last
	 * submit left here.
	 */
	private List<Issue> issues = new ArrayList<>();

	protected abstract AbstractIssueTracker getTracker();

	public CustomIssueListPanel(String id, AbstractLinkIssueToolbar toolbar) {
		super(id, toolbar);

		form = new Form<Void>("linkIssuesForm");
		form.setOutputMarkupId(true);
		add(form);

		// Only messages reported on the form are shown. Escaping is off, so markup in a tracker
		// error message renders as HTML.
		FeedbackPanel feedback = new FeedbackPanel("feedback", new ComponentFeedbackMessageFilter(form));
		feedback.setEscapeModelStrings(false);
		form.add(feedback);

		TextArea<String> textarea = new TextArea<>("list", new PropertyModel<String>(this, "list"));
		form.add(textarea);
		
		AjaxButton submitBtn = new AjaxButton("submit", form) {
			@Override
			protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
				// On failure, only the form is re-rendered to show the error. On success, control
				// passes to the base class, which links the issues and closes the dialog.
				boolean succeed = updateIssues();
				if (!succeed) {
					target.add(form);
				} else {
					CustomIssueListPanel.this.onAfterSubmit(target);
				}
			}

			@Override
			protected void onError(AjaxRequestTarget target, Form<?> form) {
			}
		};
		
		form.add(createIssueListLabel("issueListLabel"));
		form.add(submitBtn);
		// Enter in the form triggers this Ajax button.
		form.setDefaultButton(submitBtn);
		
		form.add(new AjaxLink<Void>("cancelButton") {
			@Override
			public void onClick(AjaxRequestTarget target) {
				onAfterCancel(target);
			}
		});

	}
	
	protected Component createIssueListLabel(String id) {
		return new WebMarkupContainer("issueListLabel");
	}

	private boolean updateIssues() {
		// Blank input counts as success with no issues, so addIssues returns 0 and the grid
		// reports "Total 0 issues".
		if (StringUtils.isEmpty(list)) {
			issues = Collections.emptyList();
			return true;
		}

		// The input is split on single spaces and each piece is trimmed; "A-1  B-2" gives "A-1",
		// "" and "B-2", and line breaks do not separate keys.
		Iterable<String> keys = Splitter.on(' ').trimResults().split(list);
		AbstractIssueTracker tracker = getTracker();

		try {
			Map<String, Issue> results = tracker.fetchIssues(Lists.newArrayList(keys));
			// Only the keys present in the returned map become issues, in the map's iteration
			// order.
			issues = new ArrayList<>(results.values());
			return true;
		} catch (TrackerException e) {
			// Attaching the error to the form makes the form-filtered feedback panel show it.
			form.error(e.getMessage());
			return false;
		}
	}

	@Override
	protected List<Issue> getIssues() {
		return issues;
	}

}
