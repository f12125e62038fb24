/*
 * Holds a CVS revision identified either by a date or by a tag. toString prefers the date,
 * formatted by DateUtils. Otherwise it prints "tag: " followed by the tag, so a revision with
 * neither set prints "tag: null".
 */
package com.welremex.quickbuild.plugin.scm.cvs;

import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.repositorysupport.Revision;
import com.welremex.quickbuild.util.DateUtils;

import java.util.Date;

@ScriptApi("A CVS revision is either a timestamp, or a tag.")
public class CvsRevision extends Revision {

	private static final long serialVersionUID = 1L;
	
	/**
	 * When the tag is null, readSourceByRevision checks out by this date with -D.
	 */
	private Date date;
	
	/**
	 * When non-null, it takes precedence over the date when source is read by revision.
	 */
	private String tag;

	@ScriptApi("Get date of the revision. Null if the revision corresponds to a tag.")
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	@ScriptApi("Get tag of the revision. Null if the revision corresponds to a date.")
	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	@ScriptApi("Get string representation of the revision.")
	@Override
	public String toString() {
		if (getDate() != null)
			return DateUtils.formatDateTime(getDate());
		else
			return "tag: " + getTag();
	}
}
