/*
 * Manages stored build configurations, which form a tree addressed by slash-separated path names,
 * using Hibernate sessions from the base entity manager. Lookups walk a path one name at a time
 * from the root level. Saves register transaction callbacks, so the cache manager and build engine
 * learn of changes only after a commit. Most partial updates reload the stored configuration by
 * id, copy one property from the caller's instance onto it and save that. Renaming or deleting a
 * repository or step also rewrites references to it in this configuration's steps and,
 * recursively, in child configurations. When not running as the server, some writes are sent to
 * the server service instead of the database.
 */
package com.welremex.quickbuild.entitymanager.impl;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.entitymanager.ResourceAccessManager;
import com.welremex.quickbuild.entitymanager.TriggerDependenceManager;
import com.welremex.quickbuild.extensionpoint.ActionListener;
import com.welremex.quickbuild.extensionpoint.ConfigurationListener;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Authorization;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.TriggerDependence;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.repositorysupport.ShortBranch;
import com.welremex.quickbuild.setting.configuration.workspace.UseIdAsWorkspace;
import com.welremex.quickbuild.setting.configuration.workspace.UseNameAsWorkspace;
import com.welremex.quickbuild.setting.configuration.workspace.WorkspaceSetting;
import com.welremex.quickbuild.stepsupport.CompositeStep;
import com.welremex.quickbuild.stepsupport.RepositoryStep;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.LockUtils;
import com.welremex.quickbuild.variable.Variable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.internal.util.SerializationHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice creates one shared instance, so the fields hold only injected collaborators and no
 * per-call state.
 */
@Singleton
public class DefaultConfigurationManager extends AbstractEntityManager<Configuration> implements ConfigurationManager {

	private static final Logger logger = LoggerFactory.getLogger(DefaultConfigurationManager.class);
	
	@Inject
	private CacheManager cacheManager;
	
	@Inject
	private BuildEngine buildEngine;
	
	@Inject
	private PluginManager pluginManager;
	
	@Inject
	private BuildManager buildManager;
	
	@Inject
	private ScriptEngine scriptEngine;
	
	/**
	 * Used during deletion to remove both the trigger dependencies of a configuration and the
	 * dependences pointing at it.
	 */
	@Inject
	private TriggerDependenceManager triggerDependenceManager;
	
	/**
	 * Used during deletion to remove the resource usage records tied to the configuration.
	 */
	@Inject
	private ResourceAccessManager resourceUsageManager;
	
	@Override
	@SessionAware
	public Configuration get(Configuration parent, String name) {
		Query query;
		Session session = getSession();
		// A null parent switches to the query for top-level configurations, those with no parent.
		if (parent != null) {
			query = session.createQuery("from Configuration where parent.id=:parentId and name=:name");
			query.setParameter("parentId", parent.getId());
		} else {
			query = session.createQuery("from Configuration where parent = null and name = :name");
		}
		query.setString("name", name);
		// uniqueResult returns null when no sibling has the name and throws if more than one
		// matches, so names must be unique among siblings.
		return (Configuration) query.uniqueResult();
	}
	
	/**
	 * Same lookup as get(parent, name), but it selects only the id, so walking a path with getId
	 * never loads full configuration entities.
	 */
	private Long getChildId(Long parentId, String name) {
		Query query;
		Session session = getSession();
		if (parentId != null) {
			query = session.createQuery("select id from Configuration where parent.id=:parentId and name=:name");
			query.setParameter("parentId", parentId);
		} else {
			query = session.createQuery("select id from Configuration where parent = null and name = :name");
		}
		query.setString("name", name);
		return (Long) query.uniqueResult();
	}

	@Override
	@SessionAware
	public Configuration get(String pathName) {
		// StringUtils.split drops empty tokens, so '/a//b/' yields [a, b], and an empty or
		// slash-only path yields no names and returns null. Each name is trimmed, so ' a / b '
		// finds child b of root a.
		String[] names = StringUtils.split(pathName, '/');
		Configuration configuration = null;
		// Each pass resolves the next name under the configuration found so far, starting from the
		// root level with null.
		for (int i=0; i<names.length; i++) {
			configuration = get(configuration, names[i].trim());
			if (configuration == null)
				return null;
		}
		return configuration;
	}
	
	@Override
	@SessionAware
	public Long getId(String pathName) {
		// Mirrors get(String) but carries ids instead of entities: for 'a/b' it finds the root id
		// of a, then the id of b under it, and returns null at the first missing segment.
		String[] names = StringUtils.split(pathName, '/');
		Long childId = null;
		for (int i=0; i<names.length; i++) {
			childId = getChildId(childId, names[i].trim());
			if (childId == null)
				return null;
		}
		return childId;
	}

	@Override
	public void delete(final Configuration configuration) {
		// Listeners are told before anything is removed, while the configuration and its children
		// still exist.
		for (ConfigurationListener listener: PluginManager.instance.getExtensions(ConfigurationListener.class)) 
			listener.onDelete(configuration);
		
		// Children are deleted first, depth first, so each descendant goes through this same full
		// cleanup before its parent row is removed.
		for (Configuration child: getChildren(configuration))
			delete(child);

		logger.debug("Deleting configuration '" + configuration.getPathName() + "'...");
		
		/*
		 * Delete all trigger dependencies/dependents and resource usage items of this 
		 * configuration in a separate transaction
		 */
		Session session = SessionManager.openSession();
		Transaction tx = session.beginTransaction();
		try {
			for (TriggerDependence each: triggerDependenceManager.getDependencies(configuration)) 
				triggerDependenceManager.delete(each);
			for (TriggerDependence each: triggerDependenceManager.getDependents(configuration)) 
				triggerDependenceManager.delete(each);
			resourceUsageManager.deleteBy(configuration);
			session.flush();
			// Committing here makes the dependence and resource usage removals final, even if a
			// later step of the deletion fails.
			tx.commit();
		} catch (Throwable t) {
			// A failure rolls this transaction back and rethrows unchecked, which stops the
			// deletion before any build is touched.
			tx.rollback();
			throw ExceptionUtils.wrapAsUnchecked(t);
		} finally {
			SessionManager.closeSession();
		}

		for (Build each: buildManager.getBuilds(configuration))
			buildManager.delete(each, true);

		List<ActionListener> listeners = pluginManager.getExtensions(ActionListener.class);
		for (ActionListener each: listeners)
			each.removeConfiguration(configuration);
		
		logger.trace("Removing configuration publish directory '" + configuration.getPublishDir().getAbsolutePath() + "'...");
		
		FileUtils.deleteDir(configuration.getPublishDir());
		
		// Workspace removal is opt-in: only the name-based and id-based workspace settings carry
		// the flag, and any other setting leaves workspaces in place.
		boolean removeWorkspace = false;
		WorkspaceSetting workspaceSetting = configuration.findWorkspaceSetting();
		if (workspaceSetting instanceof UseNameAsWorkspace) {
			UseNameAsWorkspace useNameAsWorkspace = (UseNameAsWorkspace) workspaceSetting;
			if (useNameAsWorkspace.isRemoveWorkspaceUponDeletion())
				removeWorkspace = true;
		} 
		
		if (workspaceSetting instanceof UseIdAsWorkspace) {
			UseIdAsWorkspace useIdAsWorkspace = (UseIdAsWorkspace) workspaceSetting;
			if (useIdAsWorkspace.isRemoveWorkspaceUponDeletion())
				removeWorkspace = true;
		}
		
		if (removeWorkspace) {
			try {
				// Every grid node is asked to remove the workspace. An exception on one node is
				// logged and the loop moves on, and an exception while listing nodes is also only
				// logged, so workspace cleanup does not abort the deletion.
				for (GridNode each: Grid.instance.getAllNodes()) {
					try {
						String workspace = each.getWorkspaceDir(configuration.getId());
						logger.trace("Removing configuration workspace (node: {}, workspace: {})", each.getAddress(), workspace);
						each.deleteDir(workspace);
					} catch (Exception e) {
						logger.warn("Error removing configuration workspace on node " + each.getAddress() + ".", e);
					}
				}
			} catch (Exception e) {
				logger.warn("Error removing configuration workspaces.", e);
			}
		}

		session = SessionManager.openSession();
		tx = session.beginTransaction();
		try {
			// The configuration row is deleted last, in a second transaction, after everything
			// that refers to it has been cleared.
			session.delete(configuration);
			logger.trace("Removing configuration entry from cache...");
			tx.registerSynchronization(new Synchronization() {
				
				@Override
				public void beforeCompletion() {
				}
				
				@Override
				public void afterCompletion(int status) {
					// Cache and build engine are told only after a successful commit. On rollback
					// they keep the configuration.
					if (status == Status.STATUS_COMMITTED) {
						cacheManager.configurationRemoved(configuration.getId());
						buildEngine.configurationRemoved(configuration.getId());
					}
				}
			});
			session.flush();
			tx.commit();
		} catch (Throwable t) {
			tx.rollback();
			throw ExceptionUtils.wrapAsUnchecked(t);
		} finally {
			SessionManager.closeSession();
		}
		
		// The deletion script runs after the row is gone, with the configuration pushed on the
		// context stack so the script can see it. Popping in finally keeps the stack balanced if
		// evaluation throws.
		String onDeletionScript = configuration.findOnConfigurationDeletionScript(); 
		if (onDeletionScript != null) {
			Context.push(configuration);
			try {
				logger.trace("Executing on configuration deletion script...");
				scriptEngine.evaluate(onDeletionScript, Context.buildEvalContext(configuration, null));
			} finally {
				Context.pop();
			}
		}
	}

	@Override
	@SessionAware(transactional = true)
	public void save(Configuration configuration) {
		save(configuration, false);
	}
	
	@Override
	@SessionAware(transactional = true)
	public void save(final Configuration configuration, boolean recursively) {
		// isNew is read before super.save persists the entity, so the after-commit callback can
		// still report whether this save was an insert.
		final boolean isNew = configuration.isNew();

		for (ConfigurationListener listener: PluginManager.instance.getExtensions(ConfigurationListener.class)) 
			listener.onSave(configuration);
		
		// Variables with a repeated name are dropped and the first is kept: names [x, y, x] become
		// [x, y].
		Set<String> varNames = new HashSet<String>();
		Iterator<Variable> it = configuration.getVariables().iterator();
		while (it.hasNext()) {
			Variable var = it.next();
			if (varNames.contains(var.getName()))
				it.remove();
			else 
				varNames.add(var.getName());
		}
		 
		super.save(configuration);
		
		// The cache hears of the save only once the enclosing transaction commits, so a
		// rolled-back save leaves the cache unchanged.
		getSession().getTransaction().registerSynchronization(new Synchronization() {
			
			@Override
			public void beforeCompletion() {
			}
			
			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED) 
					cacheManager.configurationSaved(configuration, isNew);
			}
		});
		
		// Recursion follows the in-memory children collection, not a database query, so only
		// children already attached to this instance are saved.
		if (recursively) {
			for (Configuration child: configuration.getChildren())
				save(child, recursively);
		}
	}

	@Override
	@SessionAware
	public void saveStatus(Configuration configuration, String errorMessage, Date statusDate) {
		// LockOptions.NONE reassociates the given instance with the current session without a
		// database lock or version check, so the setter changes below are tracked on it.
		getSession().buildLockRequest(LockOptions.NONE).lock(configuration);
		
		configuration.setErrorMessage(errorMessage);
		configuration.setStatusDate(statusDate);
		save(configuration);
	}
	
	@Override
	@SessionAware
	public void saveData(Configuration configuration, LinkedHashMap<String, Serializable> data) {
		// Same reattachment as in saveStatus. Only the data map is replaced before saving.
		getSession().buildLockRequest(LockOptions.NONE).lock(configuration);
		
		configuration.setData(data);
		save(configuration);
	}
	
	@Override
	@SessionAware
	public void saveShortBranches(Configuration configuration, ArrayList<ShortBranch> shortBranches) {
		getSession().buildLockRequest(LockOptions.NONE).lock(configuration);
		
		configuration.setShortBranches(shortBranches);
		save(configuration);
	}
	
	@Override
	@SessionAware
	public void saveVersionManager(Configuration configuration, VersionedDocument versionManagerDOM) {
		getSession().buildLockRequest(LockOptions.NONE).lock(configuration);
		
		configuration.setVersionManagerDOM(versionManagerDOM);
		save(configuration);
	}
	
	@Override
	@SessionAware
	public void refreshVersionManager(Configuration configuration) {
		// Only the version manager column is read, and the stored value overwrites the in-memory
		// one without reloading the rest of the configuration.
		Query query = getSession().createQuery("select versionManagerDOM from Configuration where id=:configurationId");
		query.setParameter("configurationId", configuration.getId());
		configuration.setVersionManagerDOM((VersionedDocument) query.uniqueResult());
	}

	@Override
	@SessionAware
	public void saveVariables(Configuration configuration) {
		// Loading by id and copying only the variables means other stale or unsaved fields of the
		// caller's instance are not written. The next four methods follow the same pattern for
		// their own property.
		Configuration reloaded = load(configuration.getId());
		reloaded.setVariables(configuration.getVariables());
		save(reloaded);
	}
	
	@Override
	@SessionAware
	public void saveNotifications(Configuration configuration) {
		Configuration reloaded = load(configuration.getId());
		reloaded.setNotifications(configuration.getNotifications());
		save(reloaded);
	}
	
	@Override
	@SessionAware
	public void savePromotions(Configuration configuration) {
		Configuration reloaded = load(configuration.getId());
		reloaded.setPromotions(configuration.getPromotions());
		save(reloaded);
	}
	
	@Override
	@SessionAware
	public void saveSchedule(Configuration configuration) {
		Configuration reloaded = load(configuration.getId());
		reloaded.setSchedule(configuration.getSchedule());
		save(reloaded);
	}
	
	@Override
	@SessionAware
	public void saveActiveRepository(Configuration configuration) {
		Configuration reloaded = load(configuration.getId());
		reloaded.setActiveRepository(configuration.getActiveRepository());
		save(reloaded);
	}
	
	@Override
	public Configuration copyAsNew(Configuration configuration, boolean recursively) {
		return copyAsNew(configuration, recursively, false);
	}

	@Override
	public Configuration copyAsNew(Configuration configuration, boolean recursively, boolean copyAuthorizations) {
		// The recursive copy first copies this node alone, then rebuilds the subtree with
		// copyChildren, which links each copied child to its copied parent.
		if (recursively) {
			Configuration newConfiguration = copyAsNew(configuration, false, copyAuthorizations);
			copyChildren(configuration, newConfiguration, copyAuthorizations);
			return newConfiguration;
		} else {
			// The clone loses its runtime data and its id, so saving it creates a new row instead
			// of updating the source.
			Configuration newConfiguration = (Configuration) BeanUtils.clone(configuration);
			newConfiguration.getData().clear();
			newConfiguration.setId(null);
	
			if (copyAuthorizations) {
				// New Authorization objects are built pointing at the copy. They reuse the
				// source's group and permissions values but share no authorization entity with it.
				for (Authorization authorization: configuration.getAuthorizations()) {
					Authorization newAuthorization = new Authorization();
					newAuthorization.setConfiguration(newConfiguration);
					newAuthorization.setGroup(authorization.getGroup());
					newAuthorization.setPermissions(authorization.getPermissions());
					newConfiguration.getAuthorizations().add(newAuthorization);
				}
			}
			
			return newConfiguration;
		}
	}
	
	@Override
	public void copyChildren(Configuration from, Configuration to) {
		copyChildren(from, to, false);
	}
	
	@Override
	public void copyChildren(Configuration from, Configuration to, boolean copyAuthorizations) {
		// Each child is copied without recursion and then recursed into explicitly, so every node
		// of the subtree is copied once, with both sides of the parent link set. Nothing is saved
		// here; the caller persists the copied tree.
		for (Configuration fromChild: from.getChildren()) {
			Configuration toChild = copyAsNew(fromChild, false, copyAuthorizations);
			to.getChildren().add(toChild);
			toChild.setParent(to);
			copyChildren(fromChild, toChild, copyAuthorizations);
		}
	}
	
	@Override
	@SessionAware
	public void deleteRepository(Configuration configuration, String repositoryName) {
		// The caller's map is edited first and then copied onto a freshly loaded instance, so the
		// caller's instance also shows the removal.
		configuration.getRepositoryDOMs().remove(repositoryName);
		
		Configuration reloaded = load(configuration.getId());
		reloaded.setRepositoryDOMs(configuration.getRepositoryDOMs());
		save(reloaded);
		
		// Reference cleanup runs on the reloaded instance. Steps that named the repository are
		// deleted, not just unlinked.
		removeRepositoryReferences(reloaded, repositoryName);
	}
	
	@Override
	@SessionAware
	public void deleteAggregation(Configuration configuration, String aggregationName) {
		// Unlike deleteRepository and deleteStep, no reference cleanup follows an aggregation
		// deletion.
		configuration.getAggregationDOMs().remove(aggregationName);
		
		Configuration reloaded = load(configuration.getId());
		reloaded.setAggregationDOMs(configuration.getAggregationDOMs());
		save(reloaded);
	}
	
	private void removeRepositoryReferences(Configuration configuration, String repositoryName) {
		// Cleanup happens only where no declarer of the name is found. Where one is found, this
		// configuration and its whole subtree are left alone.
		if (configuration.findRepositoryDeclarer(repositoryName) == null) {
			// remove steps with direct reference to this repository
			Set<String> stepsToDelete = new HashSet<String>();
			// Step names are collected first and deleted afterwards, because deleteStep removes
			// entries from this same step map while it is being iterated.
			for (VersionedDocument dom: configuration.getStepDOMs().values()) {
				Step step = (Step) dom.toBean();
				if (step instanceof RepositoryStep) {
					RepositoryStep repositoryStep = (RepositoryStep) step;
					if (repositoryName.equals(repositoryStep.getRepositoryName()))
						stepsToDelete.add(step.getName());
				}
			}
			for (String stepName: stepsToDelete) 
				deleteStep(configuration, stepName);

			// Children are read as raw columns rather than entities. Each stub carries the child's
			// id, parent link and DOM maps from the query, and deleteStep reloads the real entity
			// by that id before saving.
			Query query = getSession().createQuery("select id, repositoryDOMs, stepDOMs from Configuration "
					+ "where parent=:configuration");
			query.setParameter("configuration", configuration);
			Object resultset = query.list();
			for (Object[] row: (List<Object[]>)resultset) {
				Configuration child = new Configuration();
				child.setParent(configuration);
				child.setId((Long) row[0]);
				child.setRepositoryDOMs((LinkedHashMap<String, VersionedDocument>) row[1]);
				child.setStepDOMs((LinkedHashMap<String, VersionedDocument>) row[2]);
				removeRepositoryReferences(child, repositoryName);
			}
		}
	}

	@Override
	@SessionAware
	public void deleteStep(Configuration configuration, String stepName) {
		// As in deleteRepository, the caller's map is edited and then copied onto a reloaded
		// instance before saving.
		configuration.getStepDOMs().remove(stepName);
	
		Configuration reloaded = load(configuration.getId());
		reloaded.setStepDOMs(configuration.getStepDOMs());
		save(reloaded);
		
		removeStepReferences(reloaded, stepName);
	}
		
	private void removeStepReferences(Configuration configuration, String stepName) {
		// Runs only where no declarer of the step name remains. Composite steps listing the name
		// as a child drop it, and child configurations are checked the same way.
		if (configuration.findStepDeclarer(stepName) == null) {
			// find references and remove
			boolean updated = false;
			for (VersionedDocument dom: configuration.getStepDOMs().values()) {
				Step step = (Step) dom.toBean();
				if (step instanceof CompositeStep) {
					CompositeStep compositeStep = (CompositeStep) step;
					Collection<String> childStepNames = compositeStep.getChildStepNames();
					if (childStepNames.contains(stepName)) {
						childStepNames.remove(stepName);
						// The edited bean is serialized back into the existing document in place,
						// so the step map keeps its entries and only their contents change.
						dom.setWrapped(VersionedDocument.fromBean(compositeStep).getWrapped());
						updated = true;
					}
				}
			}
			
			// A save happens only when at least one composite step actually changed.
			if (updated) {
				Configuration reloaded = load(configuration.getId());
				reloaded.setStepDOMs(configuration.getStepDOMs());
				save(reloaded);
			}

			Query query = getSession().createQuery("select id, stepDOMs from Configuration "
					+ "where parent=:configuration");
			query.setParameter("configuration", configuration);
			Object resultset = query.list();
			for (Object[] row: (List<Object[]>)resultset) {
				Configuration child = new Configuration();
				child.setParent(configuration);
				child.setId((Long) row[0]);
				child.setStepDOMs((LinkedHashMap<String, VersionedDocument>) row[1]);
				removeStepReferences(child, stepName);
			}
		}
	}
	
	@SessionAware
	public void updateStepReferences(Configuration configuration, String oldStepName, String newStepName) {
		// A configuration that declares its own step under the old name is skipped, along with its
		// subtree. saveStep removes the old entry before calling here, so its top-level call goes
		// ahead.
		if (configuration.getStepDOMs().containsKey(oldStepName))
			return;
		
		boolean updated = false;
		for (VersionedDocument dom: configuration.getStepDOMs().values()) {
			Step step = (Step) dom.toBean();
			if (step instanceof CompositeStep) {
				CompositeStep compositeStep = (CompositeStep) step;
				Collection<String> childStepNames = compositeStep.getChildStepNames();
				if (childStepNames.contains(oldStepName)) {
					// Sets swap the names and keep no position. Lists keep the position: renaming
					// old to c turns [a, old, b] into [a, c, b], while [c, old] becomes [c]
					// because c is already present.
					if (childStepNames instanceof Set) {
						childStepNames.remove(oldStepName);
						childStepNames.add(newStepName);
					} else if (childStepNames instanceof List) {
						List<String> listOfStepNames = (List<String>) childStepNames;
						int index = listOfStepNames.indexOf(oldStepName);
						listOfStepNames.remove(index);
						if (!listOfStepNames.contains(newStepName))
							listOfStepNames.add(index, newStepName);
					} else {
						throw new QuickbuildException("Unexpected collection type of child step names: " + childStepNames.getClass().getName());
					}
					dom.setWrapped(VersionedDocument.fromBean(compositeStep).getWrapped());
					updated = true;
				}
			}
		}
		
		if (updated) {
			Configuration reloaded = load(configuration.getId());
			reloaded.setStepDOMs(configuration.getStepDOMs());
			save(reloaded);
		}

		// Child configurations are then handled with the same column-built stubs as in
		// removeStepReferences.
		Query query = getSession().createQuery("select id, stepDOMs from Configuration "
				+ "where parent=:configuration");
		query.setParameter("configuration", configuration);
		Object resultset = query.list();
		for (Object[] row: (List<Object[]>)resultset) {
			Configuration child = new Configuration();
			child.setParent(configuration);
			child.setId((Long) row[0]);
			child.setStepDOMs((LinkedHashMap<String, VersionedDocument>) row[1]);
			updateStepReferences(child, oldStepName, newStepName);
		}
	}

	@SessionAware
	public void updateRepositoryReferences(Configuration configuration, String oldRepositoryName, String newRepositoryName) {
		// As with steps, a configuration declaring a repository under the old name keeps its
		// references, and so does its subtree. saveRepository removes the old entry first, so its
		// top-level call goes ahead.
		if (configuration.getRepositoryDOMs().containsKey(oldRepositoryName))
			return;
		
		boolean updated = false;
		for (VersionedDocument dom: configuration.getStepDOMs().values()) {
			Step step = (Step) dom.toBean();
			if (step instanceof RepositoryStep) {
				RepositoryStep repositoryStep = (RepositoryStep) step;
				// Only repository steps naming the old repository are rewritten. Composite and
				// other steps are left untouched.
				if (oldRepositoryName.equals(repositoryStep.getRepositoryName())) {
					repositoryStep.setRepositoryName(newRepositoryName);
					dom.setWrapped(VersionedDocument.fromBean(repositoryStep).getWrapped());
					updated = true;
				}
			}
		}
		
		if (updated) {
			Configuration reloaded = load(configuration.getId());
			reloaded.setStepDOMs(configuration.getStepDOMs());
			save(reloaded);
		}
		
		Query query = getSession().createQuery("select id, repositoryDOMs, stepDOMs from Configuration "
				+ "where parent=:configuration");
		query.setParameter("configuration", configuration);
		Object resultset = query.list();
		for (Object[] row: (List<Object[]>)resultset) {
			Configuration child = new Configuration();
			child.setParent(configuration);
			child.setId((Long) row[0]);
			child.setRepositoryDOMs((LinkedHashMap<String, VersionedDocument>) row[1]);
			child.setStepDOMs((LinkedHashMap<String, VersionedDocument>) row[2]);
			updateRepositoryReferences(child, oldRepositoryName, newRepositoryName);
		}
	}
	
	@Override
	@SessionAware
	public void saveRepository(Configuration configuration, Repository<?> repository, String oldRepositoryName) {
		VersionedDocument dom = VersionedDocument.fromBean(repository);
		// On a rename, the old entry is removed and step references are rewritten before the new
		// entry is added. An old name that is not present just adds the repository under its new
		// name.
		if (configuration.getRepositoryDOMs().containsKey(oldRepositoryName)) {
			configuration.getRepositoryDOMs().remove(oldRepositoryName);
			if (!oldRepositoryName.equals(repository.getName())) {
				updateRepositoryReferences(configuration, oldRepositoryName, repository.getName());
			}
		}
		configuration.getRepositoryDOMs().put(repository.getName(), dom);
		Configuration reloaded = load(configuration.getId());
		reloaded.setRepositoryDOMs(configuration.getRepositoryDOMs());
		save(reloaded);
	}
	
	@Override
	@SessionAware
	public void saveAggregation(Configuration configuration, Aggregation aggregation, String oldAggregationName) {
		VersionedDocument dom = VersionedDocument.fromBean(aggregation);
		// The old name is removed whether or not it exists, and a renamed aggregation gets no
		// reference updates.
		configuration.getAggregationDOMs().remove(oldAggregationName);
		
		configuration.getAggregationDOMs().put(aggregation.getName(), dom);
		Configuration reloaded = load(configuration.getId());
		reloaded.setAggregationDOMs(configuration.getAggregationDOMs());
		
		save(reloaded);
	}
	
	@Override
	@SessionAware
	public void saveStep(Configuration configuration, Step step, String oldStepName) {
		VersionedDocument dom = VersionedDocument.fromBean(step);
		// Same rename handling as saveRepository: when the name changes, composite steps here and
		// in child configurations are pointed at the new child step name.
		if (configuration.getStepDOMs().containsKey(oldStepName)) {
			configuration.getStepDOMs().remove(oldStepName);
			if (!oldStepName.equals(step.getName())) {
				updateStepReferences(configuration, oldStepName, step.getName());
			}
		}
		configuration.getStepDOMs().put(step.getName(), dom);
		Configuration reloaded = load(configuration.getId());
		reloaded.setStepDOMs(configuration.getStepDOMs());
		save(reloaded);
	}

	@Override
	@SessionAware
	public void saveRepository(Long configurationId, Repository<?> repository) {
		// On the server, the change is written only if the configuration already declares a
		// repository by that name. Otherwise the serialized repository is sent to the server
		// service to apply.
		if (Bootstrap.isServer()) {
			Configuration configuration = load(configurationId);
			if (configuration.getRepositoryDOMs().containsKey(repository.getName())) {
				VersionedDocument dom = VersionedDocument.fromBean(repository);
				configuration.getRepositoryDOMs().put(repository.getName(), dom);
				save(configuration);
			}
		} else {
			Quickbuild.getServerService().repositoryMigrated(configurationId, SerializationHelper.serialize(repository));
		}
	}

	@Override
	@SessionAware
	public void saveAggregation(Long configurationId, Aggregation aggregation) {
		// Validate.isTrue throws IllegalArgumentException when this runs off the server.
		// Aggregations have no forwarding path.
		Validate.isTrue(Bootstrap.isServer());
		
		Configuration configuration = load(configurationId);
		if (configuration.getAggregationDOMs().containsKey(aggregation.getName())) {
			VersionedDocument dom = VersionedDocument.fromBean(aggregation);
			configuration.getAggregationDOMs().put(aggregation.getName(), dom);
			save(configuration);
		}
	}

	@Override
	@SessionAware
	public void saveStep(Long configurationId, Step step) {
		// Same server or forward split as saveRepository(Long, Repository), applied to a step that
		// already exists under its name.
		if (Bootstrap.isServer()) {
			Configuration configuration = load(configurationId);
			if (configuration.getStepDOMs().containsKey(step.getName())) {
				VersionedDocument dom = VersionedDocument.fromBean(step);
				configuration.getStepDOMs().put(step.getName(), dom);
				save(configuration);
			}
		} else {
			Quickbuild.getServerService().stepMigrated(configurationId, SerializationHelper.serialize(step));
		}
	}

	@Override
	@SessionAware
	public int getAverageDuration(Long configurationId, Date from, Date to) {
		// Averages duration over this configuration's builds that have a duration and are neither
		// cancelled nor timed out. Begin date bounds are optional and inclusive at both ends.
		Criteria criteria = getSession().createCriteria(Build.class);
		criteria.setProjection(Projections.avg("duration"));
		criteria.add(Restrictions.eq("configuration.id", configurationId));
		criteria.add(Restrictions.isNotNull("duration"));
		criteria.add(Restrictions.not(Restrictions.eq("status", Build.Status.CANCELLED)));
		criteria.add(Restrictions.not(Restrictions.eq("status", Build.Status.TIMEOUT)));
		if (from != null)
			criteria.add(Restrictions.ge("beginDate", from));
		if (to != null)
			criteria.add(Restrictions.le("beginDate", to));
		
		// avg yields null when no build matches, which is reported as -1. Otherwise the value is
		// truncated, so 1234.7 becomes 1234.
		Double duration = (Double) criteria.uniqueResult();
		if (duration != null)
			return duration.intValue();
		else
			return -1;
	}
	
	@Override
	@SessionAware
	public int getSuccessRate(Long configurationId, Date from, Date to) {
		Criteria criteria = getSession().createCriteria(Build.class);
		criteria.setProjection(Projections.rowCount());
		criteria.add(Restrictions.eq("configuration.id", configurationId));
		// Successful and recommended builds count as successes and only FAILED counts as a
		// failure, so builds in any other status affect neither count.
		criteria.add(Restrictions.or(
				Restrictions.eq("status", Build.Status.SUCCESSFUL), 
				Restrictions.eq("status", Build.Status.RECOMMENDED)));
		if (from != null)
			criteria.add(Restrictions.ge("beginDate", from));
		if (to != null)
			criteria.add(Restrictions.le("beginDate", to));
		int successfulBuilds = ((Long) criteria.uniqueResult()).intValue();

		criteria = getSession().createCriteria(Build.class);
		criteria.setProjection(Projections.rowCount());
		criteria.add(Restrictions.eq("configuration.id", configurationId));
		criteria.add(Restrictions.eq("status", Build.Status.FAILED));
		if (from != null)
			criteria.add(Restrictions.ge("beginDate", from));
		if (to != null)
			criteria.add(Restrictions.le("beginDate", to));
		int failedBuilds = ((Long) criteria.uniqueResult()).intValue();
		
		// Integer percentage, truncated: 3 successes and 1 failure give 300 / 4 = 75, and 2 and 1
		// give 200 / 3 = 66. With no counted builds it returns -1.
		if (successfulBuilds + failedBuilds != 0)
			return successfulBuilds * 100 / (successfulBuilds + failedBuilds);
		else
			return -1;
	}

	@Override
	public void saveVariable(final Configuration configuration, final String varName, final String varValue) {
		if (Bootstrap.isServer()) {
			// The lock is keyed by this configuration's id and released in finally, even if the
			// save throws. When not on the server, the update is sent to the server service.
			Lock lock = LockUtils.lock("variable: " + configuration.getId());
			try {
				internalSaveVariable(configuration, varName, varValue);
			} finally {
				lock.unlock();
			}
		} else {
			Quickbuild.getServerService().saveVariable(configuration.getId(), varName, varValue);
		}
	}
	
	@SessionAware
	protected void internalSaveVariable(Configuration configuration, String varName, String varValue) {
		// Only variables already defined under that name are changed. An unknown name leaves the
		// variables as they were, but the configuration is still saved.
		Configuration reloaded = load(configuration.getId());
		for (Variable each: reloaded.getVariables()) {
			if (each.getName().equals(varName))
				each.setValue(varValue);
		}
		save(reloaded);
	}

	@Override
	@SessionAware
	public Collection<Configuration> getChildren(Configuration parent) {
		Query query = getSession().createQuery("from Configuration where parent=:parent");
		query.setParameter("parent", parent);
		// Children come from a query, so the result reflects stored rows, not the in-memory
		// collection that save(configuration, true) walks.
		return query.list();
	}

	@Override
	@SessionAware
	public Collection<Configuration> getDescendents(Configuration parent) {
		// Pre-order: each child is followed by its own descendants, so A with children B (which
		// has D) and C yields [B, D, C], in the order the child queries return.
		Collection<Configuration> descendents = new ArrayList<Configuration>();
		for (Configuration child: getChildren(parent)) {
			descendents.add(child);
			descendents.addAll(getDescendents(child));
		}
		return descendents;
	}

}
