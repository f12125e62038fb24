/*
 * Mutable bean holding one commit's id, user, date, comment, modifications and closed task names,
 * filled in through its setters. The modification list and closed task set start empty, so they
 * are non-null until a setter replaces them. The setters store whatever they get, null included.
 * Ordering uses only the date, newest first.
 */
package com.welremex.quickbuild.repositorysupport;

import com.welremex.quickbuild.annotation.ScriptApi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A set of modifications committed to a repository at once. The natural order puts 
 * the latest changeset first.
 */
@ScriptApi
public class Changeset implements Serializable, Comparable<Changeset> {

	private static final long serialVersionUID = 1L;

	private String id;
	
	private String user;
	
	private Date date;
	
	private String comment;
	
	private List<Modification> modifications = new ArrayList<Modification>();
	
	private Set<String> closedTasks = new HashSet<String>();
	
	@ScriptApi("Get identifier of this changeset. For repositories without changeset concept, "
			+ "an identifier is generated to group modifications.")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@ScriptApi("Get user committing this changeset. Null if unknown.")
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	@ScriptApi("Get date of this changeset. Null if unknown.")
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	@ScriptApi("Get comment of this changeset. Null if no comment.")
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@ScriptApi("Get list of modifications of this changeset. Will not be null.")
	public List<Modification> getModifications() {
		return modifications;
	}

	/**
	 * The given list is stored as is, not copied, so later changes by the caller show through
	 * getModifications.
	 */
	public void setModifications(List<Modification> modifications) {
		this.modifications = modifications;
	}

	@ScriptApi("Get tasks closed by this changeset. Will not be null.")
	public Set<String> getClosedTasks() {
		return closedTasks;
	}

	public void setClosedTasks(Set<String> closedTasks) {
		this.closedTasks = closedTasks;
	}

	/**
	 * Later changesets come first. Changesets without date come last.
	 */
	@Override
	public int compareTo(Changeset other) {
		// Example: for dates of 10:00 (this) and 11:00 (other), other.compareTo(this) is positive,
		// so the 10:00 changeset sorts after. A null date sorts after any dated changeset, and two
		// nulls compare equal.
		if (getDate() == null) 
			return other.getDate() == null? 0: 1;
		else if (other.getDate() == null)
			return -1;
		else
			return other.getDate().compareTo(getDate());
	}

	@Override
	public String toString() {
		// Returns the id, which is null until setId is called.
		return getId();
	}
	
}
