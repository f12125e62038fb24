/*
 * Persistent record of a user belonging to a group, kept unique per user and group pair and cached
 * with read-write concurrency. Both sides are required columns and load eagerly with separate
 * selects. Equality and hashing rest only on the user and group ids, so the local-assignment flag
 * does not make two memberships different.
 */
package com.welremex.quickbuild.model;

import com.welremex.quickbuild.annotation.ScriptApi;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.ForeignKey;
import org.hibernate.annotations.Index;

@Entity
@Table(uniqueConstraints = {@UniqueConstraint(columnNames = {"user", "group"})})
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE)
public class Membership extends AbstractEntity {

	private static final long serialVersionUID = 1L;
	
    @ManyToOne(fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@JoinColumn(nullable=false)
    @Index(name="IFK_MEM_USER")
    @ForeignKey(name="FK_MEM_USER")
	private User user;
	
    @ManyToOne(fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@JoinColumn(nullable=false)
    @Index(name="IFK_MEM_GROUP")
    @ForeignKey(name="FK_MEM_GROUP")
	private Group group;
	
	// Plain flag with no effect on equality or hashing.
	private boolean assignedLocally;

	/**
	 * Returns member of the membership.
	 * 
	 * @serviceMethod
	 * @return 
	 * 			Member of the membership.
	 */
	@ScriptApi
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Returns group of the membership.
	 * 
	 * @serviceMethod
	 * @return 
	 * 			Group of the membership.
	 */
	@ScriptApi
	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public boolean isAssignedLocally() {
		return assignedLocally;
	}

	public void setAssignedLocally(boolean assignedLocally) {
		this.assignedLocally = assignedLocally;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Membership))
			return false;
		
		if (this == other)
			return true;
		
		Membership otherMembership = (Membership) other;
		// Two memberships with the same user id and group id are equal even if assignedLocally
		// differs. Both sides must be non-null here.
		return new EqualsBuilder()
				.append(getUser().getId(), otherMembership.getUser().getId())
				.append(getGroup().getId(), otherMembership.getGroup().getId())
				.isEquals();
	}

	@Override
	public int hashCode() {
		// Built from the same two ids as equals, so equal memberships hash alike. It calls getId
		// on both sides, so user and group must be set first.
		return new HashCodeBuilder(17, 37)
				.append(getUser().getId())
				.append(getGroup().getId())
				.toHashCode();
	}
	
}
