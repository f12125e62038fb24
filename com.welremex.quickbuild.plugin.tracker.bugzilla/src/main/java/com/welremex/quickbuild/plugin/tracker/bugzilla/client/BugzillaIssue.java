/*
 * Builds an Issue from one bug map returned by Bugzilla's XML-RPC interface. It copies fields by
 * key, parses the two timestamps with the TIME data type, and stores severity as the issue type.
 */
package com.welremex.quickbuild.plugin.tracker.bugzilla.client;

import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;

import java.util.Calendar;
import java.util.Map;

public class BugzillaIssue extends Issue{

	private static final long serialVersionUID = 1L;

	public BugzillaIssue() {
		
	}
	
	public BugzillaIssue(Map<String, Object> map){
		build(map);
	}
	
	@Override
	protected void build(Map<String, Object> map) {
		if (map == null)
			return;
		// Because of unboxing, a bug map without an id throws instead of producing an issue; the
		// key is the decimal id string.
		int id = (Integer)map.get("id");
		setIssueKey(String.valueOf(id));
		setSummary((String)map.get("summary"));
        setAssignee((String)map.get("assigned_to"));
		setStatus((String)map.get("status"));
		setPriority((String)map.get("priority"));
		setResolution((String)map.get("resolution"));
		setCreated((Calendar)DataTypes.TIME.typeCast(map.get("creation_time")));
		setUpdated((Calendar)DataTypes.TIME.typeCast(map.get("last_change_time")));
		setIssueType((String)map.get("severity"));
	}

}
