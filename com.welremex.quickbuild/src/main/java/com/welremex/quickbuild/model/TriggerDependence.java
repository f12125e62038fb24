/*
 * Persistent, cached link saying that one configuration (the dependent) relies on another (the
 * dependency). Both ends are required, eagerly loaded and indexed. A table-level unique constraint
 * stops the same ordered pair from being stored twice. Equality and hashing use the two
 * configuration ids in order, so the link from A to B and the link from B to A are different.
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
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE)
@Table(uniqueConstraints= @UniqueConstraint(columnNames={"dependent", "dependency"}))
public class TriggerDependence extends AbstractEntity {

	private static final long serialVersionUID = 1L;
	
	@ManyToOne(fetch=FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
    @JoinColumn(nullable=false)
    @ForeignKey(name="FK_TRIG_DEPDENT")
    @Index(name="IFK_TRIG_DEPDENT")
	private Configuration dependent;
	
	@ManyToOne(fetch=FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
    @JoinColumn(nullable=false)
    @ForeignKey(name="FK_TRIG_DEPDENCY")
    @Index(name="IFK_TRIG_DEPDENCY")
	private Configuration dependency;

	@ScriptApi
	public Configuration getDependent() {
		return dependent;
	}

	public void setDependent(Configuration dependent) {
		this.dependent = dependent;
	}
	
	@ScriptApi
	public Configuration getDependency() {
		return dependency;
	}

	public void setDependency(Configuration dependency) {
		this.dependency = dependency;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TriggerDependence))
			return false;
		
		if (this == other)
			return true;
		
		TriggerDependence otherDependence = (TriggerDependence) other;
		// Compares ids rather than Configuration objects: dependent 5 with dependency 9 equals any
		// other 5→9 link, but not 9→5.
		return new EqualsBuilder()
			.append(getDependent().getId(), otherDependence.getDependent().getId())
			.append(getDependency().getId(), otherDependence.getDependency().getId())
			.isEquals();
	}
	
	@Override
	public int hashCode() {
		// Appends the same two ids in the same order as equals, so equal links hash alike.
		return new HashCodeBuilder(17, 37).
				append(getDependent().getId()).
				append(getDependency().getId()).
				toHashCode();
	}
}
