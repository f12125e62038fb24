package com.welremex.quickbuild.plugin.scm.repo;

import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.repositorysupport.Revision;
import com.welremex.quickbuild.util.DateUtils;

import java.util.Date;

/**
 * A repo revision is a point in time; each project's git commit is looked up from it.
 */
@ScriptApi("Revision of a repo repository, which is a timestamp.")
public class RepoRevision extends Revision {

	private static final long serialVersionUID = 1L;

	private Date date;

	@ScriptApi("Get timestamp of the revision.")
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public String toString() {
		return date != null? DateUtils.formatDateTime(date): "";
	}
	
}
