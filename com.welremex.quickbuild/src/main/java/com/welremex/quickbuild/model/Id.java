package com.welremex.quickbuild.model;

import javax.persistence.Column;
import javax.persistence.Entity;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Hands out a stable numeric id for a unique string key, for example "8810:/workspace/a" for a
 * working directory. The id of the row is the number handed out, so the same key always gets the
 * same number and different keys get different numbers.
 */
@Entity
public class Id extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	@Column(unique=true, nullable=false)
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Id))
			return false;
		if (this == other)
			return true;
		Id otherId = (Id) other;
		return new EqualsBuilder().append(name, otherId.getName()).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37).append(name).toHashCode();
	}

}
