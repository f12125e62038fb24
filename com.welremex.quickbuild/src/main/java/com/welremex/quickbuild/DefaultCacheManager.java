/*
 * Holds in-memory copies of configurations, build summaries, users, groups, permission sets,
 * authorizations, dashboards and their shares, tokens, resources, cloud profiles and system
 * settings, so that lookups are served from memory. initialize() fills every map from one
 * Hibernate session; after that the *Saved and *Removed callbacks store freshly built copies or
 * drop entries, and the getters read the maps. Each map has its own ReentrantReadWriteLock, except
 * the two ConcurrentHashMap fields and the volatile settings: getters take the read lock and
 * mutators take the write lock. Related entities are kept as new objects that carry only an id.
 * Per-configuration build data (latest, first, count, base duration) is patched incrementally, and
 * execute() prunes activeBuilds entries older than BUILD_TIME_TO_LIVE.
 */
package com.welremex.quickbuild;

import com.google.common.collect.Lists;
import com.google.inject.Singleton;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.license.License;
import com.welremex.quickbuild.model.Alarm;
import com.welremex.quickbuild.model.Authorization;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.CloudProfile;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.Dashboard;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.model.GroupShare;
import com.welremex.quickbuild.model.Membership;
import com.welremex.quickbuild.model.PermissionSet;
import com.welremex.quickbuild.model.Resource;
import com.welremex.quickbuild.model.ResourceAccess;
import com.welremex.quickbuild.model.Setting;
import com.welremex.quickbuild.model.Token;
import com.welremex.quickbuild.model.TriggerDependence;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.model.UserShare;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.setting.configuration.promotion.AndPromoteCondition;
import com.welremex.quickbuild.setting.configuration.promotion.GroupPromoteCondition;
import com.welremex.quickbuild.setting.configuration.promotion.OrPromoteCondition;
import com.welremex.quickbuild.setting.configuration.promotion.PromoteCondition;
import com.welremex.quickbuild.setting.configuration.promotion.PromoteConditionCriteria;
import com.welremex.quickbuild.setting.configuration.promotion.Promotion;
import com.welremex.quickbuild.setting.system.AlertRetentionSetting;
import com.welremex.quickbuild.setting.system.EmailSetting;
import com.welremex.quickbuild.setting.system.SystemSetting;
import com.welremex.quickbuild.taskschedule.schedule.PeriodicalSchedule;
import com.welremex.quickbuild.taskschedule.schedule.Schedule;
import com.welremex.quickbuild.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.wicket.MetaDataKey;
import org.apache.wicket.request.cycle.RequestCycle;
import org.hibernate.Query;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice creates one instance per injector, so every caller injected from that injector shares
 * these maps and locks.
 */
@Singleton
public class DefaultCacheManager implements CacheManager {

	private static final Logger logger = LoggerFactory.getLogger(DefaultCacheManager.class);

	/**
	 * Lifetime in seconds of an activeBuilds entry; execute() multiplies it by 1000, giving
	 * 300,000 ms, which is five minutes after the entry's last refresh.
	 */
	private static final long BUILD_TIME_TO_LIVE = 300L;
	
	/**
	 * Wicket request-cycle metadata slot that getAuthorizations uses to remember per-group
	 * authorization lists for the rest of one request. The anonymous subclass gives this key its
	 * own identity.
	 */
	private static final MetaDataKey<Map<Long, List<Authorization>>> GROUP_AUTHORIZATIONS_KEY = 
			new MetaDataKey<Map<Long, List<Authorization>>>() {};

	// Key: id of configuration
	private Map<Long, Configuration> configurations = new HashMap<>();
	
	// Key: id of resource
	private Map<Long, Date> lastAccessTimeOfResources = new ConcurrentHashMap<>();

	/**
	 * Guards only the configurations map; lastAccessTimeOfResources above is a ConcurrentHashMap
	 * and is read and written without any lock.
	 */
	private ReadWriteLock configurationsLock = new ReentrantReadWriteLock();
 	
	// Key: id of trigger dependence
	private Map<Long, TriggerDependence> triggerDependences = new HashMap<>();
	
	/**
	 * Guards triggerDependences, whose entries hold the dependent and dependency configurations as
	 * objects carrying only ids.
	 */
	private ReadWriteLock triggerDependencesLock = new ReentrantReadWriteLock();
 	
	// Key: id of resource
	private Map<Long, Resource> resources = new HashMap<>();
		
	/**
	 * Guards resources; the last access times of resources live in the separate concurrent map and
	 * are not covered by this lock.
	 */
	private ReadWriteLock resourcesLock = new ReentrantReadWriteLock();
	
	// Key: id of configuration
	private Map<Long, Build> latestBuilds = new HashMap<>();
	
	/**
	 * Guards latestBuilds, which holds at most one Build copy per configuration id: the one with
	 * the highest id seen. getLatestBuild hands out that stored copy itself.
	 */
	private ReadWriteLock latestBuildsLock = new ReentrantReadWriteLock();
	
	// Key: id of configuration
	private Map<Long, Long> historyCounts = new HashMap<>();
	
	/**
	 * Guards historyCounts, the number of builds per configuration. initialize() and
	 * configurationSaved(isNew) seed it, buildSaved(isNew) adds one, buildRemoved subtracts one,
	 * and buildMoved shifts one between two configurations.
	 */
	private ReadWriteLock historyCountsLock = new ReentrantReadWriteLock();

	// Key: id of configuration
	private Map<Long, Long> baseDurations = new HashMap<>();
	
	/**
	 * Guards baseDurations: the duration of the successful build most recently passed to
	 * buildSaved, or, after startup, of the highest-id build if that build succeeded.
	 */
	private ReadWriteLock baseDurationsLock = new ReentrantReadWriteLock();
	
	// Key: id of configuration
	private Map<Long, Build> firstBuilds = new HashMap<>();
	
	/**
	 * Guards firstBuilds, the lowest-id Build copy per configuration, kept in step with
	 * latestBuilds by the same callbacks.
	 */
	private ReadWriteLock firstBuildsLock  = new ReentrantReadWriteLock();
	
	// Key: id of build
	private Map<Long, Pair<Build, Date>> activeBuilds = new HashMap<>();
	
	/**
	 * Guards activeBuilds: a copy of each recently saved or activated build paired with the time
	 * it was recorded, which execute() compares against BUILD_TIME_TO_LIVE.
	 */
	private ReadWriteLock activeBuildsLock  = new ReentrantReadWriteLock();
	
	// Key: id of configuration (in source stage)
	private Map<Long, Date> pipelineActivities = new HashMap<>();
	
	/**
	 * Guards pipelineActivities. This map is filled only by buildSaved for new promoted builds and
	 * is empty right after initialize().
	 */
	private ReadWriteLock pipelineActivitiesLock  = new ReentrantReadWriteLock();
	
	// Key: id of authorization
	private Map<Long, Authorization> authorizations = new HashMap<>();

	/**
	 * Guards authorizations. Each entry carries a group id, a configuration id and a permission
	 * list; getAuthorizations scans these entries by group.
	 */
	private ReadWriteLock authorizationsLock = new ReentrantReadWriteLock();
	
	// Key: id of group
	private Map<Long, Group> groups = new HashMap<>();

	// Key: id of permission set
	private Map<Long, PermissionSet> permissionSets = new HashMap<>();
	
	// Key: id of alarms
	private Map<Long, Alarm> alarms = new HashMap<>();

	/**
	 * Guards alarms. Each entry holds only an id, the owning user's id and the notifier.
	 */
	private ReadWriteLock alarmsLock = new ReentrantReadWriteLock();
	
	/**
	 * Guards groups. getGroup is called from inside the memberships and groupShares read locks, so
	 * this lock is taken nested inside those.
	 */
	private ReadWriteLock groupsLock = new ReentrantReadWriteLock();
	
	/**
	 * Guards permissionSets, which can be looked up by id or by a linear scan on name.
	 */
	private ReadWriteLock permissionSetsLock = new ReentrantReadWriteLock();
	
	// Key: id of user
	private Map<Long, User> users = new HashMap<>();
	
	/**
	 * Guards users. getUsersSharedWithDashboard takes it inside the userShares read lock.
	 */
	private ReadWriteLock usersLock  = new ReentrantReadWriteLock();
	
	// Key: id of cloud profile
	private Map<Long, CloudProfile> cloudProfiles = new HashMap<>();

	/**
	 * Guards cloudProfiles. Tokens refer to profiles only by id, and those ids are counted through
	 * the tokens map, not through this one.
	 */
	private ReadWriteLock cloudProfilesLock = new ReentrantReadWriteLock();
	
	// Key: id of token
	private Map<Long, Token> tokens = new HashMap<>();

	/**
	 * Guards tokens. Lookups by value, ip and port, or address are linear scans under this read
	 * lock.
	 */
	private ReadWriteLock tokensLock = new ReentrantReadWriteLock();
	
	// Key: id of membership
	private Map<Long, Membership> memberships = new HashMap<>();

	/**
	 * Guards memberships. getGroups scans these user-to-group links to resolve a user's groups.
	 */
	private ReadWriteLock membershipsLock = new ReentrantReadWriteLock();
	
	// Key: id of dashboard
	private Map<Long, Dashboard> dashboards = new HashMap<>();

	/**
	 * Guards dashboards. Entries loaded by initialize() carry only id, name, description and owner
	 * id, while dashboardSaved entries also copy the primary flag.
	 */
	private ReadWriteLock dashboardsLock = new ReentrantReadWriteLock();
	
	// Key: id of user
	private Map<Long, Date> passwordUpdateDates = new ConcurrentHashMap<>();
	
	// Key: id of group share
	private Map<Long, GroupShare> groupShares = new HashMap<>();

	/**
	 * Guards groupShares. A share whose group is null is treated as shared with everyone by
	 * getDashboardsAccessibleByUser and getGroupsSharedWithDashboard.
	 */
	private ReadWriteLock groupSharesLock = new ReentrantReadWriteLock();
	
	// Key: id of user share
	private Map<Long, UserShare> userShares = new HashMap<>();

	/**
	 * Guards userShares, the per-user dashboard shares.
	 */
	private ReadWriteLock userSharesLock = new ReentrantReadWriteLock();
	
	/**
	 * Settings are replaced as whole references rather than edited in place. volatile lets readers
	 * on other threads see the newest reference without a lock.
	 */
	private volatile SystemSetting systemSetting;
	
	/**
	 * Stays null when the stored email setting object is null at startup, so getEmailSetting can
	 * return null.
	 */
	private volatile EmailSetting emailSetting;
	
	private volatile AlertRetentionSetting alertSetting;
	
	/**
	 * Null until initialize() or licenseSaved sets it; getLicense throws rather than return null.
	 */
	private volatile License license;
	
	/**
	 * Returns the cached instance itself, not a copy, so changes made to it are seen by every
	 * other reader; cloneConfiguration gives a separate object.
	 */
	@Override
	public Configuration getConfiguration(Long configurationId) {
		configurationsLock.readLock().lock();
		try {
			return configurations.get(configurationId);
		} finally {
			configurationsLock.readLock().unlock();
		}
	}

	/**
	 * Returns the stored copy itself, or null when the configuration has no builds or is unknown.
	 */
	@Override
	public Build getLatestBuild(Long configurationId) {
		latestBuildsLock.readLock().lock();
		try {
			return latestBuilds.get(configurationId);
		} finally {
			latestBuildsLock.readLock().unlock();
		}
	}

	/**
	 * Copies the map under the read lock so callers can iterate without holding it; the Build
	 * values are still the shared cached objects.
	 */
	@Override
	public Map<Long, Build> getLatestBuilds() {
		latestBuildsLock.readLock().lock();
		try {
			return new HashMap<Long, Build>(latestBuilds);
		} finally {
			latestBuildsLock.readLock().unlock();
		}
	}
	
	/**
	 * Builds the copy while still holding the read lock, so the source entry cannot be swapped out
	 * mid-copy; the result shares nothing mutable with the cache.
	 */
	@Override
	public Build cloneLatestBuild(Long configurationId) {
		latestBuildsLock.readLock().lock();
		try {
			Build build = latestBuilds.get(configurationId);
			if (build == null)
				return null;
			else
				return clone(build);
		} finally {
			latestBuildsLock.readLock().unlock();
		}
	}
	
	/**
	 * Replaces the cached entry with a fresh copy. If the configuration is new, or its schedule or
	 * disabled flag differs from the previous cached entry, it queues an asynchronous reschedule.
	 * A new configuration also gets a zero history count.
	 */
	@Override
	public void configurationSaved(Configuration configuration, boolean isNew) {
		Configuration cached;
        
        configurationsLock.writeLock().lock();
        try {
        	// The old entry is read under the same write lock that replaces it, so the comparison
        	// below uses exactly the state this call overwrote.
        	cached = configurations.get(configuration.getId());
    		Configuration clone = clone(configuration);
    		configurations.put(clone.getId(), clone);
        } finally {
        	configurationsLock.writeLock().unlock();
        }
        
    	// ObjectUtils.equals treats two nulls as equal. For example, if the old schedule is null
    	// and the new one is null but disabled changes from false to true, a reschedule is still
    	// queued; if nothing relevant changed, no task is queued.
    	if (cached == null 
    			|| !ObjectUtils.equals(cached.getSchedule(), configuration.getSchedule())
    			|| !ObjectUtils.equals(cached.getDisabled(), configuration.getDisabled())) {
    		
    		// Only the id is captured for the background task, which reloads the configuration
    		// through ConfigurationManager before handing it to BuildEngine.scheduleChanged.
    		final Long configurationId = configuration.getId();
    		
    		// Runs on the application's executor, so configurationSaved returns before the reload
    		// and reschedule have happened.
    		Quickbuild.getInstance().getExecutor().execute(new Runnable() {

				@Override
				public void run() {
					
					Configuration reloaded = ConfigurationManager.instance.load(configurationId);		
					BuildEngine.instance.scheduleChanged(reloaded);
				}
    			
    		});
    	}
    	
        // Seeds the count with zero so that a later buildSaved(isNew) can add one to an existing
        // entry for this configuration.
        if (isNew) {
			historyCountsLock.writeLock().lock();
			try {
				historyCounts.put(configuration.getId(), 0L);
			} finally {
				historyCountsLock.writeLock().unlock();
			}
        }
	}

	/**
	 * Drops the configuration's entries from each per-configuration map one lock at a time, so a
	 * concurrent reader can briefly see it missing from some maps but not yet from others. It then
	 * removes every authorization that points at the configuration.
	 */
	@Override
	public void configurationRemoved(Long configurationId) {
		configurationsLock.writeLock().lock();
        try {
    		configurations.remove(configurationId);
        } finally {
        	configurationsLock.writeLock().unlock();
        }
        
		latestBuildsLock.writeLock().lock();
		try {
			latestBuilds.remove(configurationId);
		} finally {
			latestBuildsLock.writeLock().unlock();
		}
		
		firstBuildsLock.writeLock().lock();
		try {
			firstBuilds.remove(configurationId);
		} finally {
			firstBuildsLock.writeLock().unlock();
		}
		
		historyCountsLock.writeLock().lock();
		try {
			historyCounts.remove(configurationId);
		} finally {
			historyCountsLock.writeLock().unlock();
		}

		authorizationsLock.writeLock().lock();
		try {
			// Removal goes through the iterator because removing from the map during the loop
			// would throw ConcurrentModificationException.
			Iterator<Map.Entry<Long, Authorization>> it = authorizations.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Long, Authorization> entry = it.next();
				Authorization authorization = entry.getValue();
				if (authorization.getConfiguration().getId().equals(configurationId)) {
					it.remove();
				}
			}
		} finally {
			authorizationsLock.writeLock().unlock();
		}
	}

	/**
	 * Repairs the cached latest and first builds only when the removed build is the one cached;
	 * any other removal leaves them untouched. Either way the history count drops by one.
	 */
	@Override
	public void buildRemoved(Build build) {
		Long configurationId = build.getConfiguration().getId();
		
		latestBuildsLock.writeLock().lock();
		try {
			Build latestBuild = latestBuilds.get(configurationId);
			// Example: if latest for configuration 7 is build 42 and build 42 is removed, the
			// database is asked for the new latest; if none is left, the entry is removed so
			// getLatestBuild returns null.
			if (latestBuild != null && build.getId().equals(latestBuild.getId())) {
				// The database query runs while the latestBuilds write lock is held, so readers of
				// latest builds wait until it finishes.
				latestBuild = BuildManager.instance.getLatest(build.getConfiguration());
				if (latestBuild != null) {
					latestBuild = clone(latestBuild);
					latestBuilds.put(configurationId, latestBuild);
				} else {
					latestBuilds.remove(configurationId);
				}
			}
		} finally {
			latestBuildsLock.writeLock().unlock();
		}

		firstBuildsLock.writeLock().lock();
		try {
			Build firstBuild = firstBuilds.get(configurationId);
			if (firstBuild != null && build.getId().equals(firstBuild.getId())) {
				// Same repair for the lowest-id build: re-query when the removed build was the
				// cached first one, and drop the entry if none remains.
				firstBuild = BuildManager.instance.getFirst(build.getConfiguration());
				if (firstBuild != null) {
					firstBuild = clone(firstBuild);
					firstBuilds.put(configurationId, firstBuild);
				} else {
					firstBuilds.remove(configurationId);
				}
			}
		} finally {
			firstBuildsLock.writeLock().unlock();
		}
		
		historyCountsLock.writeLock().lock();
		try {
			historyCounts.put(configurationId, historyCounts.get(configurationId)-1);
		} finally {
			historyCountsLock.writeLock().unlock();
		}
	}

	/**
	 * Applies a new version to the active-build copy and, when the same build id is cached as
	 * first or latest, to those copies too. buildSaved stores separate copies in activeBuilds and
	 * in the first and latest maps, so each one has to be updated. Nothing changes if the build is
	 * not in activeBuilds, whether it was never active or has expired.
	 */
	@Override
	public void buildVersionChanged(Long buildId, String buildVersion) {
		Pair<Build, Date> entry = getActiveBuild(buildId);
		if (entry != null) {
			entry.getFirst().setVersion(buildVersion);

			Long configurationId = entry.getFirst().getConfiguration().getId();
			
			// Example: build 42 of configuration 7 is active and also cached as its latest; both
			// copies get the new version, while the first build, say 3, is left alone.
			Build build = getFirstBuild(configurationId);
			if (build != null && build.getId().equals(buildId))
				build.setVersion(buildVersion);
			
			build = getLatestBuild(configurationId);
			if (build != null && build.getId().equals(buildId))
				build.setVersion(buildVersion);
		}
	}

	/**
	 * Stores a fresh copy stamped with the current time. Calling it again for the same build id
	 * replaces the pair and restarts its five-minute lifetime.
	 */
	@Override
	public void buildActive(Build build) {
		activeBuildsLock.writeLock().lock();
		try {
			logger.trace("Build {} is active", build.getId());
			activeBuilds.put(build.getId(), new Pair<Build, Date>(clone(build), new Date()));
		} finally {
			activeBuildsLock.writeLock().unlock();
		}
	}

	/**
	 * Patches every per-configuration cache for a saved build: the latest and first copies by id
	 * comparison, the active-build entry, the history count and pipeline activity for new builds,
	 * and the base duration for successful builds.
	 */
	@Override
	public void buildSaved(Build build, boolean isNew) {
		Long configurationId = build.getConfiguration().getId();

		// One copy is shared by the latest and first maps; when a configuration has a single
		// build, both entries point at the same object.
		Build clone = clone(build);
		
		latestBuildsLock.writeLock().lock();
		try {
			Build latestBuild = latestBuilds.get(configurationId);
			// A higher id is treated as a later build. An equal id replaces the entry, so
			// re-saving the current latest refreshes its status and duration. Example: cached
			// latest 10; saving 10 or 11 replaces it, while saving 9 leaves it.
			if (latestBuild == null || clone.getId() >= latestBuild.getId()) {
				latestBuilds.put(configurationId, clone);
			}
		} finally {
			latestBuildsLock.writeLock().unlock();
		}
		
		firstBuildsLock.writeLock().lock();
		try {
			Build firstBuild = firstBuilds.get(configurationId);
			// Mirror of the latest rule: an id less than or equal to the cached first id replaces
			// the entry, so re-saving build 3 while it is first refreshes it.
			if (firstBuild == null || clone.getId() <= firstBuild.getId()) {
				firstBuilds.put(configurationId, clone);
			}
		} finally {
			firstBuildsLock.writeLock().unlock();
		}
		
		// buildActive makes its own copy from the argument, separate from the one stored above in
		// the latest and first maps.
		buildActive(build);
		
		if (isNew) {
			historyCountsLock.writeLock().lock();
			try {
				// Only counts builds whose isNew flag is set, so re-saving an existing build does
				// not inflate the count.
				historyCounts.put(configurationId, historyCounts.get(configurationId)+1);
			} finally {
				historyCountsLock.writeLock().unlock();
			}
			
			pipelineActivitiesLock.writeLock().lock();
			try {
				// Walks back through the promotion chain and stamps each source configuration with
				// the current time. Example: a new build C promoted from B, which was promoted
				// from A, stamps the configurations of B and A but not C's own.
				Build current = build.getPromotedFrom();
				while (current != null) {
					pipelineActivities.put(current.getConfiguration().getId(), new Date());
					current = current.getPromotedFrom();
				}
			} finally {
				pipelineActivitiesLock.writeLock().unlock();
			}
		}
		
		// Any successful save overwrites the base duration, so it follows the latest successful
		// save rather than the highest build id.
		if (build.isSuccessful()) {
			baseDurationsLock.writeLock().lock();
			try {
				baseDurations.put(configurationId, build.getDuration());
			} finally {
				baseDurationsLock.writeLock().unlock();
			}
		}
	}

	/**
	 * Null until a new build promoted from this configuration has been saved since startup,
	 * because initialize() does not load these times.
	 */
	@Override
	public @Nullable Date getPipelineActivity(Long configurationId) {
		pipelineActivitiesLock.readLock().lock();
		try {
			return pipelineActivities.get(configurationId);
		} finally {
			pipelineActivitiesLock.readLock().unlock();
		}
	}

	/**
	 * Re-homes a build from oldConfigurationId to its current configuration. If the build was the
	 * old configuration's cached latest or first, that entry is recomputed from the database. The
	 * build becomes the new configuration's latest or first when its id beats the cached one, and
	 * one is moved from the old history count to the new.
	 */
	@Override
	public void buildMoved(Build build, Long oldConfigurationId) {
		Long configurationId = build.getConfiguration().getId();
		
		latestBuildsLock.writeLock().lock();
		try {
			Build latestBuild = latestBuilds.get(oldConfigurationId);
			if (latestBuild != null && latestBuild.getId().equals(build.getId())){
				// The old configuration is reloaded by id because the build argument now points at
				// its new configuration.
				latestBuild = BuildManager.instance.getLatest(ConfigurationManager.instance.load(oldConfigurationId));
				if (latestBuild != null) {
					latestBuild = clone(latestBuild);
					latestBuilds.put(oldConfigurationId, latestBuild);
				} else {
					latestBuilds.remove(oldConfigurationId);
				}
			}

			latestBuild = latestBuilds.get(configurationId);
			// Example: the new configuration's latest is 50 and the moved build is 60, so 60
			// becomes latest; the cached copy is made from the build reloaded by id through
			// BuildManager rather than from the argument.
			if (latestBuild == null || build.getId() >= latestBuild.getId()) 
				latestBuilds.put(configurationId, clone(BuildManager.instance.load(build.getId())));
		} finally {
			latestBuildsLock.writeLock().unlock();
		}
		
		firstBuildsLock.writeLock().lock();
		try {
			Build firstBuild = firstBuilds.get(oldConfigurationId);
			if (firstBuild != null && firstBuild.getId().equals(build.getId())){
				firstBuild = BuildManager.instance.getFirst(ConfigurationManager.instance.load(oldConfigurationId));
				if (firstBuild != null) {
					firstBuild = clone(firstBuild);
					firstBuilds.put(oldConfigurationId, firstBuild);
				} else {
					firstBuilds.remove(oldConfigurationId);
				}
			}
			
			firstBuild = firstBuilds.get(configurationId);
			// The moved build becomes the new configuration's first when its id is at or below the
			// cached first, or when that configuration had no builds.
			if (firstBuild == null || build.getId() <= firstBuild.getId()) 
				firstBuilds.put(configurationId, clone(BuildManager.instance.load(build.getId())));
		} finally {
			firstBuildsLock.writeLock().unlock();
		}
		
		historyCountsLock.writeLock().lock();
		try {
			historyCounts.put(oldConfigurationId, historyCounts.get(oldConfigurationId)-1);
			historyCounts.put(configurationId, historyCounts.get(configurationId)+1);
		} finally {
			historyCountsLock.writeLock().unlock();
		}
	}

	/**
	 * Fills all caches at startup from a single Hibernate session, which the finally block closes
	 * even if a query fails. Settings come first, then the entity tables, then configurations
	 * together with their build summaries. The maps are written here without taking their locks.
	 */
	@Override
	public void initialize() {
		Session session = SessionManager.openSession();
		try {
			Query query;

			Setting setting;
			
			setting = (Setting) session.load(Setting.class, Setting.SYSTEM_SETTING_ID);
			// The stored system setting object is passed through ScriptEngine.installInterpolator,
			// and the returned object is what getSystemSetting serves.
			systemSetting = (SystemSetting) ScriptEngine.instance.installInterpolator(setting.getObject());
			
			setting = (Setting) session.load(Setting.class, Setting.EMAIL_SETTING_ID);
			// Only a non-null stored email setting is interpolated; otherwise emailSetting keeps
			// its null value.
			if (setting.getObject() != null)
				emailSetting = (EmailSetting) ScriptEngine.instance.installInterpolator(setting.getObject());
			
			setting = (Setting) session.load(Setting.class, Setting.ALERT_SETTING_ID);
			alertSetting = (AlertRetentionSetting) setting.getObject();

			setting = (Setting) session.load(Setting.class, Setting.LICENSE_KEY_ID);
			// The license is rebuilt from the stored key string by License.fromKey.
			license = License.fromKey((String) setting.getObject());			

			// For each resource, one extra query fetches its newest ResourceAccess, ordered by
			// time descending and limited to one row. Resources never accessed get no entry, so
			// getLastAccessTimeOfResource returns null for them.
			query = session.createQuery("from Resource");
			for (Resource resource: (List<Resource>) query.list()) {
				resources.put(resource.getId(), clone(resource));
				
				// Reassigning query inside the loop is harmless because the loop iterates the list
				// already returned by the earlier query.
				query = session.createQuery("from ResourceAccess access where access.resource=:resource order by access.when desc");
				query.setParameter("resource", resource);
				query.setMaxResults(1);
				query.setFirstResult(0);
        		ResourceAccess resourceAccess = (ResourceAccess) query.uniqueResult();
        		if (resourceAccess != null)
        			lastAccessTimeOfResources.put(resource.getId(), resourceAccess.getWhen());
			}
			query = session.createQuery("from PermissionSet");
			for (PermissionSet permissionSet: (List<PermissionSet>)query.list()) 
				permissionSets.put(permissionSet.getId(), clone(permissionSet));
			query = session.createQuery("from Group");
			for (Group group: (List<Group>) query.list()) 
				groups.put(group.getId(), clone(group));
			query = session.createQuery("from User");
			for (User user: (List<User>) query.list()) 
				users.put(user.getId(), clone(user));
			query = session.createQuery("from Token");
			// Startup copies keep the last-used date and reason, whereas tokenSaved later stores
			// copies without them.
			for (Token token: (List<Token>) query.list()) 
				tokens.put(token.getId(), clone(token, true));
			// Projection queries like this one select only the needed columns and build the cached
			// objects by hand; related users, groups, dashboards and configurations become new
			// objects with just an id set.
			query = session.createQuery("select id, name, description, user.id from Dashboard");
			for (Object[] fields: (List<Object[]>) query.list()) {
				Dashboard dashboard = new Dashboard();
				dashboard.setId((Long)fields[0]);
				dashboard.setName((String)fields[1]);
				dashboard.setDescription((String)fields[2]);
				dashboard.setUser(new User());
				dashboard.getUser().setId((Long)fields[3]);
				dashboards.put(dashboard.getId(), dashboard);
			}			
			query = session.createQuery("select id, group.id, dashboard.id from GroupShare");
			for (Object[] fields: (List<Object[]>) query.list()) {
				GroupShare share = new GroupShare();
				share.setId((Long)fields[0]);
				// A null group column is kept as a share with no group, which the share lookups
				// read as shared with everyone.
				if (fields[1] != null) {
					share.setGroup(new Group());
					share.getGroup().setId((Long)fields[1]);
				}
				share.setDashboard(new Dashboard());
				share.getDashboard().setId((Long)fields[2]);
				groupShares.put(share.getId(), share);
			}			
			query = session.createQuery("select id, user.id, dashboard.id from UserShare");
			for (Object[] fields: (List<Object[]>) query.list()) {
				UserShare share = new UserShare();
				share.setId((Long)fields[0]);
				share.setUser(new User());
				share.getUser().setId((Long)fields[1]);
				share.setDashboard(new Dashboard());
				share.getDashboard().setId((Long)fields[2]);
				userShares.put(share.getId(), share);
			}			
			query = session.createQuery("from CloudProfile");
			for (CloudProfile cloudProfile: (List<CloudProfile>) query.list()) 
				cloudProfiles.put(cloudProfile.getId(), clone(cloudProfile));
			// The permissions column comes back as the stored list and is cast to ArrayList, so
			// the cached authorization carries that list object.
			query = session.createQuery("select id, group.id, configuration.id, permissions from Authorization");
			for (Object[] fields: (List<Object[]>) query.list()) {
				Authorization authorization = new Authorization();
				authorization.setId((Long)fields[0]);
				authorization.setGroup(new Group());
				authorization.getGroup().setId((Long)fields[1]);
				authorization.setConfiguration(new Configuration());
				authorization.getConfiguration().setId((Long)fields[2]);
				authorization.setPermissions((ArrayList<String>)fields[3]);
				authorizations.put(authorization.getId(), authorization);
			}
			query = session.createQuery("select id, user.id, notifier from Alarm");
			for (Object[] fields: (List<Object[]>) query.list()) {
				Alarm alarm = new Alarm();
				alarm.setId((Long)fields[0]);
				alarm.setUser(new User());
				alarm.getUser().setId((Long)fields[1]);
				alarm.setNotifier((String)fields[2]);
				alarms.put(alarm.getId(), alarm);
			}
			query = session.createQuery("select id, user.id, group.id from Membership");
			for (Object[] fields: (List<Object[]>) query.list()) {
				Membership membership = new Membership();
				membership.setId((Long)fields[0]);
				membership.setUser(new User());
				membership.getUser().setId((Long)fields[1]);
				membership.setGroup(new Group());
				membership.getGroup().setId((Long)fields[2]);
				memberships.put(membership.getId(), membership);
			}
			query = session.createQuery("select id, dependent.id, dependency.id from TriggerDependence");
			for (Object[] fields: (List<Object[]>) query.list()) {
				TriggerDependence dependence = new TriggerDependence();
				dependence.setId((Long)fields[0]);
				dependence.setDependent(new Configuration());
				dependence.getDependent().setId((Long)fields[1]);
				dependence.setDependency(new Configuration());
				dependence.getDependency().setId((Long)fields[2]);
				triggerDependences.put(dependence.getId(), dependence);
			}

			// The subquery picks the highest build id per configuration, so each configuration id
			// appears in at most one row and toMap meets no duplicate key. The map is keyed by
			// column 6, the configuration id.
			Map<Long, Object[]> latestBuildsByConfigurationId = ((List<Object[]>) session.createQuery("SELECT b.id, b.beginDate, b.duration, b.status, b.version, b.shortBranch, b.configuration.id FROM Build b WHERE b.id IN (SELECT MAX(c.id) FROM Build c GROUP BY c.configuration.id)").list()).stream()
					.collect(Collectors.toMap(r->(Long)r[6], r->r));

			// Restricting to successful builds among those highest-id rows means a configuration
			// whose newest build did not succeed gets no base duration at startup, and
			// getBaseDuration reports 0 for it.
			Map<Long, Long> baseDurationByConfigurationId = ((List<Object[]>) session.createQuery("SELECT b.duration, b.configuration.id FROM Build b WHERE b.status=:successful AND b.id IN (SELECT MAX(c.id) FROM Build c GROUP BY c.configuration.id)")
					.setParameter("successful", Build.Status.SUCCESSFUL)
					.list()).stream()
					.collect(Collectors.toMap(r->(Long)r[1], r->(Long)r[0])); 

			// Same pattern with MIN for first builds, keyed by column 5 since this projection has
			// no branch column.
			Map<Long, Object[]> firstBuildByConfigurationId = ((List<Object[]>) session.createQuery("SELECT b.id, b.beginDate, b.duration, b.status, b.version, b.configuration.id FROM Build b WHERE b.id IN (SELECT MIN(c.id) FROM Build c GROUP BY c.configuration.id)").list()).stream()
					.collect(Collectors.toMap(r->(Long)r[5], r->r)); 

			// COUNT(*) comes back as a Long, and configurations without builds produce no row;
			// they are handled by getOrDefault below.
			Map<Long, Long> historyCountsByConfigurationId = ((List<Object[]>) session.createQuery("SELECT COUNT(*), b.configuration.id FROM Build b GROUP BY b.configuration.id").list()).stream()
					.collect(Collectors.toMap(r->(Long)r[1], r->(Long)r[0])); 
			
			// The promotions column is read only to derive referenced group names; the promotions
			// themselves are not stored on the cached configuration.
			query = session.createQuery("select id, name, description, disabled, statusDate, errorMessage, schedule, parent.id, data, order, promotions from Configuration");
			
		    List<Object[]> confObjs = query.list();
		    int confCount = confObjs.size();
			int i = 1;
			for (Object[] fields: confObjs) {
				Configuration configuration = new Configuration();
				configuration.setId((Long)fields[0]);
				configuration.setName((String)fields[1]);
				configuration.setDescription((String)fields[2]);
				configuration.setDisabled((Boolean)fields[3]);
				configuration.setStatusDate((Date)fields[4]);
				configuration.setErrorMessage((String)fields[5]);
				configuration.setSchedule((Schedule)fields[6]);
				if (fields[7] != null) {
					configuration.setParent(new Configuration());
					configuration.getParent().setId((Long)fields[7]);
				}
				
				configuration.setData((LinkedHashMap)fields[8]);
				configuration.setOrder((Integer)fields[9]);
				// Referenced group names are computed once here and looked up later by
				// getConfigurationsReferencingGroup.
				configuration.setReferencedGroups(getReferencedGroups((List<Promotion>)fields[10]));
				
				configurations.put(configuration.getId(), configuration);
        		
        		// The latest-build copy is assembled from the projected columns, in the same shape
        		// as clone(Build) produces.
        		Object[] tmp = latestBuildsByConfigurationId.get(configuration.getId());
				if (tmp != null) {
					Build lastBuild = new Build();
					lastBuild.setConfiguration(new Configuration());
    				lastBuild.getConfiguration().setId(configuration.getId());
    				lastBuild.setId((Long) tmp[0]);
					lastBuild.setBeginDate((Date) tmp[1]);
					lastBuild.setDuration((Long) tmp[2]);
					lastBuild.setStatus((Build.Status) tmp[3]);
					lastBuild.setVersion((String) tmp[4]);
					lastBuild.setShortBranch((String) tmp[5]);
					latestBuilds.put(configuration.getId(), lastBuild);
				}
				
				baseDurations.putAll(baseDurationByConfigurationId);
				
				tmp = firstBuildByConfigurationId.get(configuration.getId());
				
				if (tmp != null) {
					Build firstBuild = new Build();
					firstBuild.setConfiguration(new Configuration());
    				firstBuild.getConfiguration().setId(configuration.getId());
    				firstBuild.setId((Long) tmp[0]);
					firstBuild.setBeginDate((Date) tmp[1]);
					firstBuild.setDuration((Long) tmp[2]);
					firstBuild.setStatus((Build.Status) tmp[3]);
					firstBuild.setVersion((String) tmp[4]);
					firstBuilds.put(configuration.getId(), firstBuild);
				}
				
				// Every loaded configuration gets a count entry, 0 when it has no builds, so later
				// increments and decrements find a value to adjust.
				historyCounts.put(configuration.getId(), historyCountsByConfigurationId.getOrDefault(configuration.getId(), 0L));
				
				// Progress log; with 10 configurations, the third pass prints "Cached 3
				// configurations (7 left)...".
				logger.debug("Cached {} configurations ({} left)...", i, confCount-i);
				i++;
			}
		} finally {
    		SessionManager.closeSession();
		}
	}
	
	/**
	 * Collects every group name named in any promotion's condition tree into one set; an empty
	 * promotion list yields an empty set.
	 */
	private Set<String> getReferencedGroups(List<Promotion> promotions) {
		Set<String> referencedGroups = new HashSet<>();
		for (Promotion promotion: promotions) 
			fillReferencedGroups(promotion.getCondition(), referencedGroups);
		return referencedGroups;
	}
	
	/**
	 * Recurses through And and Or conditions and collects names from group conditions; any other
	 * condition type adds nothing. Example: Or(Group[a], And(Group[b], Group[a])) yields {a, b},
	 * with the duplicate collapsed by the set.
	 */
	private void fillReferencedGroups(PromoteCondition condition, Set<String> referencedGroups) {
		if (condition instanceof GroupPromoteCondition) {
			GroupPromoteCondition groupPromoteCondition = (GroupPromoteCondition) condition;
			referencedGroups.addAll(groupPromoteCondition.getGroupNames());
		} else if (condition instanceof AndPromoteCondition) {
			AndPromoteCondition andPromoteCondition = (AndPromoteCondition) condition;
			for (PromoteConditionCriteria criteria: andPromoteCondition.getCriterias())
				fillReferencedGroups(criteria.getCriteria(), referencedGroups);
		} else if (condition instanceof OrPromoteCondition) {
			OrPromoteCondition orPromoteCondition = (OrPromoteCondition) condition;
			for (PromoteConditionCriteria criteria: orPromoteCondition.getCriterias())
				fillReferencedGroups(criteria.getCriteria(), referencedGroups);
		}
	}

	/**
	 * Returns the stored pair itself, or null when the build was never recorded or execute() has
	 * since pruned it.
	 */
	@Override
	public Pair<Build, Date> getActiveBuild(Long buildId) {
		activeBuildsLock.readLock().lock();
		try {
			return activeBuilds.get(buildId);
		} finally {
			activeBuildsLock.readLock().unlock();
		}
	}

	/**
	 * Only builds present in activeBuilds are considered, and isRunning is judged from the status
	 * copied at their last save or activation.
	 */
	@Override
	public Set<Long> getRunningBuildIds(Long configurationId) {
		activeBuildsLock.readLock().lock();
		try {
			Set<Long> activeBuildIds = new HashSet<>();
			for (Pair<Build, Date> value: activeBuilds.values()) {
				Build build = value.getFirst();
				if (build.isRunning() && build.getConfiguration().getId().equals(configurationId))
					activeBuildIds.add(value.getFirst().getId());
			}
			return activeBuildIds;
		} finally {
			activeBuildsLock.readLock().unlock();
		}
	}

	/**
	 * Removes every active-build pair recorded more than BUILD_TIME_TO_LIVE seconds ago. before()
	 * is strict: an entry stamped exactly 300 seconds ago is kept, while one stamped 301 seconds
	 * ago is removed.
	 */
	@Override
	public void execute() {
		activeBuildsLock.writeLock().lock();
		try {
			Date expireDate = new Date(System.currentTimeMillis() - BUILD_TIME_TO_LIVE*1000L);
			Iterator<Map.Entry<Long, Pair<Build, Date>>> it = activeBuilds.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Long, Pair<Build, Date>> entry = it.next();
				if (entry.getValue().getSecond().before(expireDate))
					it.remove();
			}
		} finally {
			activeBuildsLock.writeLock().unlock();
		}
	}

	/**
	 * Builds a new periodic schedule on each call, with the repeat interval string "300", the same
	 * figure as BUILD_TIME_TO_LIVE.
	 */
	@Override
	public Schedule getSchedule() {
		PeriodicalSchedule schedule = new PeriodicalSchedule();
		schedule.setRepeatInterval("300");
		return schedule;
	}

	@Override
	public int getConfigurationCount() {
		configurationsLock.readLock().lock();
		try {
			return configurations.size();
		} finally {
			configurationsLock.readLock().unlock();
		}
	}

	/**
	 * Returns the stored copy itself, or null when the configuration has no builds or is unknown.
	 */
	@Override
	public Build getFirstBuild(Long configurationId) {
		firstBuildsLock.readLock().lock();
		try {
			return firstBuilds.get(configurationId);
		} finally {
			firstBuildsLock.readLock().unlock();
		}
	}

	/**
	 * Copies only the summary fields: id, begin date, duration, status, version and short branch.
	 * The configuration becomes a new object with only its id; any other Build fields stay at
	 * their defaults.
	 */
	private Build clone(Build build) {
		Build clone = new Build();
		clone.setConfiguration(new Configuration());
		clone.getConfiguration().setId(build.getConfiguration().getId());
		clone.setId(build.getId());
		clone.setBeginDate(build.getBeginDate());
		clone.setDuration(build.getDuration());
		clone.setStatus(build.getStatus());
		clone.setVersion(build.getVersion());
		clone.setShortBranch(build.getShortBranch());
		return clone;
	}
	
	/**
	 * Copies id, name, description and providers; last access times are tracked separately in
	 * lastAccessTimeOfResources.
	 */
	private Resource clone(Resource resource) {
		Resource clone = new Resource();
		clone.setId(resource.getId());
		clone.setDescription(resource.getDescription());
		clone.setName(resource.getName());
		clone.setProviders(resource.getProviders());
		return clone;
	}
	
	/**
	 * Keeps the owner as a new User carrying only the id, which is all getUserAlarms compares.
	 */
	private Alarm clone(Alarm alarm) {
		Alarm clone = new Alarm();
		clone.setId(alarm.getId());
		clone.setUser(new User());
		clone.getUser().setId(alarm.getUser().getId());
		clone.setNotifier(alarm.getNotifier());
		return clone;
	}
	
	/**
	 * Copies every permission flag plus id and name; member lists are not copied, because
	 * membership is looked up through the memberships map.
	 */
	private Group clone(Group group) {
		Group clone = new Group();
		clone.setAdmin(group.isAdmin());
		clone.setAgentAllowed(group.isAgentAllowed());
		clone.setExpandAllAllowed(group.isExpandAllAllowed());
		clone.setQueueAccessAllowed(group.isQueueAccessAllowed());
		clone.setNodeAttributesAllowed(group.isNodeAttributesAllowed());
		clone.setSystemLogAllowed(group.isSystemLogAllowed());
		clone.setScriptAllowed(group.isScriptAllowed());
		clone.setForceHttps(group.isForceHttps());
		clone.setShareDashboardAllowed(group.isShareDashboardAllowed());
		clone.setRestAccessAllowed(group.isRestAccessAllowed());
		clone.setViewAlertsAllowed(group.isViewAlertsAllowed());
		clone.setResolveAlertsAllowed(group.isResolveAlertsAllowed());
		clone.setGridAccessAllowed(group.isGridAccessAllowed());
		clone.setCanDownloadBuildAgent(group.isCanDownloadBuildAgent());
		clone.setCanManageBuildGrid(group.isCanManageBuildGrid());
		clone.setCanEditNodeAttributes(group.isCanEditNodeAttributes());
		
		clone.setId(group.getId());
		clone.setName(group.getName());
		return clone;
	}

	/**
	 * Copies id, name and permissions, which are enough for lookups by id or by name.
	 */
	private PermissionSet clone(PermissionSet permissionSet) {
		PermissionSet clone = new PermissionSet();
		clone.setId(permissionSet.getId());
		clone.setName(permissionSet.getName());
		clone.setPermissions(permissionSet.getPermissions());
		return clone;
	}
	
	/**
	 * Unlike the dashboards loaded in initialize(), this copy also carries the primary flag; the
	 * owner is reduced to its id.
	 */
	private Dashboard clone(Dashboard dashboard) {
		Dashboard clone = new Dashboard();
		clone.setId(dashboard.getId());
		clone.setDescription(dashboard.getDescription());
		clone.setName(dashboard.getName());
		clone.setPrimary(dashboard.isPrimary());
		clone.setUser(new User());
		clone.getUser().setId(dashboard.getUser().getId());
		return clone;
	}
	
	/**
	 * Favorite dashboard ids are added into the new user's own collection from its getter, rather
	 * than by replacing that collection.
	 */
	private User clone(User user) {
		User clone = new User();
		clone.setAuthenticator(user.getAuthenticator());
		clone.getFavoriteDashboardIds().addAll(user.getFavoriteDashboardIds());
		clone.setEmail(user.getEmail());
		clone.setFullName(user.getFullName());
		clone.setId(user.getId());
		clone.setLastLogin(user.getLastLogin());
		clone.setName(user.getName());
		clone.setPassword(user.getPassword());
		clone.setPluginSettingDOMs(user.getPluginSettingDOMs());
		return clone;
	}
	
	private CloudProfile clone(CloudProfile cloudProfile) {
		CloudProfile clone = new CloudProfile();
		clone.setDescription(cloudProfile.getDescription());
		clone.setId(cloudProfile.getId());
		clone.setName(cloudProfile.getName());
		clone.setNodeLauncherDOM(cloudProfile.getNodeLauncherDOM());
		clone.setTestInfo(cloudProfile.getTestInfo());
		clone.setProfileAttributes(cloudProfile.getProfileAttributes());
		clone.setIdleTimeToTerminate(cloudProfile.getIdleTimeToTerminate());
		clone.setMaxNodesToLaunch(cloudProfile.getMaxNodesToLaunch());
		return clone;
	}
	
	/**
	 * cloneLastUsed decides whether the last-used date and reason are copied: initialize() passes
	 * true and tokenSaved passes false. The cloud profile link, when present, becomes a new
	 * profile carrying only its id, which getTokenCount compares.
	 */
	private Token clone(Token token, boolean cloneLastUsed) {
		Token clone = new Token();
		clone.setHostName(token.getHostName());
		clone.setId(token.getId());
		clone.setIp(token.getIp());
		clone.setPort(token.getPort());
		clone.setValue(token.getValue());
		clone.setTest(token.isTest());
		clone.setOfflineAlert(token.isOfflineAlert());
		if (cloneLastUsed) {
			clone.setLastUsedDate(token.getLastUsedDate());
			clone.setLastUsedReason(token.getLastUsedReason());
		}
		if (token.getCloudProfile() != null) {
			clone.setCloudProfile(new CloudProfile());
			clone.getCloudProfile().setId(token.getCloudProfile().getId());
		}
		clone.setNodeLaunchId(token.getNodeLaunchId());
		return clone;
	}
	
	/**
	 * Reduces both ends of the membership to ids, which is what getGroups matches on.
	 */
	private Membership clone(Membership membership) {
		Membership clone = new Membership();
		clone.setId(membership.getId());
		clone.setGroup(new Group());
		clone.getGroup().setId(membership.getGroup().getId());
		clone.setUser(new User());
		clone.getUser().setId(membership.getUser().getId());
		return clone;
	}
	
	/**
	 * Keeps only the ids of both configurations, which getTriggerDependents and
	 * getTriggerDependencies compare.
	 */
	private TriggerDependence clone(TriggerDependence triggerDependence) {
		TriggerDependence clone = new TriggerDependence();
		clone.setId(triggerDependence.getId());
		clone.setDependent(new Configuration());
		clone.getDependent().setId(triggerDependence.getDependent().getId());
		clone.setDependency(new Configuration());
		clone.getDependency().setId(triggerDependence.getDependency().getId());
		return clone;
	}
	
	/**
	 * A null group stays null in the copy, preserving the shared-with-everyone meaning.
	 */
	private GroupShare clone(GroupShare share) {
		GroupShare clone = new GroupShare();
		clone.setId(share.getId());
		clone.setDashboard(new Dashboard());
		clone.getDashboard().setId(share.getDashboard().getId());
		if (share.getGroup() != null) {
			clone.setGroup(new Group());
			clone.getGroup().setId(share.getGroup().getId());
		}
		return clone;
	}
	
	private UserShare clone(UserShare share) {
		UserShare clone = new UserShare();
		clone.setId(share.getId());
		clone.setDashboard(new Dashboard());
		clone.getDashboard().setId(share.getDashboard().getId());
		clone.setUser(new User());
		clone.getUser().setId(share.getUser().getId());
		return clone;
	}
	
	/**
	 * Keeps group and configuration as ids only; configurationRemoved and getAuthorizations match
	 * on those ids.
	 */
	private Authorization clone(Authorization authorization) {
		Authorization clone = new Authorization();
		clone.setId(authorization.getId());
		clone.setConfiguration(new Configuration());
		clone.getConfiguration().setId(authorization.getConfiguration().getId());
		clone.setGroup(new Group());
		clone.getGroup().setId(authorization.getGroup().getId());
		clone.setPermissions(authorization.getPermissions());
		return clone;
	}
	
	/**
	 * The data map is copied into a new LinkedHashMap, so later edits to the source's map do not
	 * reach the cache. Referenced group names are recomputed from the source's promotions, the
	 * schedule is copied through Schedule.clone when present, and the parent is reduced to its id.
	 */
	private Configuration clone(Configuration configuration) {
		Configuration clone = new Configuration();
		clone.setId(configuration.getId());
		if (configuration.getParent() != null) {
			clone.setParent(new Configuration());
			clone.getParent().setId(configuration.getParent().getId());
		}
		clone.setName(configuration.getName());
		clone.setDescription(configuration.getDescription());
		clone.setOrder(configuration.getOrder());
		clone.setDisabled(configuration.getDisabled());
		clone.setStatusDate(configuration.getStatusDate());
		clone.setErrorMessage(configuration.getErrorMessage());
		clone.setData(new LinkedHashMap<>(configuration.getData()));
		clone.setReferencedGroups(getReferencedGroups(configuration.getPromotions()));
		if (configuration.getSchedule() != null)
			clone.setSchedule(configuration.getSchedule().clone());
		else
			clone.setSchedule(null);
		return clone;
	}
	
	/**
	 * Shallow copy: the map is new, but the values are the cached Configuration instances.
	 */
	@Override
	public Map<Long, Configuration> getConfigurations() {
		configurationsLock.readLock().lock();
		try {
			return new HashMap<Long, Configuration>(configurations);
		} finally {
			configurationsLock.readLock().unlock();
		}
	}

	/**
	 * Copies each configuration under the read lock, then, after releasing it, relinks each parent
	 * to the copy with the same id so parent chains can be walked within the returned map. A
	 * parent id that is not in the map becomes a null parent.
	 */
	@Override
	public Map<Long, Configuration> cloneConfigurations() {
		Map<Long, Configuration> cloned;
		configurationsLock.readLock().lock();
		try {
			cloned = new HashMap<>(configurations);
			for (Map.Entry<Long, Configuration> entry: cloned.entrySet())
				entry.setValue(clone(entry.getValue()));
		} finally {
        	configurationsLock.readLock().unlock();
		}
		for (Configuration each: cloned.values()) {
			if (each.getParent() != null)
				each.setParent(cloned.get(each.getParent().getId()));
		}
		return cloned;
	}
	
	/**
	 * Linear scan over all cached configurations; it stops at the first direct child found.
	 */
	@Override
	public boolean hasChildren(Long configurationId) {
		configurationsLock.readLock().lock();
		try {
			for (Configuration each: configurations.values()) {
				if (each.getParent() != null && each.getParent().getId().equals(configurationId))
					return true;
			}
		} finally {
        	configurationsLock.readLock().unlock();
		}
		return false;
	}

	/**
	 * Returns the ids of configurations whose parent is any of parentIds, one level down, taking
	 * the read lock for just this pass.
	 */
	private Set<Long> getChildrenIds(Set<Long> parentIds) {
		Set<Long> childrenIds = new HashSet<>();
		configurationsLock.readLock().lock();
		try {
			for (Configuration each: configurations.values()) {
				if (each.getParent() != null && parentIds.contains(each.getParent().getId()))
					childrenIds.add(each.getId());
			}
		} finally {
        	configurationsLock.readLock().unlock();
		}
		return childrenIds;
	}
	
	/**
	 * Direct children only, returned as the cached instances.
	 */
	@Override
	public List<Configuration> getChildren(Long configurationId) {
		List<Configuration> children = new ArrayList<>();
		configurationsLock.readLock().lock();
		try {
			for (Configuration each: configurations.values()) {
				if (each.getParent() != null && each.getParent().getId().equals(configurationId))
					children.add(each);
			}
		} finally {
        	configurationsLock.readLock().unlock();
		}
		return children;
	}

	/**
	 * Counts direct children only; grandchildren are not included.
	 */
	@Override
	public int getChildrenCount(Long configurationId) {
		configurationsLock.readLock().lock();
		try {
			int count = 0;
			for (Configuration each: configurations.values()) {
				if (each.getParent() != null && each.getParent().getId().equals(configurationId))
					count++;
			}
			return count;
		} finally {
        	configurationsLock.readLock().unlock();
		}
	}

	/**
	 * Walks down level by level until a level has no children, then gathers the matching cached
	 * instances in a separate locked pass. Example: 1 has children 2 and 3, and 2 has child 4; the
	 * levels are {2,3}, then {4}, then an empty one, so the result holds 2, 3 and 4. Each level
	 * takes the lock separately, so the tree can change between levels.
	 */
	@Override
	public List<Configuration> getDescendents(Long configurationId) {
		Set<Long> descendentIds = new HashSet<>();
		Set<Long> parentIds = new HashSet<>();
		parentIds.add(configurationId);
		while (!parentIds.isEmpty()) {
			Set<Long> childrenIds = getChildrenIds(parentIds);
			descendentIds.addAll(childrenIds);
			parentIds = childrenIds;
		}
		
		List<Configuration> descendents = new ArrayList<>();
		configurationsLock.readLock().lock();
		try {
			for (Configuration each: configurations.values()) {
				if (descendentIds.contains(each.getId()))
					descendents.add(each);
			}
		} finally {
        	configurationsLock.readLock().unlock();
		}
		return descendents;
	}
	
	/**
	 * Same level-by-level walk as getDescendents, but returns only the ids, without the final
	 * lookup pass.
	 */
	@Override
	public Set<Long> getDescendentIds(Long configurationId) {
		Set<Long> descendentIds = new HashSet<>();
		Set<Long> parentIds = new HashSet<>();
		parentIds.add(configurationId);
		while (!parentIds.isEmpty()) {
			Set<Long> childrenIds = getChildrenIds(parentIds);
			descendentIds.addAll(childrenIds);
			parentIds = childrenIds;
		}
		return descendentIds;
	}

	/**
	 * Unknown configurations report 0 rather than null.
	 */
	@Override
	public long getHistoryCount(Long configurationId) {
		historyCountsLock.readLock().lock();
		try {
			Long historyCount = historyCounts.get(configurationId);
			if (historyCount == null)
				return 0L;
			else
				return historyCount;
		} finally {
			historyCountsLock.readLock().unlock();
		}
	}

	/**
	 * 0 when no successful build duration has been recorded for the configuration.
	 */
	@Override
	public long getBaseDuration(Long configurationId) {
		baseDurationsLock.readLock().lock();
		try {
			Long baseDuration = baseDurations.get(configurationId);
			if (baseDuration == null)
				return 0L;
			else
				return baseDuration;
		} finally {
			baseDurationsLock.readLock().unlock();
		}
	}

	@Override
	public Authorization getAuthorization(Long authorizationId) {
		authorizationsLock.readLock().lock();
		try {
			return authorizations.get(authorizationId);
		} finally {
			authorizationsLock.readLock().unlock();
		}
	}
	
	/**
	 * Within a Wicket request, the list for each group is computed once and reused for later calls
	 * in that request, so authorization changes during the request are not seen. Outside a
	 * request, RequestCycle.get() is null and the map is scanned on every call. Callers within one
	 * request receive the same list instance.
	 */
	@Override
	public List<Authorization> getAuthorizations(Long groupId) {
		List<Authorization> groupAuthorizations = null;
		RequestCycle requestCycle = RequestCycle.get();
		
		if (requestCycle != null) {
			Map<Long, List<Authorization>> map = requestCycle.getMetaData(GROUP_AUTHORIZATIONS_KEY);
			if (map == null) {
				map = new HashMap<>();
				requestCycle.setMetaData(GROUP_AUTHORIZATIONS_KEY, map);
			}
			groupAuthorizations = map.get(groupId);
		}
		
		if (groupAuthorizations == null) {
			groupAuthorizations = new ArrayList<>();
			authorizationsLock.readLock().lock();
			try {
				for (Authorization each: authorizations.values()) {
					if (each.getGroup().getId().equals(groupId))
						groupAuthorizations.add(each);
				}
			} finally {
				authorizationsLock.readLock().unlock();
			}
			
			// The metadata map is fetched again here; it was created and attached above if it was
			// missing, so it is not null.
			if (requestCycle != null)
				requestCycle.getMetaData(GROUP_AUTHORIZATIONS_KEY).put(groupId, groupAuthorizations);
		}
		return groupAuthorizations;
	}

	@Override
	public Group getGroup(Long groupId) {
		groupsLock.readLock().lock();
		try {
			return groups.get(groupId);
		} finally {
			groupsLock.readLock().unlock();
		}
	}

	@Override
	public PermissionSet getPermissionSet(Long id) {
		permissionSetsLock.readLock().lock();
		try {
			return permissionSets.get(id);
		} finally {
			permissionSetsLock.readLock().unlock();
		}
	}

	/**
	 * Lock order is memberships then groups, because getGroup takes the groups read lock inside
	 * this loop. Memberships whose group is no longer cached are skipped.
	 */
	@Override
	public List<Group> getGroups(Long userId) {
		List<Group> userGroups = new ArrayList<>();
		membershipsLock.readLock().lock();
		try {
			for (Membership each: memberships.values()) {
				if (each.getUser().getId().equals(userId)) {
					Group group = getGroup(each.getGroup().getId());
					if (group != null)
						userGroups.add(group);
				}
			}
		} finally {
			membershipsLock.readLock().unlock();
		}
		return userGroups;
	}
	
	/**
	 * Matches only shares naming this group; shares to everyone, with a null group, are not
	 * included here.
	 */
	@Override
	public List<Dashboard> getDashboardsAccessibleByGroup(Long groupId) {
		List<Dashboard> accessibleDashboards = new ArrayList<>();
		groupSharesLock.readLock().lock();
		try {
			for (GroupShare each: groupShares.values()) {
				if (each.getGroup() != null && each.getGroup().getId().equals(groupId)) {
					Dashboard dashboard = getDashboard(each.getDashboard().getId());
					if (dashboard != null)
						accessibleDashboards.add(dashboard);
				}
			}
		} finally {
			groupSharesLock.readLock().unlock();
		}
		return accessibleDashboards;
	}
	
	/**
	 * Combines, without duplicates, dashboards shared with everyone or with any of the user's
	 * groups, dashboards shared with the user directly, and dashboards the user owns, in that
	 * order. dashboardIds records what has been added so each dashboard appears once.
	 */
	@Override
	public List<Dashboard> getDashboardsAccessibleByUser(Long userId) {
		List<Dashboard> accessibleDashboards = new ArrayList<>();

		Set<Long> dashboardIds = new HashSet<>();
		for (Dashboard each: accessibleDashboards)
			dashboardIds.add(each.getId());
		
		Set<Long> groupIds = new HashSet<>();
		// Group ids are resolved before the groupShares lock is taken, so the memberships and
		// groups locks are not held inside it.
		for (Group group: getGroups(userId))
			groupIds.add(group.getId());
		
		groupSharesLock.readLock().lock();
		try {
			for (GroupShare each: groupShares.values()) {
				if (!dashboardIds.contains(each.getDashboard().getId())
						&& (each.getGroup() == null || groupIds.contains(each.getGroup().getId()))) {
					Dashboard dashboard = getDashboard(each.getDashboard().getId());
					if (dashboard != null) {
						accessibleDashboards.add(dashboard);
						dashboardIds.add(dashboard.getId());
					}
				}
			}
		} finally {
			groupSharesLock.readLock().unlock();
		}
		userSharesLock.readLock().lock();
		try {
			for (UserShare each: userShares.values()) {
				if (each.getUser().getId().equals(userId) && !dashboardIds.contains(each.getDashboard().getId())) {
					Dashboard dashboard = getDashboard(each.getDashboard().getId());
					if (dashboard != null) {
						accessibleDashboards.add(dashboard);
						dashboardIds.add(dashboard.getId());
					}
				}
			}
		} finally {
			userSharesLock.readLock().unlock();
		}
		
		// owned dashboards may also be shared; skip those already added
		for (Dashboard each: getDashboardsOwnedByUser(userId)) {
			if (dashboardIds.add(each.getId()))
				accessibleDashboards.add(each);
		}

		return accessibleDashboards;
	}
	
	/**
	 * Returns group names sharing the dashboard, but a single share to everyone overrides them
	 * all: the method returns a new one-element list "[Everyone]" right away, dropping any names
	 * already collected. The finally block still releases the lock on that early return.
	 */
	@Override
	public List<String> getGroupsSharedWithDashboard(Long dashboardId) {
		List<String> groups = new ArrayList<>();
		groupSharesLock.readLock().lock();
		try {
			for (GroupShare each: groupShares.values()) {
				if (each.getDashboard().getId().equals(dashboardId)) {
					if (each.getGroup() != null) {
						Group group = getGroup(each.getGroup().getId());
						if (group != null)
							groups.add(group.getName());
					} else {
						return Lists.newArrayList("[Everyone]");
					}
				}
			}
		} finally {
			groupSharesLock.readLock().unlock();
		}
		return groups;
	}

	/**
	 * Shares whose user is gone from the users map are skipped; lock order is userShares then
	 * users.
	 */
	@Override
	public List<String> getUsersSharedWithDashboard(Long dashboardId) {
		List<String> users = new ArrayList<>();
		userSharesLock.readLock().lock();
		try {
			for (UserShare each: userShares.values()) {
				if (each.getUser() != null && each.getDashboard().getId().equals(dashboardId)) {
					User user = getUser(each.getUser().getId());
					if (user != null) 
						users.add(user.getName());
				}
			}
		} finally {
			userSharesLock.readLock().unlock();
		}
		return users;
	}

	/**
	 * Matches on the owner id held by each cached dashboard.
	 */
	@Override
	public List<Dashboard> getDashboardsOwnedByUser(Long userId) {
		List<Dashboard> userDashboards = new ArrayList<>();
		dashboardsLock.readLock().lock();
		try {
			for (Dashboard each: dashboards.values()) {
				if (each.getUser().getId().equals(userId))
					userDashboards.add(each);
			}
		} finally {
			dashboardsLock.readLock().unlock();
		}
		return userDashboards;
	}
	
	@Override
	public void membershipRemoved(Long membershipId) {
		membershipsLock.writeLock().lock();
		try {
			memberships.remove(membershipId);
		} finally {
			membershipsLock.writeLock().unlock();
		}
	}

	/**
	 * Replaces any existing entry with the same id, so re-saving a membership updates its user and
	 * group ids.
	 */
	@Override
	public void membershipSaved(Membership membership) {
		membershipsLock.writeLock().lock();
		try {
			memberships.put(membership.getId(), clone(membership));
		} finally {
			membershipsLock.writeLock().unlock();
		}
	}
	
	@Override
	public void triggerDependenceRemoved(Long triggerDependenceId) {
		triggerDependencesLock.writeLock().lock();
		try {
			triggerDependences.remove(triggerDependenceId);
		} finally {
			triggerDependencesLock.writeLock().unlock();
		}
	}

	/**
	 * Stored by dependence id; a re-save replaces the earlier dependent and dependency ids.
	 */
	@Override
	public void triggerDependenceSaved(TriggerDependence triggerDependence) {
		triggerDependencesLock.writeLock().lock();
		try {
			triggerDependences.put(triggerDependence.getId(), clone(triggerDependence));
		} finally {
			triggerDependencesLock.writeLock().unlock();
		}
	}
	
	@Override
	public void groupShareSaved(GroupShare share) {
		groupSharesLock.writeLock().lock();
		try {
			groupShares.put(share.getId(), clone(share));
		} finally {
			groupSharesLock.writeLock().unlock();
		}
	}
	
	@Override
	public void groupShareRemoved(Long shareId) {
		groupSharesLock.writeLock().lock();
		try {
			groupShares.remove(shareId);
		} finally {
			groupSharesLock.writeLock().unlock();
		}
	}
	
	@Override
	public GroupShare getGroupShare(Long shareId) {
		groupSharesLock.readLock().lock();
		try {
			return groupShares.get(shareId);
		} finally {
			groupSharesLock.readLock().unlock();
		}
	}
	
	@Override
	public void userShareSaved(UserShare share) {
		userSharesLock.writeLock().lock();
		try {
			userShares.put(share.getId(), clone(share));
		} finally {
			userSharesLock.writeLock().unlock();
		}
	}

	@Override
	public void userShareRemoved(Long shareId) {
		userSharesLock.writeLock().lock();
		try {
			userShares.remove(shareId);
		} finally {
			userSharesLock.writeLock().unlock();
		}
	}
	
	@Override
	public UserShare getUserShare(Long shareId) {
		userSharesLock.readLock().lock();
		try {
			return userShares.get(shareId);
		} finally {
			userSharesLock.readLock().unlock();
		}
	}

	/**
	 * Replaces the cached dashboard; shares that point to it by id pick up the new copy on their
	 * next lookup.
	 */
	@Override
	public void dashboardSaved(Dashboard dashboard) {
		dashboardsLock.writeLock().lock();
		try {
			dashboards.put(dashboard.getId(), clone(dashboard));
		} finally {
			dashboardsLock.writeLock().unlock();
		}
	}
	
	@Override
	public void dashboardRemoved(Long dashboardId) {
		dashboardsLock.writeLock().lock();
		try {
			dashboards.remove(dashboardId);
		} finally {
			dashboardsLock.writeLock().unlock();
		}
	}
	
	@Override
	public Dashboard getDashboard(Long dashboardId) {
		dashboardsLock.readLock().lock();
		try {
			return dashboards.get(dashboardId);
		} finally {
			dashboardsLock.readLock().unlock();
		}
	}

	@Override
	public void authorizationRemoved(Long authorizationId) {
		authorizationsLock.writeLock().lock();
		try {
			authorizations.remove(authorizationId);
		} finally {
			authorizationsLock.writeLock().unlock();
		}
	}

	/**
	 * getAuthorizations memos from earlier in the same request keep the old list.
	 */
	@Override
	public void authorizationSaved(Authorization authorization) {
		authorizationsLock.writeLock().lock();
		try {
			authorizations.put(authorization.getId(), clone(authorization));
		} finally {
			authorizationsLock.writeLock().unlock();
		}
	}

	@Override
	public void groupRemoved(Long groupId) {
		groupsLock.writeLock().lock();
		try {
			groups.remove(groupId);
		} finally {
			groupsLock.writeLock().unlock();
		}
	}

	@Override
	public void permissionSetRemoved(Long permissionSetId) {
		permissionSetsLock.writeLock().lock();
		try {
			permissionSets.remove(permissionSetId);
		} finally {
			permissionSetsLock.writeLock().unlock();
		}
	}

	/**
	 * Replacing a group here is seen by getGroups and isAgentAllowed on their next call, since
	 * both look groups up by id each time.
	 */
	@Override
	public void groupSaved(Group group) {
		groupsLock.writeLock().lock();
		try {
			groups.put(group.getId(), clone(group));
		} finally {
			groupsLock.writeLock().unlock();
		}
	}

	@Override
	public void permissionSetSaved(PermissionSet permissionSet) {
		permissionSetsLock.writeLock().lock();
		try {
			permissionSets.put(permissionSet.getId(), clone(permissionSet));
		} finally {
			permissionSetsLock.writeLock().unlock();
		}
	}

	@Override
	public void alarmRemoved(Long alarmId) {
		alarmsLock.writeLock().lock();
		try {
			alarms.remove(alarmId);
		} finally {
			alarmsLock.writeLock().unlock();
		}
	}

	@Override
	public void alarmSaved(Alarm alarm) {
		alarmsLock.writeLock().lock();
		try {
			alarms.put(alarm.getId(), clone(alarm));
		} finally {
			alarmsLock.writeLock().unlock();
		}
	}

	/**
	 * Linear scan that matches on the owner id stored in each alarm.
	 */
	@Override
	public List<Alarm> getUserAlarms(Long userId) {
		alarmsLock.readLock().lock();
		try {
			List<Alarm> userAlarms = new ArrayList<>();
			for (Alarm alarm: alarms.values()) {
				if (alarm.getUser().getId().equals(userId))
					userAlarms.add(alarm);
			}
			return userAlarms;
		} finally {
			alarmsLock.readLock().unlock();
		}
	}

	/**
	 * First match by exact, case-sensitive name; if names repeat, which match is returned depends
	 * on HashMap iteration order.
	 */
	@Override
	public Group getGroup(String name) {
		groupsLock.readLock().lock();
		try {
			for (Group each: groups.values()) {
				if (each.getName().equals(name))
					return each;
			}
			return null;
		} finally {
			groupsLock.readLock().unlock();
		}
	}

	@Override
	public PermissionSet getPermissionSet(String name) {
		permissionSetsLock.readLock().lock();
		try {
			for (PermissionSet each: permissionSets.values()) {
				if (each.getName().equals(name))
					return each;
			}
			return null;
		} finally {
			permissionSetsLock.readLock().unlock();
		}
	}

	/**
	 * Copies the configuration and, recursively, its whole ancestor chain, so the result can be
	 * walked upward without touching the cache. Example: 5 with parent 3 with parent 1 yields
	 * three linked copies. An ancestor missing from the cache ends the chain with a null parent;
	 * each level takes the read lock on its own.
	 */
	@Override
	public Configuration cloneConfiguration(Long configurationId) {
		Configuration configuration = getConfiguration(configurationId);
		if (configuration == null)
			return null;
		else {
			Configuration clone = clone(configuration);
			if (clone.getParent() != null)
				clone.setParent(cloneConfiguration(clone.getParent().getId()));				
			return clone;
		}
	}

	@Override
	public SystemSetting getSystemSetting() {
		return systemSetting;
	}

	@Override
	public void systemSettingSaved(SystemSetting systemSetting) {
		this.systemSetting = systemSetting;
	}

	@Override
	public EmailSetting getEmailSetting() {
		return emailSetting;
	}

	@Override
	public void emailSettingSaved(EmailSetting emailSetting) {
		this.emailSetting = emailSetting;
	}

	/**
	 * The volatile field is read once into a local, so the null check and the return see the same
	 * reference even if licenseSaved runs concurrently.
	 */
	@Override
	public License getLicense() {
		License temp = license;
		if (temp == null)
			throw new QuickbuildException("License not available or is invalid.");
		return temp;
	}

	@Override
	public void licenseSaved(License license) {
		this.license = license;
	}

	/**
	 * Stores a copy; the resource's last access time is tracked separately and is not touched
	 * here.
	 */
	@Override
	public void resourceSaved(Resource resource) {
		resourcesLock.writeLock().lock();
		try {
			resources.put(resource.getId(), clone(resource));
		} finally {
			resourcesLock.writeLock().unlock();
		}
	}

	@Override
	public void resourceRemoved(Long resourceId) {
		resourcesLock.writeLock().lock();
		try {
			resources.remove(resourceId);
		} finally {
			resourcesLock.writeLock().unlock();
		}
	}

	@Override
	public Resource getResource(Long resourceId) {
		resourcesLock.readLock().lock();
		try {
			return resources.get(resourceId);
		} finally {
			resourcesLock.readLock().unlock();
		}
	}

	/**
	 * Linear scan by exact name; returns the cached instance or null.
	 */
	@Override
	public Resource getResource(String resourceName) {
		resourcesLock.readLock().lock();
		try {
			for (Resource each: resources.values()) {
				if (each.getName().equals(resourceName)) 
					return each;
			}
			return null;
		} finally {
			resourcesLock.readLock().unlock();
		}
	}
	
	@Override
	public List<Resource> getResources() {
		resourcesLock.readLock().lock();
		try {
			return new ArrayList<Resource>(resources.values());
		} finally {
			resourcesLock.readLock().unlock();
		}
	}

	@Override
	public void tokenRemoved(Long tokenId) {
		tokensLock.writeLock().lock();
		try {
			tokens.remove(tokenId);
		} finally {
			tokensLock.writeLock().unlock();
		}
	}

	@Override
	public void tokenSaved(Token token) {
		tokensLock.writeLock().lock();
		try {
			tokens.put(token.getId(), clone(token, false));
		} finally {
			tokensLock.writeLock().unlock();
		}
	}

	/**
	 * Counts tokens whose profile id equals the argument; tokens without a cloud profile never
	 * match.
	 */
	@Override
	public int getTokenCount(Long cloudProfileId) {
		tokensLock.readLock().lock();
		try {
			int count = 0;
			for (Token token: tokens.values()) {
				CloudProfile profile = token.getCloudProfile();
				if (profile != null && profile.getId().equals(cloudProfileId))
					count++;
			}
			return count;
		} finally {
			tokensLock.readLock().unlock();
		}
	}

	@Override
	public Token getToken(Long tokenId) {
		tokensLock.readLock().lock();
		try {
			return tokens.get(tokenId);
		} finally {
			tokensLock.readLock().unlock();
		}
	}

	/**
	 * equals is called on tokenValue, so the argument must not be null; tokens whose stored value
	 * is null simply don't match.
	 */
	@Override
	public Token getToken(String tokenValue) {
		tokensLock.readLock().lock();
		try {
			for (Token token: tokens.values()) {
				if (tokenValue.equals(token.getValue()))
					return token;
			}

			return null;
		} finally {
			tokensLock.readLock().unlock();
		}
	}

	/**
	 * Both ip and port must match; ip is the receiver of equals, so it must not be null.
	 */
	@Override
	public Token getToken(String ip, int port) {
		tokensLock.readLock().lock();
		try {
			for (Token token: tokens.values()) {
				if (ip.equals(token.getIp()) && token.getPort() == port) 
					return token;
			}

			return null;
		} finally {
			tokensLock.readLock().unlock();
		}
	}

	/**
	 * Compares against Token.getAddress(); address is the receiver of equals, so it must not be
	 * null.
	 */
	@Override
	public Token getTokenByAddress(String address) {
		tokensLock.readLock().lock();
		try {
			for (Token token: tokens.values()) {
				if (address.equals(token.getAddress()))
					return token;
			}

			return null;
		} finally {
			tokensLock.readLock().unlock();
		}
	}

	@Override
	public void userRemoved(Long userId) {
		usersLock.writeLock().lock();
		try {
			users.remove(userId);
		} finally {
			usersLock.writeLock().unlock();
		}
	}

	/**
	 * Kept only in memory and not loaded at startup, so getPasswordUpdateDate returns null for
	 * users whose password has not changed since the process started.
	 */
	@Override
	public void onPasswordUpdated(Long userId) {
		passwordUpdateDates.put(userId, new Date());
	}

	@Override
	public Date getPasswordUpdateDate(Long userId) {
		return passwordUpdateDates.get(userId);
	}
	
	@Override
	public void userSaved(User user) {
		usersLock.writeLock().lock();
		try {
			users.put(user.getId(), clone(user));
		} finally {
			usersLock.writeLock().unlock();
		}
	}

	/**
	 * Overwrites unconditionally, so the last call wins even when its time is earlier than the
	 * stored one.
	 */
	@Override
	public void resourceUsageSaved(ResourceAccess resourceUsage) {
		lastAccessTimeOfResources.put(resourceUsage.getResource().getId(), resourceUsage.getWhen());
	}
	
	/**
	 * Linear scan by exact, case-sensitive name; returns the cached instance or null.
	 */
	@Override
	public User getUser(String userName) {
		usersLock.readLock().lock();
		try {
			for (User user: users.values()) {
				if (user.getName().equals(userName)) 
					return user;
			}

			return null;
		} finally {
			usersLock.readLock().unlock();
		}
	}

	@Override
	public User getUser(Long userId) {
		usersLock.readLock().lock();
		try {
			return users.get(userId);
		} finally {
			usersLock.readLock().unlock();
		}
	}

	@Override
	public void cloudProfileRemoved(Long cloudProfileId) {
		cloudProfilesLock.writeLock().lock();
		try {
			cloudProfiles.remove(cloudProfileId);
		} finally {
			cloudProfilesLock.writeLock().unlock();
		}
	}

	@Override
	public void cloudProfileSaved(CloudProfile cloudProfile) {
		cloudProfilesLock.writeLock().lock();
		try {
			cloudProfiles.put(cloudProfile.getId(), clone(cloudProfile));
		} finally {
			cloudProfilesLock.writeLock().unlock();
		}
	}

	@Override
	public CloudProfile getCloudProfile(String cloudProfileName) {
		cloudProfilesLock.readLock().lock();
		try {
			for (CloudProfile cloudProfile: cloudProfiles.values()) {
				if (cloudProfile.getName().equals(cloudProfileName))
					return cloudProfile;
			}
			return null;
		} finally {
			cloudProfilesLock.readLock().unlock();
		}
	}

	@Override
	public CloudProfile getCloudProfile(Long cloudProfileId) {
		cloudProfilesLock.readLock().lock();
		try {
			return cloudProfiles.get(cloudProfileId);
		} finally {
			cloudProfilesLock.readLock().unlock();
		}
	}

	/**
	 * Returns a new list, so callers can modify it without affecting the cache; the profiles in it
	 * are the cached instances.
	 */
	@Override
	public List<CloudProfile> getCloudProfiles() {
		cloudProfilesLock.readLock().lock();
		try {
			return new ArrayList<CloudProfile>(cloudProfiles.values());
		} finally {
			cloudProfilesLock.readLock().unlock();
		}
	}

	/**
	 * Root users always pass; anyone else passes when at least one of their groups is admin or has
	 * the agent flag.
	 */
	@Override
	public boolean isAgentAllowed(User user) {
		if (user.isRoot())
			return true;
		
		for (Group each: getGroups(user.getId())) {
			if (each.isAdmin() || each.isAgentAllowed()) 
				return true;
		}
		return false;
	}

	@Override
	public List<Token> getTokens() {
		tokensLock.readLock().lock();
		try {
			return new ArrayList<Token>(tokens.values());
		} finally {
			tokensLock.readLock().unlock();
		}
	}

	@Override
	public int getTokenCount() {
		tokensLock.readLock().lock();
		try {
			return tokens.size();
		} finally {
			tokensLock.readLock().unlock();
		}
	}

	@Override
	public AlertRetentionSetting getAlertRetentionSetting() {
		return alertSetting;
	}

	@Override
	public void alertSettingSaved(AlertRetentionSetting alertSetting) {
		this.alertSetting = alertSetting;
	}

	/**
	 * Returns ids of configurations that list this one as their dependency, meaning the ones
	 * downstream of it.
	 */
	@Override
	public Set<Long> getTriggerDependents(Long configurationId) {
		triggerDependencesLock.readLock().lock();
		try {
			Set<Long> dependents = new HashSet<>();
			for (TriggerDependence dependence: triggerDependences.values()) {
				if (dependence.getDependency().getId().equals(configurationId))
					dependents.add(dependence.getDependent().getId());
			}
			return dependents;
		} finally {
			triggerDependencesLock.readLock().unlock();
		}
	}

	/**
	 * Exact name match against the group names derived from promotion conditions when each
	 * configuration was cached.
	 */
	@Override
	public Collection<Long> getConfigurationsReferencingGroup(String groupName) {
		configurationsLock.readLock().lock();
		try {
			Collection<Long> configurationIds = new HashSet<>();
			for (Configuration configuration: configurations.values()) {
				if (configuration.getReferencedGroups().contains(groupName))
					configurationIds.add(configuration.getId());
			}
			return configurationIds;
		} finally {
			configurationsLock.readLock().unlock();
		}
	}

	/**
	 * Maps each dependency configuration id of this dependent to the id of the dependence record
	 * linking them; if two records link the same pair, the later one in iteration order wins.
	 */
	@Override
	public Map<Long, Long> getTriggerDependencies(Long configurationId) {
		triggerDependencesLock.readLock().lock();
		try {
			Map<Long, Long> dependencies = new HashMap<>();
			for (TriggerDependence dependence: triggerDependences.values()) {
				if (dependence.getDependent().getId().equals(configurationId))
					dependencies.put(dependence.getDependency().getId(), dependence.getId());
			}
			return dependencies;
		} finally {
			triggerDependencesLock.readLock().unlock();
		}
	}

	/**
	 * Null for resources with no recorded access, whether at startup or through
	 * resourceUsageSaved.
	 */
	@Override
	public Date getLastAccessTimeOfResource(Long resourceId) {
		return lastAccessTimeOfResources.get(resourceId);
	}

}
