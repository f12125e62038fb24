/*
 * Value object for a repository revision. It is pinned either by a timestamp or by a label, and
 * VssRepository chooses commands by checking which one is set. Its string form shows the formatted
 * date when one is present, otherwise the label.
 */
package com.welremex.quickbuild.plugin.scm.vss;

import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.repositorysupport.Revision;
import com.welremex.quickbuild.util.DateUtils;

import java.util.Date;

@ScriptApi("Vss revision is either a timestamp, or a label.")
public class VssRevision extends Revision {

	private static final long serialVersionUID = 1L;

	private Date date;
	
	private String label;

	@ScriptApi("Get timestamp of the revision. Null if the revision corresponds to a label.")
    public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
	
    @ScriptApi("Get label of the revision. Null if the revision corresponds to a timestamp.")
    public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		// A set date wins over a label when both are present.
		if (date != null)
			return DateUtils.formatDateTime(date);
		else 
			return "label: " + label;
	}
	
}
