/*
 * Persistent link that shares a dashboard with a group of users, cached with read-write
 * concurrency and kept unique per group and dashboard pair. Both associations load eagerly with
 * separate selects. Equality and hashing use the ids of the group and the dashboard rather than
 * the objects themselves, so two loaded copies of the same row compare equal.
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
@ScriptApi
@Table(uniqueConstraints = {@UniqueConstraint(columnNames = {"group", "dashboard"})})
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE)
public class GroupShare extends AbstractEntity {

	private static final long serialVersionUID = 1L;
	
    // The join column allows null, so a share can exist with no group; per the getter's doc, that
    // means shared to all users.
    @ManyToOne(fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
    @JoinColumn(nullable=true)
    @Index(name="IFK_SHARE_GROUP")
    @ForeignKey(name="FK_SHARE_GROUP")
	private Group group;
    
    @ManyToOne(fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
    @JoinColumn(nullable=false)
    @ForeignKey(name="FK_G_SHARE_DASH")
    @Index(name="IFK_G_SHARE_DASH")
	private Dashboard dashboard;

	/**
	 * Returns group that are shared to.
	 * 
	 * @serviceMethod
	 * @return
	 * 			Group that are shared to, set to null to share to all users.
	 */
	@ScriptApi
	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	/**
	 * Returns shared dashboard.
	 * 
	 * @serviceMethod
	 * @return
	 * 			Shared dashboard.
	 */
	@ScriptApi
	public Dashboard getDashboard() {
		return dashboard;
	}

	public void setDashboard(Dashboard dashboard) {
		this.dashboard = dashboard;
	}

	@Override
	public boolean equals(Object other) {
		// The instanceof test comes before the identity check, so it also turns away null.
		if (!(other instanceof GroupShare))
			return false;
		if (this == other)
			return true;

		GroupShare otherShare = (GroupShare) other;
		// A share with a group never equals one without. For example, a group-less share of
		// dashboard 5 equals only another group-less share of dashboard 5.
		if (group != null) {
			if (otherShare.getGroup() != null) {
				return new EqualsBuilder()
						.append(getGroup().getId(), otherShare.getGroup().getId())
						.append(getDashboard().getId(), otherShare.getDashboard().getId())
				        .isEquals();
			} else {
				return false;
			}
		} else {
			if (otherShare.getGroup() == null) {
				return new EqualsBuilder()
						.append(getDashboard().getId(), otherShare.getDashboard().getId())
				        .isEquals();
			} else {
				return false;
			}
		}
	}

	@Override
	public int hashCode() {
        // Only ids that are present are added, so a group-less share hashes from the dashboard id
        // alone, which keeps it in step with equals.
        HashCodeBuilder builder = new HashCodeBuilder(17, 37);
        if (getGroup() != null) 
        	builder.append(getGroup().getId());
        if (getDashboard() != null)
        	builder.append(getDashboard().getId());
        
		return builder.toHashCode();
	}
}
