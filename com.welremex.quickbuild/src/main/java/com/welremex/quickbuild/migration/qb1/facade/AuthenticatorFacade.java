package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * An authenticator of 1.x. Authenticators are tried in ascending order.
 */
public class AuthenticatorFacade implements Serializable {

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

	private long order;

	public long getOrder() {
		return order;
	}

	public void setOrder(long order) {
		this.order = order;
	}

	/**
	 * "add" adds the groups found by the provider to the user's groups; any other value replaces them.
	 */
	private String groupAssociationStrategy = "";

	public String getGroupAssociationStrategy() {
		return groupAssociationStrategy;
	}

	public void setGroupAssociationStrategy(String groupAssociationStrategy) {
		this.groupAssociationStrategy = groupAssociationStrategy;
	}

	/**
	 * The provider facade, for example LdapAuthenticationProviderFacade. Callers check its runtime type.
	 */
	private Object authenticationProvider;

	public Object getAuthenticationProvider() {
		return authenticationProvider;
	}

	public void setAuthenticationProvider(Object authenticationProvider) {
		this.authenticationProvider = authenticationProvider;
	}

}
