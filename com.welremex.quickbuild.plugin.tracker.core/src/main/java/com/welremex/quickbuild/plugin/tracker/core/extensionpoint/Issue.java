/*
 * Holds one tracker issue's fields as a serializable bean that XStream writes under the element
 * name "issue", and exposes its getters to scripts. An instance is filled either through its
 * setters or in one pass by build(map), which converts date values through DataTypes.TIME.
 * isSameIssue links a stored report row to an issue by comparing only their issue keys. toString
 * prints every field except buildId and existed, with both dates formatted as "yyyy-MM-dd
 * HH:mm:ss".
 */
package com.welremex.quickbuild.plugin.tracker.core.extensionpoint;

import com.google.common.base.Objects;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

@XStreamAlias("issue")
@ScriptApi("A generic representation of bug/issue")
public class Issue implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Reads the row's "issueKey" column as a string and compares it with the issue's key through
	 * ReportHelper.isEquals. Summary, status and every other field are ignored, so two issues with
	 * the same key count as the same issue.
	 */
	public static boolean isSameIssue(DataRow row, Issue issue) {
		String key1 = row.getValueAsString("issueKey");
		String key2 = issue.getIssueKey();
		return ReportHelper.isEquals(key1, key2);
	}
	
	/**
	 * Set only through setBuildId. build(map) never fills it, and toString leaves it out.
	 */
	private Long buildId;

    private String issueKey;
    
    private String issueType;
    
    private String summary;

    private String status;
    
    private String priority;
    
    private String resolution;
    
    private Calendar created;
    
    private Calendar updated;

    private String assignee;

    private String reporter;

    /**
     * Starts as true for every new instance. build(map) does not change it, so only setExisted can
     * clear it.
     */
    private boolean existed = true;
    
    @ScriptApi("Get the key of an issue")
    public String getIssueKey() {
        return issueKey;
    }
    
    public void setIssueKey(String issueKey) {
		this.issueKey = issueKey;
	}
    
    @ScriptApi("Get the type of an issue")
	public String getIssueType() {
		return issueType;
	}
    
    public void setIssueType(String issueType) {
		this.issueType = issueType;
	}

    @ScriptApi("Get the summary of an issue")
	public String getSummary() {
		return summary;
	}
    
    public void setSummary(String summary) {
		this.summary = summary;
	}

    @ScriptApi("Get the status of an issue")
	public String getStatus() {
		return status;
	}
    
    public void setStatus(String status) {
		this.status = status;
	}
    
    @ScriptApi("Get the priority of an issue")
	public String getPriority() {
		return priority;
	}
    
    public void setPriority(String priority) {
		this.priority = priority;
	}
    
    @ScriptApi("Get the resolution of an issue")
	public String getResolution() {
		return resolution;
	}
    
    public void setResolution(String resolution) {
		this.resolution = resolution;
	}

    @ScriptApi("Get the created date of an issue")
    public Calendar getCreated() {
        return created;
    }
    
    public void setCreated(Calendar created) {
        this.created = created;
    }
    
    /**
     * Wraps the date in a Calendar that uses the default time zone and locale. Calendar.setTime
     * throws NullPointerException on a null date, so a null value has to go through the Calendar
     * overload instead.
     */
    public void setCreated(Date date) {
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(date);
    	this.created = cal;
    }
    
    @ScriptApi("Get the last updated date of an issue")
	public Calendar getUpdated() {
		return updated;
	}
    
    public void setUpdated(Calendar updated) {
		this.updated = updated;
	}
    
    public void setUpdated(Date date) {
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(date);
    	this.updated = cal;
    }

    @ScriptApi("Get the assignee of an issue")
	public String getAssignee() {
		return assignee;
	}
	
	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}
	
	@ScriptApi("Get the reporter or creator of an issue")
	public String getReporter() {
		return reporter;
	}
	
	public void setReporter(String reporter) {
		this.reporter = reporter;
	}
	
	/**
	 * Fills the fields from a map keyed by the property names (issueKey, summary, status, ...).
	 * Dates may be given as Calendar or Date. A null map leaves every field unset.
	 */
	protected void build(Map<String, Object> map) {
		if (map == null)
			return;
		// Each value is cast to String, so a non-String value throws ClassCastException. A missing
		// key yields null, which overwrites whatever the field held before.
		setIssueKey((String) map.get("issueKey"));
		setIssueType((String) map.get("issueType"));
		setSummary((String) map.get("summary"));
		setStatus((String) map.get("status"));
		setPriority((String) map.get("priority"));
		setResolution((String) map.get("resolution"));
		setAssignee((String) map.get("assignee"));
		setReporter((String) map.get("reporter"));
		// Because of the cast to Calendar, the compiler picks setCreated(Calendar). A null result
		// therefore clears the field rather than reaching the Date overload.
		setCreated((Calendar) DataTypes.TIME.typeCast(map.get("created")));
		setUpdated((Calendar) DataTypes.TIME.typeCast(map.get("updated")));
	}
	
	public boolean isExisted() {
		return existed;
	}
	
	public void setExisted(boolean existed) {
		this.existed = existed;
	}

	public Long getBuildId() {
		return buildId;
	}

	public void setBuildId(Long buildId) {
		this.buildId = buildId;
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(getClass())
				.add("key", issueKey)
				.add("summary", summary)
				.add("reporter", reporter)
				.add("assignee", assignee)
				.add("type", issueType)
				.add("status", status)
				.add("priority", priority)
				.add("resolution", resolution)
				.add("created", DataTypes.TIME.asString(created, "yyyy-MM-dd HH:mm:ss"))
				.add("updated", DataTypes.TIME.asString(updated, "yyyy-MM-dd HH:mm:ss"))
				.toString();						
	}
}
