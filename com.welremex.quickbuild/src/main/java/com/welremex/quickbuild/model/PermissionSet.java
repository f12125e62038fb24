/*
 * Persists a named, cached set of permission strings that scripts can read. Each entry is a
 * ConfigurationPermission enum name, a permission contributed by a plugin, or the name of another
 * permission set in square brackets. getPermissionChoices builds the editor's option list in that
 * order: sorted permissions first, then bracketed set names. Equality and hash code depend on the
 * name alone, which matches the unique name column.
 */
package com.welremex.quickbuild.model;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Name;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.entitymanager.PermissionSetManager;
import com.welremex.quickbuild.extensionpoint.PermissionContribution;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.page.administration.permissionset.PermissionSetEdit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.validation.constraints.Size;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.criterion.Order;
import org.hibernate.validator.constraints.NotEmpty;

@Entity
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@ScriptApi
public class PermissionSet extends AbstractEntity {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Unique and non-null in the database, so a set can be found by its name; equals and hashCode
	 * also key on this value.
	 */
	@Column(unique=true, nullable=false)
	private String name;
	
	/**
	 * The whole list is stored in one large-object column rather than a child table, so entries
	 * are read and written together with the set.
	 */
	@Column(nullable = false, length=65535)
	@Lob
	private ArrayList<String> permissions = new ArrayList<>();

	@Editable(order=100, description="Specify name of the permission set.")
	@NotEmpty
	@Name
	@ScriptApi("Get name of the permission set.")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The Size constraint rejects an empty list, and the allowed values come from
	 * getPermissionChoices.
	 */
	@Editable(order=200, description="Select permissions to be included in this permission set. "
		+ "Note that permissions surrounded with brackets are other permission sets. "
		+ "Some commonly used permissions are explained as below:"
		+ "<ul>"
		+ "<li>BATCH_DOWNLOAD_ARTIFACTS: allows to download all artifacts inside a folder or by a pattern"
		+ "<li>ACCESS_ARTIFACTS: allows to access/download artifacts"
		+ "<li>ACCESS_RECOMMENDED_ARTIFACTS: allows to access/download artifacts of recommended builds"
		+ "<li>ACCESS_SETTINGS: allows to view configuration settings"
		+ "<li>ACCESS_BUILD_LOG: allows to view/download build log"
		+ "<li>ACCESS_BUILD_CHANGES: allows to view SCM changes of builds"
		+ "<li>ACCESS_BUILD_VARIABLES: allows to view build variables"
		+ "<li>ACCESS_BUILD_STEPS: allows to view step definitions"
		+ "<li>VIEW_SOURCE: allows to view SCM sources associated with build changes"
		+ "<li>VIEW_AUDIT_LOG: allows to view audit log"
		+ "<li>ACCESS_STATISTICS: allows to view statistics of various metrics"
		+ "<li>ACCESS_WORKSPACE: allows to view/download files in configuration workspaces"
		+ "<li>ACCESS_STORAGE: allows to view/download files in configuration storage directory"
		+ "<li>RUN_BUILD: allows to request builds"
		+ "<li>STOP_BUILD: allows to cancel builds"
		+ "<li>STOP_OWN_BUILD: allows to cancel own builds"
		+ "<li>RECOMMEND_BUILD: allows to recommend builds"
		+ "<li>MODIFY_BUILD: allows to modify properties of existing builds, such as description, etc."
		+ "<li>CLEAN_WORKSPACE: allows to clean configuration workspaces"
		+ "<li>PROMOTE_BUILD: allows to promote builds"
		+ "<li>DELETE_BUILD: allows to delete builds"
		+ "<li>DELETE_REPORT: allows to delete various reports"
		+ "<li>EDIT_SETTINGS: allows to edit settings of the configuration"
		+ "<li>ADD_CHILDREN: allows to add new child configurations"
		+ "<li>DELETE_CHILDREN: allows to delete child configurations"
		+ "<li>MOVE_CHILDREN: allows to move child configurations out of this configuration"
		+ "<li>CREATE_SCRIPT: obsolete, leave here only for backward compatibility reasons"
		+ "</ul")
	@ChoiceProvider("getPermissionChoices")
	@Size(min=1, message="At least one permission should be included")
	public ArrayList<String> getPermissions() {
		return permissions;
	}

	public void setPermissions(ArrayList<String> permissions) {
		this.permissions = permissions;
	}

	@SuppressWarnings("unused")
	private static List<String> getPermissionChoices() {
		List<String> allPermissions = new ArrayList<>();
		for (ConfigurationPermission permission: EnumSet.allOf(ConfigurationPermission.class))
			allPermissions.add(permission.name());
		
		// The path is null when the editor is not working under a configuration; no configuration
		// is then pushed and contributions see the unchanged Context.
		String configurationPath = EditContext.EditableProperty.getValueAsString("configurationPath");
		
		Configuration configuration;
		if (configurationPath != null)
			configuration = ConfigurationManager.instance.get(configurationPath);
		else
			configuration = null;
		
		// The configuration is pushed so contributions can see it while reporting their
		// permissions. The finally block pops it only when it was pushed, so the Context stack
		// stays balanced even if a contribution throws.
		if (configuration != null)
			Context.push(configuration);
		try {
			for (PermissionContribution contribution: PluginManager.instance.getExtensions(PermissionContribution.class)) {
				String[] permissions = contribution.getPermissions();
				// Contributions that return null or an empty array add nothing.
				if (permissions != null && permissions.length != 0)
					allPermissions.addAll(Arrays.asList(permissions));
			}
		} finally {
			if (configuration != null)
				Context.pop();
		}
		
		// The sort runs before the bracketed set names are added, so those names always come after
		// every permission, whatever they sort as.
		Collections.sort(allPermissions);

		// Finds the set being edited when the current page is PermissionSetEdit, so that set can
		// be left out of its own choices. Without a component or that page, every set is offered.
		PermissionSet currentPermissionSet = null;
		Component component = Context.getComponent();
		if (component != null) {
			Page page = Context.getComponent().getPage();
			if (page instanceof PermissionSetEdit) { 
				PermissionSetEdit permissionSetEdit = (PermissionSetEdit) page;
				currentPermissionSet = permissionSetEdit.getPermissionSet();
			}
		}
		
		List<String> permissionSets = new ArrayList<>();
		
		for (PermissionSet permissionSet: PermissionSetManager.instance.getAll(Order.asc("name"))) {
			// Sets are matched by name, which the unique column makes a reliable key.
			if (currentPermissionSet == null || !permissionSet.getName().equals(currentPermissionSet.getName()))
				permissionSets.add("[" + permissionSet.getName() + "]");
		}
		
		allPermissions.addAll(permissionSets);
		
		return allPermissions;
	}
	
	/**
	 * The instanceof test comes first, so null or a different type gives false before the cast.
	 */
	@Override
	public boolean equals(Object other) {
	    if (!(other instanceof PermissionSet))
	        return false;
	    if (this == other)
	        return true;
	    PermissionSet otherGroup = (PermissionSet) other;
	    return new EqualsBuilder()
	        .append(getName(), otherGroup.getName())
	        .isEquals();
	}
	
	/**
	 * Uses only the name, so equal sets always hash alike.
	 */
	@Override
	public int hashCode() {
	    return new HashCodeBuilder(17, 37)
	        .append(getName())
	        .toHashCode();
	}
	
}
