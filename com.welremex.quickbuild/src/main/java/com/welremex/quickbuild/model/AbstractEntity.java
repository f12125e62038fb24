package com.welremex.quickbuild.model;

import java.io.Serializable;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.GenericGenerator;

/**
 * Base of every persisted entity: a numeric id that stays null until the entity is saved.
 * 
 * Ids are handed out by Hibernate's "increment" generator (highest id of the table plus one)
 * rather than an identity column, because fixed rows (settings, root user, root configuration)
 * and imported data are written with their own ids through session.replicate, which would
 * regenerate identity ids.
 */
@MappedSuperclass
public abstract class AbstractEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(generator="entity_id")
	@GenericGenerator(name="entity_id", strategy="increment")
	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * An entity is new until it gets an id, that is until it is first saved.
	 */
	public boolean isNew() {
		return getId() == null;
	}

}
