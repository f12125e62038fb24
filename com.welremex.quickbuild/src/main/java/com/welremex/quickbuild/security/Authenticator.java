/*
 * Base type for pluggable login authenticators: it holds the editable settings they share (name,
 * description, disabled flag and default group) and leaves the credential check to subclasses
 * through authenticate. The settings are shown in the order of their Editable order values, with
 * the default group placed last at 10000. Two private static helpers are named by string in
 * annotations: one lists the group names offered for the default group, and the other gathers the
 * implementation classes contributed by plugins.
 */
package com.welremex.quickbuild.security;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ImplementationProvider;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.Name;
import com.welremex.quickbuild.entitymanager.GroupManager;
import com.welremex.quickbuild.extensionpoint.AuthenticatorProvider;
import com.welremex.quickbuild.extensionpoint.support.TypeInstance;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.pluginsupport.PluginManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import org.hibernate.validator.constraints.NotEmpty;

@ImplementationProvider(method = "getImplementations")
public abstract class Authenticator extends TypeInstance {

	private static final long serialVersionUID = 1L;
	
	private String name;
	
	private String description;
	
	private boolean disabled = false;
	
	private String defaultGroupName;

	@Editable(order=10)
	@NotEmpty
	@Name
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Editable(order=20)
	@Multiline
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Editable(order=30, description="Check this if you want to temporarily disable this authenticator.")
	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	@Editable(order=10000, name="Default Group", description="For authenticated users, the default group will be used if "
			+ "group information of the user is not fetched from this external authentication system. If left empty, no "
			+ "default group will be assumed.")
	@ChoiceProvider("getAllGroupNames")
	public String getDefaultGroupName() {
		return defaultGroupName;
	}

	public void setDefaultGroupName(String defaultGroupName) {
		this.defaultGroupName = defaultGroupName;
	}

	@SuppressWarnings("unused")
	private static List<String> getAllGroupNames() {
		return Quickbuild.getInstance(GroupManager.class).getGroupNames();
	}
	
	public abstract AuthenticationResult authenticate(String userName, String password);
	
	@SuppressWarnings("unused")
	private static Collection<Class<?>> getImplementations() {
		// A HashSet, so a class contributed by several providers is listed once, and the order of
		// the result is not defined.
		Collection<Class<?>> implementations = new HashSet<>();
		for (AuthenticatorProvider provider: Quickbuild.getInstance(PluginManager.class).getExtensions(AuthenticatorProvider.class)) {
			Class<? extends Authenticator> authenticatorClass = provider.getAuthenticatorClass();
			// Providers that return no class are skipped rather than adding null to the set.
			if (authenticatorClass != null)
				implementations.add(authenticatorClass);
		}
		return implementations;
	}
	
	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		dom.getRootElement().addElement("disabled").setText("false");
	}
	
}
