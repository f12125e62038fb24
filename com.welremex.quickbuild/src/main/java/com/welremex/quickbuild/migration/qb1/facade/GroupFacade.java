/*
 * Holds a 1.x user group as a serializable bean: a Long id, null until set, plus name and
 * description strings starting empty. Configuration authorization beans refer to a group by this
 * id.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * A user group of 1.x.
 */
public class GroupFacade implements Serializable {

	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	private String name = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	private String description = "";

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
