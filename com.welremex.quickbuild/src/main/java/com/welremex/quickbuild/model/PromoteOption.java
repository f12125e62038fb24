/*
 * Persists a named set of promotion variables that a user saved for one configuration, with an
 * active flag. The table allows only one row per user, configuration and name. equals and hashCode
 * use the same three values, with user and configuration compared by id.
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
@Table(
		uniqueConstraints={@UniqueConstraint(columnNames = {"user", "configuration", "name"})}
)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class PromoteOption extends AbstractEntity {
	
	private static final long serialVersionUID = 1L;

	// Loaded eagerly by a separate select and required, because equals and hashCode call getId on
	// it.
	@ManyToOne(fetch=FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@JoinColumn(nullable=false)
	@Index(name="IFK_PROMOOPT_USR")
	@ForeignKey(name="FK_PROMOOPT_USR")
	private User user;
	
	@ManyToOne(fetch=FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@JoinColumn(nullable=false)
	@Index(name="IFK_PROMOOPT_CONF")
	@ForeignKey(name="FK_PROMOOPT_CONF")
	private Configuration configuration;
	
	@Column(nullable=false)
	private String name;
	
	private boolean active;
	
	// A LinkedHashMap keeps the variables in insertion order across serialization into the
	// large-object column.
	@Column(length=65535)
	@Lob
	private LinkedHashMap<String, String> variables = new LinkedHashMap<String, String>();

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	public LinkedHashMap<String, String> getVariables() {
		return variables;
	}

	public void setVariables(LinkedHashMap<String, String> variables) {
		this.variables = variables;
	}
	
	// Compares the ids of user and configuration rather than the objects, so separately loaded
	// copies of the same row are equal. Both references must be set, since getId is called on
	// each.
	@Override
	public boolean equals(Object other) {
	    if (!(other instanceof PromoteOption))
	        return false;
	    if (this == other)
	        return true;
	    PromoteOption otherOption = (PromoteOption) other;
	    return new EqualsBuilder()
	        .append(getUser().getId(), otherOption.getUser().getId())
	        .append(getConfiguration().getId(), otherOption.getConfiguration().getId())
	        .append(getName(), otherOption.getName())
	        .isEquals();
	}
	
	// Hashes the same three values as equals, in the same order, so equal options hash alike.
	@Override
	public int hashCode() {
	    return new HashCodeBuilder(17, 37)
	        .append(getUser().getId())
	        .append(getConfiguration().getId())
	        .append(getName())
	        .toHashCode();
	}
}
