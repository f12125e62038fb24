/*
 * Build step that turns its configured fields into a Redmine create-issue request. run() starts
 * from the extra attributes parsed into an option map and adds the subject and description. It
 * then resolves priority and tracker names and user logins to numeric ids through RedmineCli, and
 * rewrites custom fields given by name into id form. Finally it posts the map and records the new
 * issue key as created. Every name lookup is an exact match against the server's list, so an
 * unknown name stops the step with an exception before any issue is created. The static option
 * providers fill the priority and tracker pickers with server names ordered by id.
 */
package com.welremex.quickbuild.plugin.tracker.redmine;

import com.google.common.base.Strings;
import com.google.common.collect.BiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ExpressionProvider;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.report.engine.util.CaseInsensitiveMap;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.core.step.AbstractIssueStep;
import com.welremex.quickbuild.plugin.tracker.core.utils.StringHelper;
import com.welremex.quickbuild.plugin.tracker.core.utils.TrackerHelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Create Redmine Issue", category="Issue Tracker", description=CreateIssueStep.DESCRIPTION) 
public class CreateIssueStep extends AbstractIssueStep {

	private static final long serialVersionUID = 1L;

	static final String DESCRIPTION = "This step creates a bug/issue in defined Redmine server";
	
	private String issueSummary;
	
	private String issueDescription;
	
	/**
	 * Holds a priority display name; run() converts it to priority_id through the server's
	 * priority list.
	 */
	private String issuePriority;
	
	private String trackerType;
	
	/**
	 * Holds a login name, not a display name: run() resolves it through findUserId, which needs an
	 * exact login match.
	 */
	private String author;
	
	private String assignedTo;
	
	@Override
	public void run() {
        this.onBeforeRun();
        // A fresh client on each run reads host, credentials and project from the current
        // RedmineSetting.
        RedmineCli cli = RedmineCli.newInstance();
        String extraOptions = getExtraAttributes();
        // The extra attributes go in first, so any field put below replaces a same-named attribute
        // from that text; the optional fields do so only when they are non-empty.
        Map<String, String> map = StringHelper.getOptionsFromDefinition(extraOptions);
        map.put("subject", getIssueSummary());
        String value = getIssueDescription();
        // An empty description leaves any description from the extra attributes in place.
        if (!Strings.isNullOrEmpty(value)) 
            map.put("description", value);
        
        // the default priority is adopted
        value = getIssuePriority();
        // Names are matched exactly through the inverse map: with priorities {1=Low, 2=Normal},
        // "Normal" yields priority_id 2, while "normal" throws.
        if (!Strings.isNullOrEmpty(value)) {
            BiMap<Integer, String> bimap = cli.getPriorities();
            Integer id = bimap.inverse().get(value);
            if (id == null) {
                throw new QuickbuildException("Priority " + value + " doesn't exist");
            }
            map.put("priority_id", String.valueOf(id));
        }
        
        value = getTrackerType();
        // Same name-to-id resolution as for priority, against the tracker list.
        if (!Strings.isNullOrEmpty(value)) {
            BiMap<Integer, String> bimap = cli.getTrackers();
            Integer id = bimap.inverse().get(value);
            if (id == null) {
                throw new QuickbuildException("Tracker " + value + " doesn't exist");
            }
            map.put("tracker_id", String.valueOf(id));
        }
        
        value = getAuthor();
        if (!Strings.isNullOrEmpty(value)) {
            // findUserId either returns an id or throws, so the value put here is never the string
            // "null".
            Integer id = cli.findUserId(value);
            map.put("author_id", String.valueOf(id));
        }
        
        value = getAssignedTo();
        if (!Strings.isNullOrEmpty(value)) {
            Integer id = cli.findUserId(value);
            map.put("assigned_to_id", String.valueOf(id));
        }
        
        // Runs last, just before posting, so that cf_ keys supplied in the extra attributes are
        // rewritten in the map that is sent.
        adjustCustomFields(cli, map);
        
        Issue issue = cli.createIssue(map);
        // Records the returned key with the action "create" in the inherited issue-action map.
        getIssueActions().put(issue.getIssueKey(), "create");
        Context.getLogger().info("Issue: " + issue + " created successfully.");
        this.onAfterRun();
	}

    /**
     * Replaces each custom-field key written by name with the numeric form; with custom fields
     * {5=my field}, "cf_my field=x" becomes "cf_5=x". Keys for which TrackerHelper.extractLong
     * returns a value are left as they are.
     */
    private void adjustCustomFields(RedmineCli cli, Map<String, String> map) {
        // Named keys are gathered first and rewritten after the loop, because changing the map
        // while iterating its entry set would break the iteration.
        Map<String, String> customMap = Maps.newHashMap();
        @SuppressWarnings("unchecked")
        CaseInsensitiveMap<String> cm = (CaseInsensitiveMap<String>) map;
        for (Map.Entry<String, String> entry: map.entrySet()) {
            if (entry.getKey().startsWith("cf_")) {
                Long id = TrackerHelper.extractLong(entry.getKey());
                if (id == null) {
                    customMap.put(cm.getOriginalKey(entry.getKey()), entry.getValue());
                }
            }
        }
        // The custom-field list is fetched only when at least one named key exists, so
        // numeric-only custom fields never trigger that request.
        if (!customMap.isEmpty()) {
            BiMap<Integer, String> fields = null;
            // A failed fetch is rethrown with a hint about which server versions support named
            // custom fields.
            try {
                 fields = cli.getCustomFields();
            } catch (TrackerException e) {
                throw new QuickbuildException("Unable to get custom fields response, "
                        + "if you are using custom field name, only Redmine 2.4 or later are supported.", e);
            }
            BiMap<String, Integer> idsByName = fields.inverse();
            for (Map.Entry<String, String> entry: customMap.entrySet()) {
                String key = entry.getKey();
                // The named key is removed before cf_<id> is put, so only the numeric form is
                // sent.
                map.remove(key);
                String name = key.substring("cf_".length());
                Integer id = idsByName.get(name);
                if (id == null) {
                    throw new QuickbuildException("Custom field " + name + " doesn't exist");
                }
                map.put("cf_" + id, entry.getValue());
            }
        }
    }

    @Editable(name="Issue Subject", order=1000)
	@NotEmpty
    @Scriptable
    @ScriptApi("Get issue summary")
	public String getIssueSummary() {
		return issueSummary;
	}

	public void setIssueSummary(String issueSummary) {
		this.issueSummary = issueSummary;
	}

	@Editable(name="Issue Description", order=1100)
    @Multiline
    @Scriptable
    @ScriptApi("Get issue description")
	public String getIssueDescription() {
		return issueDescription;
	}

	public void setIssueDescription(String issueDescription) {
		this.issueDescription = issueDescription;
	}

	/**
	 * The picker values come from getAvailableTypes, the method named in the ExpressionProvider
	 * annotation.
	 */
	@Editable(name="Tracker Type", order=1200, description="Specify the issue tracker")
    @Scriptable
    @ScriptApi("Get issue tracker type")
    @ExpressionProvider("getAvailableTypes")
	public String getTrackerType() {
		return trackerType;
	}

	public void setTrackerType(String trackerType) {
		this.trackerType = trackerType;
	}

	@Editable(name="Issue Priority", description="Specify the issue priority", order=1300)
    @Scriptable
    @ScriptApi("Get issue priority")
    @ExpressionProvider("getAvailablePriorities")
	public String getIssuePriority() {
		return issuePriority;
	}

	public void setIssuePriority(String issuePriority) {
		this.issuePriority = issuePriority;
	}

    @Editable(name="Author", description="Specify the author name of the created issue", order=1500)
    @Scriptable
    @ScriptApi("Get author who will create the issue")
    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    @Editable(name="Assigned to", description="Specify the assignee of the created issue", order=1600)
    @Scriptable
    @ScriptApi("Get assigned to user")
    public String getAssignedTo() {
        return assignedTo;
    }

    public void setAssignedTo(String assignedTo) {
        this.assignedTo = assignedTo;
    }
    

    /**
     * Overridden only to attach the editing and scripting annotations; the value still lives in
     * the superclass.
     */
    @Override
    @Editable(order=3000, name="Extra Attributes", description=
	        "Specify extra attributes of the issue, with one attribute per line. For example:"
	        + "<br/><code>field_1=value1<br/>field2=value2</code>"
	        + "For custom fields, you can specify in format <i>cf_</i>{id} or <i>cf_</i>{name} like:"
	        + "<br/><code>cf_1 or cf_my field</code>, see more information on page: http://www.redmine.org/projects/redmine/wiki/Rest_Issues")
	@Multiline
    @Scriptable
    @ScriptApi("Get extra attributes which will be used to create issue.")
	public String getExtraAttributes() {
		return super.getExtraAttributes();
	}

    
    /**
     * Option provider for the priority field; it queries the server each time it is called.
     */
    @SuppressWarnings("unused")
    private static Map<String, String> getAvailablePriorities() {
        RedmineCli cli = RedmineCli.newInstance();
        BiMap<Integer, String> map = cli.getPriorities();
        return biMapToMap(map);
    }

    /**
     * Turns an id-to-name map into a name-to-name map in ascending id order, for example {3=High,
     * 1=Low} gives Low=Low, High=High; the LinkedHashMap keeps that order.
     */
    private static Map<String, String> biMapToMap(BiMap<Integer, String> map) {
        Map<String, String> result = Maps.newLinkedHashMap();
        List<Integer> list =  Lists.newArrayList(map.keySet());
        Collections.sort(list);
        for (Integer each: list) {
            result.put(map.get(each), map.get(each));
        }
        return result;
    }
    
    /**
     * Option provider for the tracker field, built the same way from the tracker list.
     */
    @SuppressWarnings("unused")
    private static Map<String, String> getAvailableTypes() {
        RedmineCli cli = RedmineCli.newInstance();
        BiMap<Integer, String> map = cli.getTrackers();
        return biMapToMap(map);
    }
    
}
