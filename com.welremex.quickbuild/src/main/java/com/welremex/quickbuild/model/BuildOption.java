/*
 * Stores one user's saved variable values for one configuration, and a unique constraint allows at
 * most one row per user-configuration pair. The variables start as an empty LinkedHashMap, keep
 * their insertion order, and are persisted as a single large object. equals and hashCode are keyed
 * on the user and configuration ids, matching the unique constraint, and need both links to be
 * set.
 */
package com.welremex.quickbuild.model;

import java.util.LinkedHashMap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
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
@Table(uniqueConstraints={@UniqueConstraint(columnNames={"user", "configuration"})})
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE)
public class BuildOption extends AbstractEntity {

	private static final long serialVersionUID = 1L;
	
	@ManyToOne(fetch=FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@JoinColumn(nullable=false)
	@ForeignKey(name="FK_BLDOPT_USER")
	@Index(name="IFK_BLDOPT_USER")
	private User user;
	
	@ManyToOne(fetch=FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@JoinColumn(nullable=false)
	@ForeignKey(name="FK_BLDOPT_CONF")
	@Index(name="IFK_BLDOPT_CONF")
	private Configuration configuration;

	// Stored as a whole in one large-object column of length 65535, with insertion order kept.
	// setVariables can replace the empty default with null.
	@Lob @Column(length=65535)
	private LinkedHashMap<String, String> variables = new LinkedHashMap<>();

	public User getUser() {
		return user;
	}
	
	public void setUser(User user) {
		this.user = user;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	// Returns the stored map itself, so edits made through it change this entity's state.
	public LinkedHashMap<String, String> getVariables() {
		return variables;
	}

	public void setVariables(LinkedHashMap<String, String> variables) {
		this.variables = variables;
	}
	
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof BuildOption))
			return false;
		if (this == other)
			return true;
		
		BuildOption otherOption = (BuildOption) other;
		// Compares the user id first, then the configuration id. Both links must be non-null, or
		// getId is called on null.
		return new EqualsBuilder()
				.append(getUser().getId(), otherOption.getUser().getId())
				.append(getConfiguration().getId(), otherOption.getConfiguration().getId())
				.isEquals();
	}

	@Override
	public int hashCode() {
		// Mirrors equals, so two options for the same user and configuration hash alike, for
		// example in a Set.
		return new HashCodeBuilder(17, 37)
				.append(getUser().getId())
				.append(getConfiguration().getId())				
				.toHashCode();
	}

}
