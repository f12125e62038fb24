/*
 * Links a dependent build to the build it depends on, and a unique constraint allows one row per
 * dependent-dependency pair. Both builds are required and fetched eagerly in the same join query.
 * equals and hashCode use the two builds' ids, so both links must be set, or getId is called on
 * null.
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
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.ForeignKey;
import org.hibernate.annotations.Index;

@Entity
@Table(uniqueConstraints={@UniqueConstraint(columnNames={"dependent", "dependency"})})
public class BuildDependence extends AbstractEntity {

	private static final long serialVersionUID = 1L;
	
	@ManyToOne(fetch=FetchType.EAGER)
	@Fetch(FetchMode.JOIN)
	@JoinColumn(nullable=false)
	@Index(name="IFK_BLD_DEPDENT")
	@ForeignKey(name="FK_BLD_DEPDENT")
	private Build dependent;
	
	@ManyToOne(fetch=FetchType.EAGER)
	@Fetch(FetchMode.JOIN)
	@JoinColumn(nullable=false)
	@Index(name="IFK_BLD_DEPDENCY")
	@ForeignKey(name="FK_BLD_DEPDENCY")
	private Build dependency;

	@ScriptApi
	public Build getDependent() {
		return dependent;
	}
	
	public void setDependent(Build dependent) {
		this.dependent = dependent;
	}
	
	@ScriptApi
	public Build getDependency() {
		return dependency;
	}
	
	public void setDependency(Build dependency) {
		this.dependency = dependency;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof BuildDependence))
			return false;
		if (this == other)
			return true;
		
		BuildDependence otherDependence = (BuildDependence) other;
		// Order matters: two objects linking build 3 to build 7 are equal, but one linking 7 to 3
		// is not, because dependent and dependency are compared position by position.
		return new EqualsBuilder()
			.append(getDependent().getId(), otherDependence.getDependent().getId())
			.append(getDependency().getId(), otherDependence.getDependency().getId())
			.isEquals();
	}

	@Override
	public int hashCode() {
		// Appends the ids in the same order as equals, so equal objects hash alike. All pairs
		// whose two ids are both null get the same hash.
		return new HashCodeBuilder(17, 37)
			.append(getDependent().getId())
			.append(getDependency().getId())
			.toHashCode();
	}

}
