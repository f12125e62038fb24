/*
 * Holds one editable authorization row, which pairs a group name with a set of permission strings.
 * The @ChoiceProvider annotations name the static methods in this class that build each choice
 * list. The permission choices list bracketed permission-set names first and then individual
 * names. The individual names come from the ConfigurationPermission enum and from plugin
 * contributions, and each block is sorted on its own. Plugins may need the configuration being
 * edited, so it is pushed onto Context while they are queried.
 */
package com.welremex.quickbuild.web.page.configuration;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.entitymanager.GroupManager;
import com.welremex.quickbuild.entitymanager.PermissionSetManager;
import com.welremex.quickbuild.extensionpoint.PermissionContribution;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.model.PermissionSet;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.web.component.editor.EditContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.hibernate.criterion.Order;
import org.hibernate.validator.constraints.NotEmpty;

@SuppressWarnings("rawtypes")
public class AuthorizationEditBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String groupName;
	
	/**
	 * Each entry is either a bracketed permission-set name such as [Dev] or a bare permission
	 * name, matching the strings built by getPermissionChoices.
	 */
	private Set<String> permissions;

	@Editable(order=100, description="Select the group to set permissions for. The whole configuration subtree will have "
			+ "the same permissions specified here unless it is overriden by a descendent configuration."
			+ "<br><b>NOTE:</b> Once a group is specified, the whole subtree will be visible and their "
			+ "builds will be accessible even if no additional permissions are specified.")
	@ChoiceProvider("getGroupChoices")
	@NotEmpty
	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	@Editable(order=200, description="Specify extra permissions here besides accessing builds in this configuration. "
			+ "Permissions inside bracket represents permission sets grouping a set of permissions."
			+ "Some commonly used permissions are explained as below:"
			+ "<ul>"
			+ "<li><b>BATCH_DOWNLOAD_ARTIFACTS</b>: allows to download all artifacts inside a folder or by a pattern"
			+ "<li><b>ACCESS_ARTIFACTS</b>: allows to access/download artifacts"
			+ "<li><b>ACCESS_RECOMMENDED_ARTIFACTS</b>: allows to access/download artifacts of recommended builds"
			+ "<li><b>ACCESS_SETTINGS</b>: allows to view configuration settings"
			+ "<li><b>ACCESS_BUILD_LOG</b>: allows to view/download build log"
			+ "<li><b>ACCESS_BUILD_CHANGES</b>: allows to view SCM changes of builds"
			+ "<li><b>ACCESS_BUILD_VARIABLES</b>: allows to view build variables"
			+ "<li><b>ACCESS_BUILD_STEPS</b>: allows to view step definitions"
			+ "<li><b>VIEW_SOURCE</b>: allows to view SCM sources associated with build changes"
			+ "<li><b>VIEW_AUDIT_LOG</b>: allows to view audit log"
			+ "<li><b>ACCESS_STATISTICS</b>: allows to view statistics of various metrics"
			+ "<li><b>ACCESS_WORKSPACE</b>: allows to view/download files in configuration workspaces"
			+ "<li><b>ACCESS_STORAGE</b>: allows to view/download files in configuration storage directory"
			+ "<li><b>RUN_BUILD</b>: allows to request builds"
			+ "<li><b>STOP_BUILD</b>: allows to cancel builds"
			+ "<li><b>STOP_OWN_BUILD</b>: allows to cancel own builds"
			+ "<li><b>REORDER_BUILD_REQUESTS</b>: allows to reorder build requests in queue"			
			+ "<li><b>RECOMMEND_BUILD</b>: allows to recommend builds"
			+ "<li><b>MODIFY_BUILD</b>: allows to modify properties of existing builds, such as description, etc."
			+ "<li><b>CLEAN_WORKSPACE</b>: allows to clean configuration workspaces. <b>Note:</b> this permission only "
			+ "makes sense if you also enable the <b>ACCESS_WORKSPACE</b> permission"
			+ "<li><b>PROMOTE_BUILD</b>: allows to promote builds"
			+ "<li><b>DELETE_BUILD</b>: allows to delete builds"
			+ "<li><b>DELETE_REPORT</b>: allows to delete various reports"
			+ "<li><b>EDIT_SETTINGS</b>: allows to edit settings of the configuration"
			+ "<li><b>ADD_CHILDREN</b>: allows to add new child configurations"
			+ "<li><b>DELETE_CHILDREN</b>: allows to delete child configurations"
			+ "<li><b>MOVE_CHILDREN</b>: allows to move child configurations out of this configuration"
			+ "<li><b>CREATE_SCRIPT</b>: obsolete, leave here only for backward compatibility reasons"
			+ "</ul")
	@ChoiceProvider("getPermissionChoices")
	public Set<String> getPermissions() {
		return permissions;
	}

	public void setPermissions(Set<String> permissions) {
		this.permissions = permissions;
	}
	
	@SuppressWarnings("unchecked")
    private static List<String> getPermissionChoices() {
	    // Set names are wrapped in square brackets so they read apart from individual permissions;
	    // for example, sets Dev and Admin become [Admin] and [Dev] after the sort below.
	    List<String> allPermissions = new ArrayList<>();

		for (PermissionSet permissionSet: PermissionSetManager.instance.getAll()) 
			allPermissions.add("[" + permissionSet.getName() + "]");
		
		// Sorting only the set names here keeps them together as one block ahead of the individual
		// permissions appended later.
		Collections.sort(allPermissions);

		List<String> individualPermissions = new ArrayList<>();
		for (ConfigurationPermission permission: EnumSet.allOf(ConfigurationPermission.class)) 
			individualPermissions.add(permission.name());

		Configuration configuration;
		// The edited configuration's path comes from the edit context; when it is absent or
		// unknown, plugins are queried with nothing pushed.
		String configurationPath = EditContext.EditableProperty.getValueAsString("configurationPath");
		
		if (configurationPath != null)
			configuration = ConfigurationManager.instance.get(configurationPath);
		else
			configuration = null;

		// Plugin contributions may depend on the configuration being edited
		if (configuration != null)
			Context.push(configuration);
		// The finally block pops only when a push happened, so push and pop stay paired even if a
		// plugin throws.
		try {
			for (PermissionContribution contribution: PluginManager.instance.getExtensions(PermissionContribution.class)) {
				String[] permissions = contribution.getPermissions();
				// A null or empty array adds nothing; other names are appended as given, with no
				// check against names already collected.
				if (permissions != null && permissions.length != 0)
					individualPermissions.addAll(Arrays.asList(permissions));
			}
			
		} finally {
			if (configuration != null)
				Context.pop();
		}
		
		// Enum and plugin names are sorted together, so plugin permissions interleave
		// alphabetically with built-in ones.
		Collections.sort(individualPermissions);

		// The final order is all sets, then all individual names, e.g. [Admin], [Dev],
		// ACCESS_ARTIFACTS, RUN_BUILD.
		allPermissions.addAll(individualPermissions);
	    return allPermissions;
	}
	
	private static List<String> getGroupChoices() {
	    List<String> groupNames = new ArrayList<>();
	    // The query orders by the name property, so the choices come back alphabetically without a
	    // further sort.
	    for (Group group: GroupManager.instance.getAll(Order.asc("name")))
	    	groupNames.add(group.getName());
	    return groupNames;
	}
	
}
