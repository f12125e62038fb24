/*
 * Persists a record of one configuration's access to one resource: the steps involved, when it
 * happened, and how long it lasted. The unique constraint keeps at most one row per configuration
 * and resource pair. The class defines no second-level cache and no equality of its own.
 */
package com.welremex.quickbuild.model;

import com.welremex.quickbuild.annotation.ScriptApi;

import java.util.ArrayList;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.ForeignKey;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Type;

@Entity
@ScriptApi
@Table(
		uniqueConstraints={@UniqueConstraint(columnNames = {"configuration", "resource"})}
)
public class ResourceAccess extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	// Eagerly loaded by a separate select, required, and indexed for lookups by resource.
	@ManyToOne(fetch=FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@JoinColumn(nullable=false)
	@ForeignKey(name="FK_RA_RES")
	@Index(name="IFK_RA_RES")
	private Resource resource;
	
	@ManyToOne(fetch=FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@JoinColumn(nullable=false)
	@ForeignKey(name="FK_RA_CONF")
	@Index(name="IFK_RA_CONF")
	private Configuration configuration;

	// The step list is stored as one large-object column of up to 16384 in length.
	@Column(nullable=false, length=16384)
	@Lob
	private ArrayList<String> steps = new ArrayList<>();
	
	// Stored through the custom DateType and indexed, so records can be queried by time.
	@Column(nullable=false)
	@Type(type="com.welremex.quickbuild.persistence.DateType")
	@Index(name="IDX_RU_WHEN")
	private Date when;

	// Starts at 0 and is indexed, so records can be filtered or sorted by duration.
	@Column(nullable=false)
	@Index(name="IDX_RU_DURA")
	private long duration = 0;

	public Resource getResource() {
		return resource;
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	public ArrayList<String> getSteps() {
		return steps;
	}

	public void setSteps(ArrayList<String> steps) {
		this.steps = steps;
	}

	public Date getWhen() {
		return when;
	}

	public void setWhen(Date when) {
		this.when = when;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

}
