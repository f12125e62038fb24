/*
 * Maps a Hibernate entity that records one user's share of one dashboard, with the database
 * rejecting a second row for the same user and dashboard and Hibernate caching rows read-write.
 * Both references are loaded eagerly, each with its own select, and both getters carry ScriptApi
 * as well as the class. Equality and hashing go by the ids of the two referenced entities, not by
 * the share's own identity.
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

@ScriptApi
@Entity
@Table(uniqueConstraints= @UniqueConstraint(columnNames={"user", "dashboard"}))
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE)
public class UserShare extends AbstractEntity {
	private static final long serialVersionUID = 1L;

	// Fetched with a separate SELECT instead of a join; the column is not nullable, so a share
	// needs a user before it is saved.
	@ManyToOne(fetch=FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
    @JoinColumn(nullable=false)
    @ForeignKey(name="FK_SHARE_USER")
    @Index(name="IFK_SHARE_USER")
	private User user;
	
	// Same loading and not-null rule as the user, for the dashboard side of the pair.
	@ManyToOne(fetch=FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
    @JoinColumn(nullable=false)
    @ForeignKey(name="FK_U_SHARE_DASH")
    @Index(name="IFK_U_SHARE_DASH")
	private Dashboard dashboard;
	
	@ScriptApi
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	@ScriptApi
	public Dashboard getDashboard() {
		return dashboard;
	}

	public void setDashboard(Dashboard dashboard) {
		this.dashboard = dashboard;
	}

	// Equal when the user ids and the dashboard ids match, the same pair the unique constraint
	// covers.
	@Override
	public boolean equals(Object other) {
		// The instanceof test also returns false for null, so no null check is needed before the
		// cast.
		if (!(other instanceof UserShare))
			return false;
		
		if (this == other)
			return true;
		
		UserShare otherShare = (UserShare) other;
		// Two separately loaded instances for the same user and dashboard count as equal; a
		// reference missing on both sides also matches.
		return new EqualsBuilder()
			.append(getUser() != null ? getUser().getId() : null,
					otherShare.getUser() != null ? otherShare.getUser().getId() : null)
			.append(getDashboard() != null ? getDashboard().getId() : null,
					otherShare.getDashboard() != null ? otherShare.getDashboard().getId() : null)
			.isEquals();
	}
	
	// A missing user or dashboard is skipped instead of hashed, so an unfilled share still hashes.
	// With both unset the result is the seed, 17.
	@Override
	public int hashCode() {
		HashCodeBuilder builder = new HashCodeBuilder(17, 37);
		if (getUser() != null)
			builder.append(getUser().getId());
		if (getDashboard() != null)
			builder.append(getDashboard().getId());
		return builder.toHashCode();
	}
}
