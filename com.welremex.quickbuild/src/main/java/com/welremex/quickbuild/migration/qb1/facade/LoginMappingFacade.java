package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * Maps repository logins to user names, under a name that repositories refer to.
 */
public class LoginMappingFacade implements Serializable {

	private String name = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Repository login to a VariableFacade holding the user name.
	 */
	private java.util.Map repositoryLogin2UserName;

	public java.util.Map getRepositoryLogin2UserName() {
		if (repositoryLogin2UserName == null)
			repositoryLogin2UserName = new java.util.LinkedHashMap();
		return repositoryLogin2UserName;
	}

	public void setRepositoryLogin2UserName(java.util.Map repositoryLogin2UserName) {
		this.repositoryLogin2UserName = repositoryLogin2UserName;
	}

}
