/*
 * Persists Build entities through Hibernate and finds the builds of a configuration by version,
 * status, branch or position in id order, where a higher id means a newer build. Deletion calls
 * the plugin ActionListener extensions, removes published artifacts, clears promotion links and
 * deletes the row, with each database step in its own session and transaction, then runs the
 * configuration's deletion script. Saves, moves and deletions reach the CacheManager only from
 * transaction synchronizations that check for a commit. maintain reads each configuration's
 * cleanup strategy and hands it to removeBuildsBefore, reserveBuildsByCount or
 * reserveBuildsByCondition, which all delete builds one at a time through delete.
 */
package com.welremex.quickbuild.entitymanager.impl;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.SearchCriteria;
import com.welremex.quickbuild.SecretAwareString;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.extensionpoint.ActionListener;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.setting.configuration.buildcleanup.BuildCleanupStrategy;
import com.welremex.quickbuild.setting.configuration.buildcleanup.ReserveBuildsByCondition;
import com.welremex.quickbuild.setting.configuration.buildcleanup.ReserveBuildsByCount;
import com.welremex.quickbuild.setting.configuration.buildcleanup.ReserveBuildsByDays;
import com.welremex.quickbuild.util.EasyMap;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.HibernateUtils;
import com.welremex.quickbuild.variable.VariableWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DefaultBuildManager extends AbstractEntityManager<Build> implements BuildManager {
	
	private static final Logger logger = LoggerFactory.getLogger(DefaultBuildManager.class);

	@Inject
	private CacheManager cacheManager;
	
	@Inject
	private ConfigurationManager configurationManager;
	
	@Inject
	private PluginManager pluginManager;

	@Inject
	private ScriptEngine scriptEngine;
	
	@Override
	@SessionAware 
	public Build get(Configuration configuration, String version) {
		// Special versions are checked first. "latest" and "latest_finished" delegate directly;
		// any other reserved version takes the text after its first underscore in upper case as a
		// status name, so "x_y" asks for the newest build with status Y, and Status.valueOf throws
		// IllegalArgumentException if no such status exists.
		if (version.equals("latest")) {
			return getLatest(configuration);
		} else if (version.equals("latest_finished")) { 
			return getLatestFinished(configuration);
		} else if (Build.RESERVED_VERSIONS.contains(version)) { 
			return getLatest(configuration, Build.Status.valueOf(StringUtils.substringAfter(version, "_").toUpperCase()));
		} else {
	    	// Several builds may share an ordinary version, and descending id order makes the
	    	// newest one win; an empty result gives null.
	    	Session session = getSession();
	    	Query query = session.createQuery("from Build where configuration.id=:configurationId"
	    			+ " and version=:version order by id desc");
	    	query.setParameter("configurationId", configuration.getId());
	    	query.setParameter("version", version);
	    	List<?> result = query.list();
	    	return (Build) (result.isEmpty()?null:result.get(0));
		}
	}

	@Override
	@SessionAware 
	public Build getLatestFinished(Configuration configuration) {
    	Session session = getSession();
    	Query query = session.createQuery("from Build where configuration.id=:configurationId"
    			+ " and status!=:running order by id desc");
    	query.setParameter("configurationId", configuration.getId());
    	query.setParameter("running", Build.Status.RUNNING);
    	// Finished means any status other than RUNNING. setMaxResults(1) keeps uniqueResult from
    	// failing when several builds match, so the highest matching id is returned.
    	query.setMaxResults(1);
    	return (Build) query.uniqueResult();
	}

	@Override
	@SessionAware 
	public Build getFirst(Configuration configuration) {
		Session session = getSession();
    	Query query = session.createQuery("from Build where configuration.id=:configurationId"
    			+ " order by id");
    	query.setParameter("configurationId", configuration.getId());
    	query.setMaxResults(1);
    	return (Build) query.uniqueResult();
	}
	
	@Override
	@SessionAware 
	public Build getNext(Build build) {
		Session session = getSession();
    	// Next means the lowest id above this build's within the same configuration, and the
    	// result is null for the newest build.
    	Query query = session.createQuery("from Build where configuration.id=:configurationId"
    			+ " and id > :id order by id");
    	query.setParameter("configurationId", build.getConfiguration().getId());
    	query.setParameter("id", build.getId());
    	query.setMaxResults(1);
    	return (Build) query.uniqueResult();
	}
	
	@Override
	@SessionAware 
	public Build getPrevious(Build build) {
		Session session = getSession();
    	Query query = session.createQuery("from Build where configuration.id=:configurationId"
    			+ " and id < :id order by id desc");
    	query.setParameter("configurationId", build.getConfiguration().getId());
    	query.setParameter("id", HibernateUtils.getId(build));
    	query.setMaxResults(1);
    	return (Build) query.uniqueResult();
	}

	@Override
	@SessionAware 
	public Build getPrevious(Build build, String shortBranch) {
		Session session = getSession();
    	Query query = session.createQuery("from Build where configuration.id=:configurationId"
    			+ " and shortBranch=:shortBranch and id < :id order by id desc");
    	query.setParameter("configurationId", build.getConfiguration().getId());
    	query.setParameter("shortBranch", shortBranch);
    	query.setParameter("id", HibernateUtils.getId(build));
    	query.setMaxResults(1);
    	return (Build) query.uniqueResult();
	}

	@Override
	@SessionAware 
	public Build getNextSuccessful(Build build) {
		Session session = getSession();
    	// RECOMMENDED builds count as successful here, matching the rule in getLatest.
    	Query query = session.createQuery("from Build where configuration.id=:configurationId"
    			+ " and id>:id and (status=:successful or status=:recommended) "
    			+ "order by id");
    	query.setParameter("configurationId", build.getConfiguration().getId());
    	query.setParameter("id", build.getId());
    	query.setParameter("successful", Build.Status.SUCCESSFUL);
    	query.setParameter("recommended", Build.Status.RECOMMENDED);
    	query.setMaxResults(1);
    	return (Build) query.uniqueResult();
	}
	
	@Override
	@SessionAware 
	public Build getPreviousSuccessful(Build build) {
		Session session = getSession();
    	Query query = session.createQuery("from Build where configuration.id=:configurationId"
    			+ " and id<:id and (status=:successful or status=:recommended)"
    			+ " order by id desc");
    	query.setParameter("configurationId", build.getConfiguration().getId());
    	query.setParameter("id", build.getId());
    	query.setParameter("successful", Build.Status.SUCCESSFUL);
    	query.setParameter("recommended", Build.Status.RECOMMENDED);
    	query.setMaxResults(1);
    	return (Build) query.uniqueResult();
	}
	
	@Override
	@SessionAware 
	public Build getPreviousRecommended(Build build) {
		Session session = getSession();
    	// Unlike getPreviousSuccessful, plain SUCCESSFUL builds are skipped here.
    	Query query = session.createQuery("from Build where configuration.id=:configurationId"
    			+ " and id<:id and status=:recommended"
    			+ " order by id desc");
    	query.setParameter("configurationId", build.getConfiguration().getId());
    	query.setParameter("id", build.getId());
    	query.setParameter("recommended", Build.Status.RECOMMENDED);
    	query.setMaxResults(1);
    	return (Build) query.uniqueResult();
	}

	@Override
	@SessionAware 
	public Build getLatest(Configuration configuration) {
		// A null status drops the status filter, so this returns the newest build of any status,
		// or null if the configuration has none.
		return getLatest(configuration, null);
	}

	@Override
	public void delete(Build build) {
		// A plain deletion is not part of configuration removal, so the cache is notified once the
		// deletion commits.
		delete(build, false);
	}
	
	@Override
	public void delete(final Build build, boolean asResultOfConfigurationRemoval) {
		logger.debug("Deleting build (id: {}, version: {})...", build.getId(), build.getVersion());
		
		// The listeners are called before any publishes or database rows are removed.
		List<ActionListener> listeners = pluginManager.getExtensions(ActionListener.class);
		for (ActionListener each: listeners) 
			each.removeBuild(build, asResultOfConfigurationRemoval);
		
		logger.trace("Deleting build publish directory '" 
				+ build.getPublishDir().getAbsolutePath() + "'...");

		build.getConfiguration().findArtifactStorage().deletePublishes(build);
		
		logger.trace("Removing promotion source constraints from database...");
		
    	// Builds promoted from this one have their link nulled in a separate transaction that
    	// commits before the row is deleted, so no build still refers to it. This step stays
    	// committed even if the later delete fails.
    	Session session = SessionManager.openSession();
    	Transaction tx = session.beginTransaction();
    	try {
    		Query query = session.createQuery("update Build set promotedFrom=null where promotedFrom=:build");
    		query.setParameter("build", build);
    		query.executeUpdate();
    		tx.commit();
    	} catch (Throwable t) {
    		tx.rollback();
    		throw ExceptionUtils.wrapAsUnchecked(t);
    	} finally {
    		SessionManager.closeSession();
    	}

    	logger.trace("Removing build record from database...");
    	session = SessionManager.openSession();
    	tx = session.beginTransaction();
    	// During configuration removal no per-build cache callback is registered, and the cache is
    	// not told about this build.
    	if (!asResultOfConfigurationRemoval) {
        	tx.registerSynchronization(new Synchronization() {
    
    			@Override
    			public void beforeCompletion() {
    			}
    
    			@Override
    			public void afterCompletion(int status) {
    				if (status == Status.STATUS_COMMITTED)
    					cacheManager.buildRemoved(build);
    			}
    		});
    	}

    	// On any failure the transaction is rolled back and the error is rethrown unchecked; the
    	// session is closed either way.
    	try {
    		session.delete(build);
    		session.flush();
    		tx.commit();
    	} catch (Throwable t) {
    		tx.rollback();
    		throw ExceptionUtils.wrapAsUnchecked(t);
    	} finally {
    		SessionManager.closeSession();
    	}
    	
		// The deletion script runs only after the row has been removed. The build stays pushed on
		// Context for the evaluation and is popped even if the script throws.
		String onDeletionScript = build.getConfiguration().findOnBuildDeletionScript();
		if (onDeletionScript != null) {
			Context.push(build);
			try {
				logger.trace("Executing on build deletion script...");
				scriptEngine.evaluate(onDeletionScript, Context.buildEvalContext(build, null));
			} finally {
				Context.pop();
			}
		}
		
		logger.trace("Build has been deleted.");
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void removeBuildsBefore(Configuration configuration, Date date) {
		// Ids are fetched first, then each build is loaded and deleted on its own. Evicting each
		// build stops this session from accumulating them, and Thread.yield lets other threads run
		// between deletions.
		Session session = SessionManager.openSession();
		try {
			// The comparison is strict, so a build that began exactly at the cutoff is kept.
			Query query = session.createQuery("select id from Build " 
					+ "where configuration=:configuration and beginDate<:date");
			query.setParameter("configuration", configuration);
			query.setParameter("date", date);
			
			for (Long buildId : (List<Long>) query.list()) {
				Build build = load(buildId);
				delete(build);
				session.evict(build);
				
				Thread.yield();
			}
		} finally {
			SessionManager.closeSession();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void reserveBuildsByCondition(Configuration configuration, String condition) {
		Session session = SessionManager.openSession();
		try {
			// Builds are visited newest first, and preserved counts how many have been kept so
			// far. The condition sees both the build and that count, so a condition that holds
			// while preserved is below 3 keeps the three newest builds and deletes the rest.
			Query query = session.createQuery("select id from Build " 
					+ "where configuration=:configuration order by id desc");
			query.setParameter("configuration", configuration);
			
			int preserved = 0;
			for (Long buildId : (List<Long>) query.list()) {
				Build build = load(buildId);
				Map<String, Object> evalContext = Context.buildEvalContext(null, 
						EasyMap.create("build", build, "preserved", preserved));
				// The script must return a Boolean. A null result fails unboxing with
				// NullPointerException, and any other type fails the cast. A false result deletes
				// the build and leaves preserved unchanged.
				if (!(Boolean)(scriptEngine.evaluate(condition, evalContext))) {
					delete(build);
				} else {
					preserved++;
				}
				session.evict(build);

				Thread.yield();
			}
		} finally {
			SessionManager.closeSession();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void reserveBuildsByCount(Configuration configuration, int reserveCount) {
		Session session = SessionManager.openSession();
		try {
			List<Criterion> criterions = new ArrayList<>();
			criterions.add(Restrictions.eq("configuration", configuration));
			long count = count(new SearchCriteria(
					criterions.toArray(new Criterion[criterions.size()]), new Order[0]));
			// Only the oldest surplus builds are deleted. With 12 builds and reserveCount 5, the
			// ids are read in ascending order and the first 7 are removed.
			if (count > reserveCount) {
				Query query = session.createQuery("select id from Build " + "where configuration=:configuration order by id");
				query.setParameter("configuration", configuration);
				query.setFirstResult(0);
				query.setMaxResults((int) count - reserveCount);
				
				for (Long buildId : (List<Long>) query.list()) {
					Build build = load(buildId);
					delete(build);
					session.evict(build);
					
					Thread.yield();
				}
			}
		} finally {
			SessionManager.closeSession();
		}
	}

	@Override
	@SessionAware 
	public Build getPreviousFinished(Build build) {
    	Session session = getSession();
    	Query query = session.createQuery("from Build where configuration.id=:configurationId"
    			+ " and id<:id and status!=:running order by id desc");
    	query.setParameter("configurationId", build.getConfiguration().getId());
    	query.setParameter("id", build.getId());
    	query.setParameter("running", Build.Status.RUNNING);
    	query.setMaxResults(1);
    	return (Build) query.uniqueResult();
	}
	
	@SessionAware
	@Override
	public void saveVariables(Long buildId, Collection<VariableWrapper> variables) {
		Build build = load(buildId);
		// Each variable's snapshot replaces its entry in the build's map with a new
		// SecretAwareString that has no masked form; entries under other names are kept.
		for (VariableWrapper var : variables)
			build.getSecretAwareVariableValues().put(var.getName(), new SecretAwareString(var.getSnapshot(), null));
		
		for (Map.Entry<String, SecretAwareString> entry : build.getSecretAwareVariableValues().entrySet()) {
			if (entry.getValue().getString() != null) {
				Map<String, VariableWrapper> variableMap = new HashMap<>();
				for (VariableWrapper each: variables)
					variableMap.put(each.getName(), each);
				String masked = build.obfuscateSecrets(variableMap, entry.getValue().getString());
				if (!entry.getValue().getString().equals(masked))
					entry.getValue().setMasked(masked);
			}
		}
		save(build);
	}

	@SessionAware(transactional=true)
	@Override
	public void save(final Build build) {
		// isNew is read before super.save, so the commit callback reports whether the build was
		// new before this save.
		final boolean isNew = build.isNew();
		super.save(build);
		// The cache hears of the save only if the surrounding transaction commits; after a
		// rollback it is left untouched.
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED)
					cacheManager.buildSaved(build, isNew);
			}
			
		});
	}
	
	@Override
	@SessionAware 
	public Build getLatest(Configuration configuration, Build.Status status) {
    	Session session = getSession();
    	
    	Query query;
    	// SUCCESSFUL also matches RECOMMENDED builds, any other status matches exactly, and null
    	// matches every status. configurationId is bound after the branch because all three
    	// queries use it.
    	if (status != null) {
    		if (status == Build.Status.SUCCESSFUL) {
    			query = session.createQuery("from Build where configuration.id=:configurationId"
	    			+ " and (status=:successful or status=:recommended) order by id desc");
    			query.setParameter("successful", Build.Status.SUCCESSFUL);
    			query.setParameter("recommended", Build.Status.RECOMMENDED);
    		} else {
    			query = session.createQuery("from Build where configuration.id=:configurationId"
    	    			+ " and status=:status order by id desc");
    			query.setParameter("status", status);
    		}
    	} else {
			query = session.createQuery("from Build where configuration.id=:configurationId"
	    			+ " order by id desc");
    	}
    	query.setParameter("configurationId", configuration.getId());
    	query.setMaxResults(1);
    	
    	return (Build) query.uniqueResult();
	}

	@Override
	@SessionAware 
	public Build getLatest(Configuration configuration, Build.Status status, String shortBranch) {
    	Session session = getSession();
    	
    	Query query;
    	// These are the same status rules as the two-argument getLatest, narrowed to builds on
    	// shortBranch.
    	if (status != null) {
    		if (status == Build.Status.SUCCESSFUL) {
    			query = session.createQuery("from Build where configuration.id=:configurationId"
    	    			+ " and shortBranch=:shortBranch and (status=:successful or status=:recommended) order by id desc");
    			query.setParameter("successful", Build.Status.SUCCESSFUL);
    			query.setParameter("recommended", Build.Status.RECOMMENDED);
    		} else {
    			query = session.createQuery("from Build where configuration.id=:configurationId"
    	    			+ " and shortBranch=:shortBranch and status=:status order by id desc");
    			query.setParameter("status", status);
    		}
    	} else {
			query = session.createQuery("from Build where configuration.id=:configurationId"
					+ " and shortBranch=:shortBranch order by id desc");
    	}
    	query.setParameter("configurationId", configuration.getId());
    	query.setParameter("shortBranch", shortBranch);
    	query.setMaxResults(1);
    	
    	return (Build) query.uniqueResult();
	}
	
	@Override
	@SessionAware(transactional=true)
	public void move(List<Long> buildIds, Configuration configuration) {
		Session session = getSession();
		
		// Bulk HQL updates do not change Build objects already held in the session. So each id's
		// old configuration id is read before its update, and a bare Build carrying only the id
		// and the new configuration is kept for the cache callback.
		final Map<Build, Long> moves = new HashMap<>();
		
		for (Long id: buildIds) {
	    	Query query = session.createQuery("select configuration.id from Build where id=:id");
	    	query.setParameter("id", id);
	    	// An id with no build gives null here, and the update that follows matches no row.
	    	Long oldConfigurationId = (Long) query.uniqueResult();
	    	
	    	query = session.createQuery("update Build set configuration=:configuration where id=:id");
	    	query.setParameter("configuration", configuration);
	    	query.setParameter("id", id);
	    	query.executeUpdate();

	    	Build build = new Build();
	    	build.setId(id);
	    	build.setConfiguration(configuration);
	    	moves.put(build, oldConfigurationId);
		} 
		
    	// A single callback reports every moved build to the cache, and only after the transaction
    	// commits.
    	getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED) {
					for (Map.Entry<Build, Long> entry: moves.entrySet())
						cacheManager.buildMoved(entry.getKey(), entry.getValue());
				}
			}
			
		});
	}

	@Override
	@SessionAware(transactional=true)
	public void move(final Build build, final Configuration configuration) {
		// The old configuration id must be read before setConfiguration replaces it. save
		// registers its own commit callback too, so a committed move reports both a save and a
		// move.
		final Long oldConfigurationId = build.getConfiguration().getId();
		build.setConfiguration(configuration);
		save(build);
		
    	getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED)
					cacheManager.buildMoved(build, oldConfigurationId);
			}
			
		});
	}

	@Override
	@SessionAware 
	public Build.Status getStatus(Long buildId) {
		Session session = getSession();
		// Gives null when no build has this id.
		Query query = session.createQuery("select status from Build where id=:buildId");
		query.setParameter("buildId", buildId);
		return (Build.Status) query.uniqueResult();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void delete(Configuration configuration, String version) {
    	Session session = SessionManager.openSession();
    	try {
        	Query query = session.createQuery("from Build where configuration.id=:configurationId and version=:version");
        	query.setParameter("configurationId", configuration.getId());
        	query.setParameter("version", version);
        	
    		for (Build build: (List<Build>) query.list())
    			delete(build);
    	} finally {
    		SessionManager.closeSession();
    	}
	}

	@Override
	public Build get(String name) {
		// The name is split at its first dot, so "12.1.0" loads configuration 12 and looks up
		// version "1.0". A name without a dot fails Validate with IllegalArgumentException, and a
		// non-numeric prefix throws NumberFormatException.
		int pos = name.indexOf('.');
		Validate.isTrue(pos != -1);
		Long configurationId = Long.valueOf(name.substring(0, pos));
		Configuration configuration = configurationManager.load(configurationId);
		String version = StringUtils.substringAfter(name, ".");
		return get(configuration, version);
	}

	@Override
	public void maintain() {
		// Every configuration known to the cache is visited. Each is pushed on Context while its
		// strategy runs, and any exception is logged so that one failing configuration does not
		// stop the others.
		for (Long configurationId: CacheManager.instance.getConfigurations().keySet()) {
			Configuration configuration = ConfigurationManager.instance.load(configurationId);
			Context.push(configuration);
			try {
				BuildCleanupStrategy cleanupStrategy = configuration.findBuildCleanupStrategy(); 
				if (cleanupStrategy instanceof ReserveBuildsByDays) {
					logger.info("Removing unwanted builds of configuration '{}'...", configuration.getPathName());
					ReserveBuildsByDays reserveByDays = (ReserveBuildsByDays) cleanupStrategy;
					String interpolated = ScriptEngine.instance.interpolate(reserveByDays.getReserveDays(), Context.buildEvalContext(null, null));
					// Days become milliseconds: "30" gives 30 × 86,400,000 = 2,592,000,000. The
					// int product 86,400,000 is widened by the long day count, and zero days turns
					// off age-based removal.
					long reserveMillis = 24 * 3600 * 1000 * Long.parseLong(interpolated);
					if (reserveMillis != 0)
						removeBuildsBefore(configuration, new Date(System.currentTimeMillis() - reserveMillis));
				} else if (cleanupStrategy instanceof ReserveBuildsByCount) {
					logger.info("Removing unwanted builds of configuration '{}'...", configuration.getPathName());
					ReserveBuildsByCount reserveByCount = (ReserveBuildsByCount) cleanupStrategy;
					String interpolated = ScriptEngine.instance.interpolate(reserveByCount.getReserveCount(), Context.buildEvalContext(null, null));
					int reserveCount = Integer.parseInt(interpolated);
					// A count of zero turns off count-based cleanup rather than deleting every
					// build.
					if (reserveCount != 0)
						reserveBuildsByCount(configuration, reserveCount);
				} else if (cleanupStrategy instanceof ReserveBuildsByCondition) {
					logger.info("Removing unwanted builds of configuration '{}'...", configuration.getPathName());
					ReserveBuildsByCondition reserveByCondition = (ReserveBuildsByCondition) cleanupStrategy;
					reserveBuildsByCondition(configuration, reserveByCondition.getCondition());
				}
			} catch (Exception e) {
				logger.error("Error running cleanup for configuration '" + configuration.getPathName() + "'.", e);
			} finally {
				Context.pop();
			}
			Thread.yield();
		}
	}

	@SuppressWarnings("unchecked")
	@SessionAware
	@Override
	public List<Build> getBuilds(Configuration configuration) {
    	Session session = getSession();
    	// Builds come oldest first.
    	Query query = session.createQuery("from Build where configuration=:configuration order by id");
    	query.setParameter("configuration", configuration);
    	return query.list();
	}

	@SessionAware
	@Override
	public Build getPromotedTo(Build build) {
    	Session session = getSession();
    	// Several builds may be promoted from the same one, in which case the newest wins.
    	Query query = session.createQuery("from Build where promotedFrom=:build order by id desc");
    	query.setParameter("build", build);
    	query.setMaxResults(1);
    	return (Build) query.uniqueResult();
	}

	@SuppressWarnings("unchecked")
	@SessionAware
	@Override
	public List<Build> getBuildsBetween(Build from, Build to) {
		Session session = getSession();
    	// Both ends are excluded and results come newest first. The configuration is taken from
    	// to, and from contributes only its id.
    	Query query = session.createQuery("from Build where configuration.id=:configurationId "
    			+ "and id>:fromId and id<:toId order by id desc");
    	query.setParameter("configurationId", to.getConfiguration().getId());
    	query.setParameter("toId", to.getId());
    	query.setParameter("fromId", from.getId());
    	return query.list();
	}

	@SessionAware
	@Override
	public void doBatch(Configuration configuration, List<Long> buildIds, BuildRunnable runnable, int batchSize) {
		Session session = getSession();
		final int count = buildIds.size();
		// With 25 ids and batchSize 10, the loop runs batches at starts 0 and 10 with 10 ids each,
		// and the remainder branch runs start 20 with 5. Clearing the session after each batch
		// drops the builds it loaded, and a batchSize of zero throws ArithmeticException.
		for (int i=0; i<count/batchSize; i++) {
			doFor(configuration, buildIds, runnable, i*batchSize, batchSize);
			session.clear();
		}
		if (count%batchSize != 0) {
			doFor(configuration, buildIds, runnable, (count/batchSize)*batchSize, count%batchSize);
			session.clear();
		}
	}

	@SuppressWarnings("unchecked")
	private void doFor(Configuration configuration, List<Long> buildIds, BuildRunnable runnable, 
			int start, int count) {
    	// Each batch is fetched as an id range from its first list entry to its last, so the list
    	// must be ascending. Every build of the configuration with an id in that range is passed
    	// to the runnable, whether or not its id is in the list.
    	Long fromId = buildIds.get(start);
    	Long toId = buildIds.get(start+count-1);
		logger.info("Performing task for builds ranging from {} to {}...", fromId, toId);
    	Query query = getSession().createQuery("from Build where configuration=:configuration "
    			+ "and id>=:fromId and id<=:toId");
    	query.setParameter("configuration", configuration);
    	query.setParameter("fromId", fromId);
    	query.setParameter("toId", toId);
    	for (Build build: (List<Build>) query.list())
    		runnable.doFor(build);
	}

	@SessionAware
	@Override
	public long getAverageDuration(Configuration configuration, Build.Status status) {
		// Only builds with a recorded duration are averaged, optionally limited to one status. The
		// fraction is truncated, so 1500.6 becomes 1500, and -1 means no build matched.
		Criteria criteria = getSession().createCriteria(Build.class);
		criteria.setProjection(Projections.avg("duration"));
		criteria.add(Restrictions.eq("configuration.id", configuration.getId()));
		criteria.add(Restrictions.isNotNull("duration"));
		if (status != null)
			criteria.add(Restrictions.eq("status", status));
		Double duration = (Double) criteria.uniqueResult();
		if (duration != null)
			return duration.longValue();
		else
			return -1;
	}

	@SessionAware
	@Override
	public long getMaxDuration(Configuration configuration, Build.Status status) {
		// The filters match getAverageDuration, and -1 again means no build matched.
		Criteria criteria = getSession().createCriteria(Build.class);
		criteria.setProjection(Projections.max("duration"));
		criteria.add(Restrictions.eq("configuration.id", configuration.getId()));
		criteria.add(Restrictions.isNotNull("duration"));
		if (status != null)
			criteria.add(Restrictions.eq("status", status));
		Long duration = (Long) criteria.uniqueResult();
		if (duration != null)
			return duration;
		else
			return -1;
	}
	
}
