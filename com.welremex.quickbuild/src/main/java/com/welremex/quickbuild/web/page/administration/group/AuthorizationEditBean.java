/*
 * Form bean pairing a configuration path with a set of permission names. The choices come from
 * getPermissionChoices through @ChoiceProvider. A choice is either a bracketed permission set name
 * or an individual permission name.
 */
package com.welremex.quickbuild.web.page.administration.group;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.hibernate.validator.constraints.NotEmpty;

import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.ConfigurationPath;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.entitymanager.PermissionSetManager;
import com.welremex.quickbuild.extensionpoint.PermissionContribution;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.PermissionSet;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.security.ConfigurationPermission;

/**
 * Form bean holding the group's permissions on one configuration.
 */
public class AuthorizationEditBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String configurationPath;
	
	private Set<String> permissions;

	@Editable(order=100, description="Specify path of the configuration to set permissions for. The whole "
			+ "configuration subtree will have the same permissions unless it is overriden by a descendent configuration.")
	@ConfigurationPath
	@NotEmpty
	public String getConfigurationPath() {
		return configurationPath;
	}

	public void setConfigurationPath(String configurationPath) {
		this.configurationPath = configurationPath;
	}

	@Editable(order=200, description="Specify permissions of the group on the configuration subtree.")
	@ChoiceProvider("getPermissionChoices")
	public Set<String> getPermissions() {
		return permissions;
	}

	public void setPermissions(Set<String> permissions) {
		this.permissions = permissions;
	}
	
	/**
	 * Resolves the path through the configuration manager each time it is called; nothing is
	 * cached in the bean.
	 */
	public Configuration getConfiguration() {
		return ConfigurationManager.instance.get(configurationPath);
	}
	
	@SuppressWarnings("unused")
	private static List<String> getPermissionChoices() {
		List<String> permissions = new ArrayList<>();
		for (PermissionSet permissionSet: PermissionSetManager.instance.getAll()) 
			permissions.add("[" + permissionSet.getName() + "]");
		Collections.sort(permissions);
		List<String> individualPermissions = new ArrayList<>();
		for (ConfigurationPermission permission: EnumSet.allOf(ConfigurationPermission.class)) 
			individualPermissions.add(permission.name());
		for (PermissionContribution contribution: PluginManager.instance.getExtensions(PermissionContribution.class)) {
			// Contributions returning null contribute nothing.
			if (contribution.getPermissions() != null)
				individualPermissions.addAll(Arrays.asList(contribution.getPermissions()));
		}
		Collections.sort(individualPermissions);
		permissions.addAll(individualPermissions);
		return permissions;
	}
	
}
