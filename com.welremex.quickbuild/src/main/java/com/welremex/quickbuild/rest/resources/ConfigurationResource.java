/*
 * Serves the configuration tree over REST at /configurations: listing, copying, saving, reading
 * single attributes, computing build statistics and deleting. Name, path, parent, disabled flag
 * and schedule are read from CacheManager with no permission check. Most other endpoints load
 * through ConfigurationManager and check a ConfigurationPermission on the configuration itself, or
 * on its parent when children are added or deleted. Writes pass the private validate helper, then
 * ConfigurationManager.save, then an AuditManager entry holding the saved XML and, on
 * modification, the previous XML. A copy saves its descendants one by one through saveChildren,
 * after the new configuration itself is saved.
 */
package com.welremex.quickbuild.rest.resources;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.taskschedule.schedule.Schedule;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.variable.CleartextValueProvider;
import com.welremex.quickbuild.variable.Variable;
import com.welremex.quickbuild.variable.VariableAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.apache.commons.lang.Validate;
import org.hibernate.Hibernate;

@Path("/configurations")
public class ConfigurationResource {

	/**
	 * Picks the starting set from the cache, then, for non-admins, drops each configuration the
	 * user has no permission on. With parent_id, recursive chooses all descendants instead of
	 * direct children. Without parent_id, recursive returns every cached configuration and
	 * non-recursive returns only the root.
	 */
	@GET
	public Collection<Configuration> list(@QueryParam("parent_id") Long parentId, 
			@QueryParam("recursive") boolean recursive) {
		final Collection<Configuration> configurations;
		if (parentId != null) {
			Configuration parent = CacheManager.instance.getConfiguration(parentId);
			Validate.notNull(parent);
			if (recursive)
				configurations = CacheManager.instance.getDescendents(parent.getId());
			else
				configurations = CacheManager.instance.getChildren(parent.getId());
		} else {
			// Because the cached map values are copied into a new list, the removals below act on
			// this list and not on the cache map.
			configurations = new ArrayList<Configuration>();
			if (recursive) {
				configurations.addAll(CacheManager.instance.getConfigurations().values());
			} else {
				Configuration root = CacheManager.instance.getConfiguration(Configuration.ROOT_ID);
				Validate.notNull(root);
				configurations.add(root);
			}
		}
		
		if (SecurityHelper.isAdmin()) {
			return configurations;
		} else {
			for (Iterator<Configuration> it = configurations.iterator(); it.hasNext();) {
				// Each cached entry is reloaded through ConfigurationManager, and the permission
				// check runs on the loaded entity rather than on the cached one.
				Configuration configuration = ConfigurationManager.instance.load(it.next().getId());
				if (!SecurityHelper.hasPermission(configuration)) 
					it.remove(); 
			}
			return configurations;
		}
	}
	
	/**
	 * Copies configuration id, optionally with its descendants, under parent_id, or under the
	 * source's own parent when parent_id is absent, and returns the new id. The caller needs
	 * ACCESS_SETTINGS on the source and ADD_CHILDREN on the target parent. A name is required
	 * whenever the target parent is the source's own parent.
	 */
	@GET
	@Path("/{id}/copy")
	public Long copy(@PathParam("id")Long id, @QueryParam("parent_id") Long parentId, 
			@QueryParam("name") String name, @QueryParam("recursive") boolean recursive) {
		Configuration configuration = ConfigurationManager.instance.load(id);
		if (SecurityHelper.hasPermission(configuration, ConfigurationPermission.ACCESS_SETTINGS.name())) {
			Configuration newConfiguration;
			if (parentId != null) {
				// Example: copying a configuration whose parent has id 5, with parent_id=5 and no
				// name, fails here. With parent_id=7 and no name it proceeds, and the copy keeps
				// the name that copyAsNew produced.
				if (configuration.getParent() != null && parentId.equals(configuration.getParent().getId())
						&& name == null) {
					throw new QuickbuildException("Please specify a different name of the new configuration.");
				} 
				Configuration parent = ConfigurationManager.instance.load(parentId);
				if (!SecurityHelper.hasPermission(parent, ConfigurationPermission.ADD_CHILDREN.name())) {
					throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
				} else {
					// The copy is validated, saved and audited only after its parent and optional
					// name are set. saveChildren runs after the save, so each descendant is saved
					// after its new parent.
					newConfiguration = ConfigurationManager.instance.copyAsNew(configuration, recursive); 
					newConfiguration.setParent(parent);
					if (name != null)
						newConfiguration.setName(name);
					validate(newConfiguration);
					ConfigurationManager.instance.save(newConfiguration);
					AuditManager.instance.audit(newConfiguration, 
							"Configuration was added via REST.", 
							VersionedDocument.fromBean(newConfiguration).toXML(), null);
					saveChildren(newConfiguration);
				}
			} else {
				// Without parent_id the copy goes beside the source, so the root cannot be copied
				// this way, and a new name is mandatory.
				if (configuration.isRoot()) {
					throw new QuickbuildException("Query parameter parent_id has to be specified to copy the root configuration.");
				} else if (name == null) {
					throw new QuickbuildException("Please specify a different name of the new configuration.");					
				} else if (!SecurityHelper.hasPermission(configuration.getParent(), ConfigurationPermission.ADD_CHILDREN.name())) {
					throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
				} else {
					newConfiguration = ConfigurationManager.instance.copyAsNew(configuration, recursive);
					newConfiguration.setParent(configuration.getParent());
					if (name != null)
						newConfiguration.setName(name);
					validate(newConfiguration);
					ConfigurationManager.instance.save(newConfiguration);
					AuditManager.instance.audit(newConfiguration, 
							"Configuration was added via REST.", 
							VersionedDocument.fromBean(newConfiguration).toXML(), null);
					saveChildren(newConfiguration);
				}
			}
			return newConfiguration.getId();
		} else {
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		}
	}

	/**
	 * Walks the copied tree depth-first, saving and auditing each child before recursing into that
	 * child's own children, so every parent is persisted before its descendants.
	 */
	private void saveChildren(Configuration configuration) {
		for (Configuration child: configuration.getChildren()) {
			ConfigurationManager.instance.save(child);
			AuditManager.instance.audit(child, 
					"Configuration was added via REST.", 
					VersionedDocument.fromBean(child).toXML(), null);
			saveChildren(child);
		}
	}
	
	/**
	 * Runs bean validation, then validates every repository, step and plugin-setting document,
	 * plus the version-manager document when one is set. copy and save call this before saving, so
	 * a failure thrown here prevents the save.
	 */
	private void validate(Configuration configuration) {
		BeanUtils.validate(configuration);
		
		for (VersionedDocument dom: configuration.getRepositoryDOMs().values())
			dom.validate();
		for (VersionedDocument dom: configuration.getStepDOMs().values())
			dom.validate();
		for (VersionedDocument dom: configuration.getPluginSettingDOMs().values())
			dom.validate();
		
		if (configuration.getVersionManagerDOM() != null)
			configuration.getVersionManagerDOM().validate();
	}
	
	/**
	 * A configuration with no id is created; one with an id updates the stored configuration.
	 * Updating needs EDIT_SETTINGS on the stored configuration, and creating needs ADD_CHILDREN on
	 * the given parent. Both paths then validate, serialize to XML, save and audit, and the
	 * previous content stays null for a new configuration.
	 */
	@POST
	public Long save(Configuration configuration) {
		String prevContent = null;
		
		if (configuration.getId() != null) {
			// The stored version is loaded, initialized and later refreshed, so the XML captured
			// as prevContent reflects the database state rather than the incoming object.
			Configuration reloaded = ConfigurationManager.instance.load(configuration.getId());
			Hibernate.initialize(reloaded);
			
			if (!SecurityHelper.hasPermission(reloaded, ConfigurationPermission.EDIT_SETTINGS.name())) {
				throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
			} else {
				// The incoming object is cloned, and it is the clone that is validated and saved,
				// while reloaded is evicted from the session further down.
				configuration = (Configuration) BeanUtils.clone(configuration);
				SessionManager.getSession().refresh(reloaded);
				prevContent = VersionedDocument.fromBean(reloaded).toXML();
				if (configuration.getParent() != null) {
					Configuration parent = ConfigurationManager.instance.load(configuration.getParent().getId());
					// Walks up from the requested parent with this configuration's own id already
					// in the set, so meeting any id twice means the parent chain loops. Example:
					// saving id 4 with parent 9, where 9's parent is 4, adds 9, then finds 4 and
					// throws.
					Set<Long> traversedIds = new HashSet<Long>();
					traversedIds.add(configuration.getId());
					while (parent != null) {
						if (traversedIds.contains(parent.getId()))
							throw new QuickbuildException("Circular parent referenced found.");
						else
							traversedIds.add(parent.getId());
						parent = parent.getParent();
					} 
				} else if (!configuration.getId().equals(Configuration.ROOT_ID)){
					throw new QuickbuildException("Parent configuration has to be specified for non-root configuration.");
				}
				// Evicting the reloaded instance detaches it from the session before the clone,
				// which has the same id, is saved.
				SessionManager.getSession().evict(reloaded);
			}
		} else {
			// A new configuration must name a parent. The permission check uses the stored parent
			// loaded by that id, not the parent object sent in the request.
			if (configuration.getParent() == null) {
				throw new QuickbuildException("Configuration parent has to be specified.");
			} else {
				Configuration parent = ConfigurationManager.instance.load(configuration.getParent().getId());
				if (!SecurityHelper.hasPermission(parent, ConfigurationPermission.ADD_CHILDREN.name())) {
					throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
				}
			}
		}
		
		validate(configuration);
		
		// Serialized before the save, so the audit records the content as validated.
		String content = VersionedDocument.fromBean(configuration).toXML();
		
		// isNew is captured before the save and chooses between the "added" and "modified" audit
		// messages.
		boolean isNew = configuration.isNew();
		ConfigurationManager.instance.save(configuration);
		if (isNew) {
			AuditManager.instance.audit(configuration, "Configuration was added via REST.", content, prevContent);
		} else {
			AuditManager.instance.audit(configuration, "Configuration was modified via REST.", content, prevContent);
		}
		return configuration.getId();
	}
	
	@GET
	@Path("/{id}")
	public Configuration get(@PathParam("id")Long id) {
		// Returns the full configuration only to users holding ACCESS_SETTINGS on it.
		Configuration configuration = Quickbuild.getInstance(ConfigurationManager.class).load(id);
		if (SecurityHelper.hasPermission(configuration, ConfigurationPermission.ACCESS_SETTINGS.name())) {
			return configuration;
		} else {
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		}
	}
	
	@GET
	@Path("/{id}/error_message")
	public String getErrorMessage(@PathParam("id")Long id) {
		// Admins read from the cache and skip the permission check, and an unknown id fails
		// Validate.notNull. Everyone else gets the loaded entity and needs general permission on
		// it.
		if (SecurityHelper.isAdmin()) {
			Configuration configuration = Quickbuild.getInstance(CacheManager.class).getConfiguration(id);
			Validate.notNull(configuration);
			return configuration.getErrorMessage();
		} else {
			Configuration configuration = Quickbuild.getInstance(ConfigurationManager.class).load(id);
			if (SecurityHelper.hasPermission(configuration)) 
				return configuration.getErrorMessage();
			else
				throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		}
	}

	/**
	 * Builds a slash-separated path by collecting names from the configuration up through each
	 * parent, then reversing them. Example: names c, b, a collected upward give a/b/c. Every
	 * ancestor must be in the cache, or Validate.notNull throws.
	 */
	@Path("/{id}/path")
	@GET
	public String getPath(@PathParam("id")Long id) {
		List<String> names = new ArrayList<String>();
		CacheManager cacheManager = Quickbuild.getInstance(CacheManager.class);
		Configuration current = cacheManager.getConfiguration(id);
		Validate.notNull(current);
		while (true) {
			names.add(current.getName());
			if (current.getParent() != null) {
				current = cacheManager.getConfiguration(current.getParent().getId());
				Validate.notNull(current);
			} else {
				break;
			}
		}
		Collections.reverse(names);
		return StringUtils.join(names, '/');
	}

	/**
	 * Like the other cache-backed getters, this reads the cache with no permission check and
	 * throws through Validate.notNull for an unknown id.
	 */
	@Path("/{id}/name")
	@GET
	public String getName(@PathParam("id")Long id) {
		CacheManager cacheManager = Quickbuild.getInstance(CacheManager.class);
		Configuration configuration = cacheManager.getConfiguration(id);
		Validate.notNull(configuration);
		return configuration.getName();
	}

	@Path("/{id}/disabled")
	@GET
	public Boolean getDisabled(@PathParam("id")Long id) {
		Configuration configuration = CacheManager.instance.getConfiguration(id);
		Validate.notNull(configuration);
		return configuration.getDisabled();
	}
	
	@Path("/{id}/description")
	@GET
	public String getDescription(@PathParam("id")Long id) {
		if (SecurityHelper.isAdmin()) {
			Configuration configuration = Quickbuild.getInstance(CacheManager.class).getConfiguration(id);
			Validate.notNull(configuration);
			return configuration.getDescription();
		} else {
			Configuration configuration = Quickbuild.getInstance(ConfigurationManager.class).load(id);
			if (SecurityHelper.hasPermission(configuration)) 
				return configuration.getDescription();
			else
				throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		}
	}

	/**
	 * Lists every variable found for the configuration with its raw value. Non-admins see a value
	 * only when it comes from a CleartextValueProvider; otherwise they get a masked placeholder.
	 */
	@Path("/{id}/variablesInHierarchy")
	@GET
	public Map<String, String> getVariablesInHierarchy(@PathParam("id") Long id) {
		Configuration configuration = Quickbuild.getInstance(ConfigurationManager.class).load(id);
		
		if (SecurityHelper.hasPermission(configuration, ConfigurationPermission.ACCESS_SETTINGS.name())) {
			boolean isAdmin = SecurityHelper.isAdmin();
			Map<String, String> variables = new HashMap<String, String>();
			for (Variable var: configuration.findVariables()) {
				if (isAdmin || var.getValueProvider() instanceof CleartextValueProvider) 
					variables.put(var.getName(), var.getValue());
				else
					variables.put(var.getName(), "******");
			}
			return variables;
		} else {
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		}
	}

	/**
	 * Works like the raw variant, but resolves each value through a VariableAccessor while a new
	 * Build bound to this configuration is pushed on the Context, so interpolation runs against
	 * this configuration. The finally block pops the build even if a lookup throws, which keeps
	 * the Context stack balanced.
	 */
	@Path("/{id}/interpolatedVariablesInHierarchy")
	@GET
	public Map<String, String> getInterpolatedVariablesInHierarchy(@PathParam("id") Long id) {
		Configuration configuration = Quickbuild.getInstance(ConfigurationManager.class).load(id);
		
		if (SecurityHelper.hasPermission(configuration, ConfigurationPermission.ACCESS_SETTINGS.name())) {
			boolean isAdmin = SecurityHelper.isAdmin();
			Map<String, String> variables = new HashMap<String, String>();
			
			Build build = new Build();
			build.setConfiguration(configuration);
			VariableAccessor accessor = new VariableAccessor();
			
			Context.push(build);
			try {
				for (Variable var : configuration.findVariables()) {
					if (isAdmin || var.getValueProvider() instanceof CleartextValueProvider)
						variables.put(var.getName(), accessor.getValue(var.getName()));
					else
						variables.put(var.getName(), "******");
				}
			} finally {
				Context.pop();
			}
			return variables;
		} else {
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		}
	}
	
	@Path("/{id}/schedule")
	@GET
	public Schedule getSchedule(@PathParam("id") Long id) {
		Configuration configuration = Quickbuild.getInstance(CacheManager.class).getConfiguration(id);
		Validate.notNull(configuration);
		return configuration.getSchedule();
	}
	
	/**
	 * Requires general permission on the configuration. The from and to dates are passed to the
	 * manager unchanged, including when they are null; the average-duration endpoint below works
	 * the same way.
	 */
	@Path("/{id}/success_rate")
	@GET
	public int getSuccessRate(@PathParam("id") Long id, @QueryParam("from_date") Date fromDate, 
			@QueryParam("to_date") Date toDate) {
		Configuration configuration = ConfigurationManager.instance.load(id);
		if (SecurityHelper.hasPermission(configuration)) {
			return ConfigurationManager.instance.getSuccessRate(id, fromDate, toDate);
		} else {
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		}
	}
	
	@Path("/{id}/average_duration")
	@GET
	public int getAverageDuration(@PathParam("id") Long id, @QueryParam("from_date") Date fromDate, 
			@QueryParam("to_date") Date toDate) {
		Configuration configuration = ConfigurationManager.instance.load(id);
		if (SecurityHelper.hasPermission(configuration)) {
			return ConfigurationManager.instance.getAverageDuration(id, fromDate, toDate);
		} else {
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		}
	}

	/**
	 * Returns null for a configuration without a parent, which per save is only the root.
	 */
	@Path("/{id}/parent")
	@GET
	public Long getParent(@PathParam("id") Long id) {
		Configuration configuration = Quickbuild.getInstance(CacheManager.class).getConfiguration(id);
		Validate.notNull(configuration);
		if (configuration.getParent() != null)
			return configuration.getParent().getId();
		else
			return null;
	}

	/**
	 * Refuses to delete the root, then requires DELETE_CHILDREN on the parent rather than on the
	 * configuration itself. The audit message reads the path name from the configuration object
	 * after the delete.
	 */
	@Path("/{id}")
	@DELETE
	public void delete(@PathParam("id")Long id) {
		ConfigurationManager configurationManager = Quickbuild.getInstance(ConfigurationManager.class);
		Configuration configuration = configurationManager.load(id);
		if (configuration.isRoot())
			throw new QuickbuildException("Can not delete root configuration.");
		if (SecurityHelper.hasPermission(configuration.getParent(), ConfigurationPermission.DELETE_CHILDREN.name())) {
			configurationManager.delete(configuration);
			AuditManager.instance.audit(
					"Configuration", 
					"'" + configuration.getPathName() + "' was deleted", null, null);
		} else {
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		}
	}
	
}
