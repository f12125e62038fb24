/*
 * Builds the form through which a user picks issues to link, either by choosing a saved tracker
 * filter or by typing issue keys. The fields issuesFrom, filter and list are bound to the form
 * components by PropertyModel, and each Ajax change repaints the whole form so visibility and
 * label text follow the current mode. Choosing a filter fetches its issues and writes their keys
 * into list. Submitting always turns list into fetched issues stored for getIssues, then hands off
 * to onAfterSubmit. Failures become errors on the form, shown by its feedback panel.
 */
package com.welremex.quickbuild.plugin.tracker.jira.renderer;

import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.core.renderer.toolbar.AbstractLinkIssuePanel;
import com.welremex.quickbuild.plugin.tracker.jira.JiraIssue;
import com.welremex.quickbuild.plugin.tracker.jira.JiraTracker;
import com.welremex.quickbuild.plugin.tracker.jira.client.JiraClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.feedback.ComponentFeedbackMessageFilter;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;
import org.swift.common.soap.jira.AbstractRemoteConstant;
import org.swift.common.soap.jira.RemoteFilter;
import org.swift.common.soap.jira.RemoteIssue;

public class LinkIssuePanel extends AbstractLinkIssuePanel {
    
    private static final long serialVersionUID = 1L;
    
    private static final String FROM_FILTER = "JIRA Filter";
    
    private static final String FROM_LIST = "Specified Issue Keys";
    
    private String issuesFrom = FROM_FILTER;
    
    private String filter;
    
    /**
     * Space-separated issue keys, filled from a chosen filter or typed by the user; it is the only
     * input that submit reads.
     */
    private String list;
    /**
     * Kept as a field because the helper methods record errors on it, and the feedback panel shows
     * only messages attached to this form.
     */
    private final Form<Void> form; 
    
    protected int added = 0;
    
	protected List<Issue> issues = new ArrayList<Issue>();
	
    public LinkIssuePanel(String id, LinkIssueToolbar toolbar) {
        super(id, toolbar);

        form = new Form<Void>("linkIssuesForm");
        form.setOutputMarkupId(true);
        add(form);
        
        FeedbackPanel feedback = new FeedbackPanel("feedback", new ComponentFeedbackMessageFilter(form));
        feedback.setEscapeModelStrings(false);
        form.add(feedback);
        
        final DropDownChoice<String> choice = new DropDownChoice<String>("fromType", 
        		new PropertyModel<String>(this, "issuesFrom"), Arrays.asList(new String[]{FROM_FILTER, FROM_LIST}));
        // Repainting the whole form re-runs onConfigure on the filter drop-down and the text area
        // and refreshes the label, so switching mode shows the right fields.
        choice.add(new AjaxFormComponentUpdatingBehavior("onchange") {
			
			private static final long serialVersionUID = 1L;

			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				target.add(form);
			}
		});
        
		form.add(choice);
        
        // getFilters runs once here, so the filter names stay fixed for the panel's lifetime; form
        // must already exist because getFilters reports failures on it.
        DropDownChoice<String> filterChoice = new DropDownChoice<String>("filters", new PropertyModel<String>(this, "filter"), getFilters()) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(issuesFrom.equalsIgnoreCase(FROM_FILTER));
			}
        };
        
        filterChoice.add(new AjaxFormComponentUpdatingBehavior("onchange") {
			
			private static final long serialVersionUID = 1L;

			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				// On failure issues keeps its previous contents, so the keys rebuilt below come
				// from the last successful fetch, and the repaint shows the form error.
				updateIssueListFromFilter();
				StringBuffer sb = new StringBuffer();
				for(Issue each : issues) {
					sb.append(each.getIssueKey()).append(" ");
				}
				// For issues ABC-1 and ABC-2 this gives "ABC-1 ABC-2 "; the trailing space is
				// harmless because updateFromList splits on whitespace.
				list = sb.toString();
				target.add(form);
			}
		});
        form.add(filterChoice);

        form.add(new Label("issueListLabel", new AbstractReadOnlyModel<String>() {
			private static final long serialVersionUID = 1L;

			@Override
			public String getObject() {
				if (FROM_FILTER.equalsIgnoreCase(issuesFrom)) {
					return "Review issues below to be linked:";
				} else {
					return "Input issue keys below (space to separate):";
				}
			}
        }));
        
        TextArea<String> textarea = new TextArea<String>("list", new PropertyModel<String>(this, "list")) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// Shown in key-list mode, or in filter mode once a filter is chosen, so the user
				// can review and edit the fetched keys.
				setVisible(issuesFrom.equalsIgnoreCase(FROM_LIST) || !StringUtils.isEmpty(filter));
			}
        };
        
        form.add(textarea);
        
        AjaxButton submitBtn = new AjaxButton("submit", form) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
				// Submit parses list in either mode, so keys the user removed from or added to a
				// filter's result are honored.
				boolean succeed = updateFromList();
				if (!succeed) {
					target.add(form);
				} else {
					LinkIssuePanel.this.onAfterSubmit(target);
				}
			}

			@Override
			protected void onError(AjaxRequestTarget target, Form<?> form) {
			}
        	
        };
        
        form.add(submitBtn);
        form.setDefaultButton(submitBtn);
        
        form.add(new AjaxLink<Void>("cancelButton") {

			private static final long serialVersionUID = 1L;

			public void onClick(AjaxRequestTarget target) {
				onAfterCancel(target);
			}
        	
        });
    }
	
	/**
	 * With no filter chosen, sets an empty list and returns true. Otherwise it fetches the
	 * filter's issues, swaps status, type, priority and resolution ids for display names, and
	 * assigns the result only after every issue is converted, so a TrackerException leaves issues
	 * untouched and returns false. The finally block closes the client on every path.
	 */
	private boolean updateIssueListFromFilter() {
		if (StringUtils.isEmpty(filter)) {
			issues = Collections.emptyList();
			return true;
		}

		JiraClient client = null;
		try {
			client = JiraClient.newInstance();
			RemoteIssue[] remoteIssues = client.getIssuesFromFilter(filter);

			List<Issue> issues = new ArrayList<Issue>();
			// The grid's report panel holds the known constants; a null lookup leaves the raw
			// value in the issue.
			JiraReportPanel panel = (JiraReportPanel) dataGrid.getReportPanel();
			for (RemoteIssue each : remoteIssues) {
				JiraIssue issue = new JiraIssue(each);
				// Replace the constant ids with their display names where known
				AbstractRemoteConstant c = panel.getRemoteConstant("status", issue.getStatus());
				if (c != null) {
					issue.setStatus(c.getName());
				}

				c = panel.getRemoteConstant("issueType", issue.getIssueType());
				if (c != null) {
					issue.setIssueType(c.getName());
				}

				c = panel.getRemoteConstant("priority", issue.getPriority());
				if (c != null) {
					issue.setPriority(c.getName());
				}

				c = panel.getRemoteConstant("resolution", issue.getResolution());
				if (c != null) {
					issue.setResolution(c.getName());
				}

				issues.add(issue);
			}

			this.issues = issues;
		} catch (TrackerException e) {
			form.error(e.getMessage());
			return false;
		} finally {
			JiraClient.closeQuietly(client);
		}

		return true;
	}
    
	/**
	 * StringUtils.split breaks on any whitespace and drops empty tokens, so "ABC-1  ABC-2\n"
	 * yields two keys. An empty or null list gives an empty result and true; a fetch failure
	 * records the error and returns false without changing issues.
	 */
	private boolean updateFromList() {
		if(StringUtils.isEmpty(list))	{
			issues = new ArrayList<Issue>();
			return true;
		}
		
		String[] keys = StringUtils.split(list);
		JiraTracker tracker = new JiraTracker();
		try {
			Map<String, Issue> issues = tracker.fetchIssues(Arrays.asList(keys));
			this.issues = new ArrayList<Issue>(issues.values());
			return true;
		} catch (TrackerException e) {
			form.error(e.getMessage());
			return false;
		}
	}

    private List<String> getFilters() {
        JiraClient client = null;
        
        try {
            client = JiraClient.newInstance();
            
            RemoteFilter[] filters = client.getSavedFilters();
            
            List<String> result = new ArrayList<String>();
            for (RemoteFilter f : filters) {
                result.add(f.getName());
            }
            
            return result;
        } catch (TrackerException e) {
            form.error("Please fix the errors: " + e.getMessage());
            return Collections.emptyList();
        } finally {
            JiraClient.closeQuietly(client);
        }
    }
    
    /**
     * The PropertyModel expressions "issuesFrom", "filter" and "list" resolve to these accessors
     * by name, so renaming them breaks the form binding.
     */
    public String getIssuesFrom() {
        return issuesFrom;
    }

    public void setIssuesFrom(String issuesFrom) {
        this.issuesFrom = issuesFrom;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
    
	public String getList() {
		return list;
	}

	public void setList(String list) {
		this.list = list;
	}

	protected List<Issue> getIssues() {
		return issues;
	}
}
