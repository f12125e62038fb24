/*
 * Holds a build fragment and its raw changesets for XStream serialization, writing each changeset
 * as a repeated changeset element with no wrapping list element. setOrder sorts the held list in
 * place by commit date.
 */
package com.welremex.quickbuild.plugin.report.changes;

import com.welremex.quickbuild.plugin.report.changes.rest.RawChangeset;
import com.welremex.quickbuild.plugin.report.engine.util.BuildFragment;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

@XStreamAlias("changesets")
public class Changesets implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private BuildFragment build;
	
	@XStreamImplicit(itemFieldName="changeset")
	private List<RawChangeset> changes = new ArrayList<RawChangeset>();	

	public BuildFragment getBuild() {
		return build;
	}

	public void setBuild(BuildFragment build) {
		this.build = build;
	}

	public List<RawChangeset> getChanges() {
		return changes;
	}

	public void setChanges(List<RawChangeset> changes) {
		this.changes = changes;
	}
	
	public void addChange(RawChangeset changeset) {
		this.changes.add(changeset);
	}
	
	public void setOrder(final boolean asc) {
		// Changesets without a date sort first when ascending and last when descending, and two
		// undated changesets compare equal. For example, with asc true, an undated entry comes
		// before every dated one.
		Collections.sort(changes, new Comparator<RawChangeset>() {

			@Override
			public int compare(RawChangeset o1, RawChangeset o2) {
				Date date1 = o1.getDate();
				Date date2 = o2.getDate();
				
				if (date1 == null && date2 == null)
					return 0;
				int x = asc? 1 : -1;
				if (date1 == null)
					return -1 * x;
				if (date2 == null)
					return 1 * x;
				return date1.compareTo(date2) * x;
			}
		});
	}
}
