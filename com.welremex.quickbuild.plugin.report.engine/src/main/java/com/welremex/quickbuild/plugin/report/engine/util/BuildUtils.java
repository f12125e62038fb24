package com.welremex.quickbuild.plugin.report.engine.util;

import com.google.common.base.Strings;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.SearchCriteria;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.util.csv.CSVParser;
import com.welremex.quickbuild.util.DateRange;
import com.welremex.quickbuild.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.joda.time.MutableDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities about build.
 * 
 */
public class BuildUtils {
	
	static final Logger logger = LoggerFactory.getLogger(BuildUtils.class);
	
	/**
	 * Get the nearest previous build of the current configuration whose status is 
	 * the given {@link Build.Status}. Returns null if there is no such build.
	 * <p>
	 * <strong>Note:</strong> this method assumes the build id is ascendant 
	 * with the build executing time.  
	 * <p>
	 * 
	 * @param status
	 * 		the status of the build to look for.
	 */
	public static Build getPrevious(Build.Status status) {
		// Opens its own session and always closes it in the finally block; only the id is read
		// here and the full Build is then loaded by id.
		try {
			Session session = SessionManager.openSession();
			Query query = session.createQuery("select id, status from Build where configuration.id=:configurationId and id<:buildId and status=:status order by id desc");
			query.setParameter("configurationId", Context.getConfiguration().getId());
			query.setParameter("buildId", Context.getBuild().getId());
			query.setParameter("status", status);
			// Descending id order with one row gives the largest id below the current build;
			// without the limit uniqueResult would fail when several builds match.
			query.setMaxResults(1);
			Object[] values = (Object[]) query.uniqueResult();
			if(values==null) return null;
			else 
				return Quickbuild.getInstance(BuildManager.class).get((Long)values[0]);			
		} finally {
			SessionManager.closeSession();
		}
	}	
	
	/**
	 * Returns the configuration's next build after buildId, or null when there is none.
	 * Throws QuickbuildException when no session is available.
	 */
	public static BuildFragment getNextBuild(Long buildId, Configuration configuration) {
		try {
			Session session = SessionManager.openSession();
			if (session == null) {
				throw new QuickbuildException("Session can only be fetched in a transactional execution environment.");
			}
			String attributes = BuildFragment.getHQLStringForBuildFragment();
			String qStr = "select " + attributes + " from Build b where (b.configuration = :configuration) and b.id > :buildId order by b.id";
			
			Query query = session.createQuery(qStr);

            query.setParameter("configuration", configuration);
            query.setParameter("buildId", buildId);
			query.setMaxResults(1);

			Object[] values = (Object[]) query.uniqueResult();
			if (values == null) {
				return null;
			}

			return new BuildFragment(values);
		} finally {
			SessionManager.closeSession();
		}
	}
	
	/**
	 * Get the latest N builds for the given configuration. 
	 * 
	 * @param configuration
	 * 		the given configuration.
	 * @param maxSize
	 * 		how much latest builds will be returned; 50 if not positive.
	 */
	public static List<BuildFragment> getLatestBuilds(Configuration configuration, int maxSize) {
		if(configuration==null) return Collections.emptyList();
		try {
			Session session = SessionManager.openSession();
			String attributes = BuildFragment.getHQLStringForBuildFragment();
			// The configuration id is appended after the fragment attributes, so BuildFragment
			// gets one more column here than in getBuildFragment.
			attributes += ", b.configuration.id";
			String qStr = "select " + attributes + " from Build b where b.configuration = :configuration order by b.id desc"; 
			Query q = session.createQuery(qStr);
			
			q.setParameter("configuration", configuration);
			// A maxSize of zero or less falls back to 50. Descending id order makes the list
			// newest first.
			if(maxSize>0) q.setMaxResults(maxSize);
			else q.setMaxResults(50);
			List<Object[]> values = q.list();  
			List<BuildFragment> builds = new ArrayList<BuildFragment>();
			for(Object[] value : values) {
				BuildFragment build = new BuildFragment(value);
				builds.add(build);
			}
			
			return builds;
		} finally {
			SessionManager.closeSession();
		}
	}
	
	/**
	 * Get builds of the specified configuration within the specified build id range.
	 * 
	 * @param c
	 * 		The specified configuration.
	 * @param from
	 * 		The start build id (inclusive).
	 * @param to
	 * 		The end build id (inclusive).
	 * @param size
	 * 		The maximum size list of builds to return.
	 * @return
	 * 		The list of {@link BuildFragment}s. Empty list will be returned if no found.
	 */
	public static Builds getBuilds(Configuration c, Long from, Long to, int size) {
		try {
			Session session = SessionManager.openSession();
			if (session == null) {
				throw new QuickbuildException("Session can only be fetched in a transactional execution environment.");
			}
			
			String attributes = BuildFragment.getHQLStringForBuildFragment();
			attributes += ", b.configuration.id";
			// Both id bounds are inclusive and ids ascend. A size of zero or less means no limit.
			String qStr = "select " + attributes +
					" from Build b where b.configuration = :configuration and b.id >= :from and b.id <= :to order by b.id";
			
			Query query = session.createQuery(qStr);
			query.setParameter("configuration", c);
			query.setParameter("from", from);
			query.setParameter("to", to);
			if(size>0) query.setMaxResults(size);
			List<Object[]> result = query.list();
			Builds builds = new Builds();
			for(Object[] each: result) {
				BuildFragment build = new BuildFragment(each);
				builds.add(build);
			}
			return builds;
		} finally {
			SessionManager.closeSession();
		}
	}
	
	/**
	 * 
	 * @param buildIds
	 * @param max
	 * @param statuses
	 * 		The statuses of the given builds, in the same order as the build ids.
	 * @param acceptStatus
	 * 		Comma separated list of accepted statuses.
	 * @return
	 * 		Latest builds which its status is in the accepted status list.
	 */
	public static List<BuildFragment> getLatestBuilds(List<Long> buildIds, int max, List<String> statuses, String acceptStatus) {
		try {
			// An empty accept list returns before a session is opened; closeSession still runs in
			// the finally block.
			if(StringUtils.isEmpty(acceptStatus)) return Collections.emptyList();
			Session session = SessionManager.openSession();
			List<BuildFragment> builds = new ArrayList<>();
			// Pairs only as many entries as the shorter list holds.
			int size = Math.min(buildIds.size(), statuses.size());
			// Both lists are reversed in place, so the caller's lists stay reversed afterwards.
			// The walk then starts from the end, where the latest builds are expected.
			Collections.reverse(buildIds);
			Collections.reverse(statuses);
			// Accepted statuses are CSV-parsed and compared ignoring case. Entries with a null
			// status are skipped.
			String[] acceptables = new CSVParser().parse(acceptStatus);
			for(int i=0; i<size; i++) {
				String status= statuses.get(i);
				if(status == null) continue;
				for(String acceptable: acceptables) {
					if(status.equalsIgnoreCase(acceptable)) {
						Long buildId = buildIds.get(i);
						// A matching id whose build no longer exists is skipped. The break stops
						// testing further accepted statuses once the build is added.
						BuildFragment build = getBuildFragment(buildId, session);
						if(build!=null) {
							builds.add(build);
							break;
						}
					}
				}
				// Checked after every entry, so a max of zero or less returns after the first
				// entry with at most one build.
				if(builds.size()>=max) return builds;
			}
			return builds;
		} finally {
			SessionManager.closeSession();
		}
	}
	
	/**
	 * 
	 * @param until
	 * @param count
	 * @return
	 * 		At most count builds of the same configuration whose id is not greater than 
	 * 		the given build, newest first.
	 */
	public static List<Build> getPreviousBuildsUntil(Build until, int count) {
		// le includes the given build itself, newest first, and count bounds the result.
		SearchCriteria crit = SearchCriteria.builder()
				.add(Restrictions.eq("configuration", until.getConfiguration()))
				.add(Restrictions.le("id", until.getId()))
				.add(Order.desc("id")).build();
		return BuildManager.instance.search(crit, 0, count);
	}
	
	/**
	 * Get builds, whose begin date is in the specified range, for the given configuration.
	 * 
	 * <p>Note this method will close the Hibernate session.</p>
	 *  
	 * @param configuration
	 * @param fromDate
	 * @param toDate
	 * @return
	 */
	public static List<BuildFragment> getBuilds(Configuration configuration, Date fromDate, Date toDate) {
		// Both date bounds are inclusive on beginDate, results are newest first, and there is no
		// size limit.
		if(configuration==null) return Collections.emptyList();
		try {
			Session session = SessionManager.openSession();			
			String attributes = BuildFragment.getHQLStringForBuildFragment();
			attributes += ", b.configuration.id";
			String qStr = "select " + attributes + 
					" from Build b where b.configuration = :configuration " + 
					"and b.beginDate >= :beginDate and b.beginDate <= :endDate order by b.id desc";
			Query q = session.createQuery(qStr);
			
			q.setParameter("configuration", configuration);
			q.setParameter("beginDate", fromDate);
			q.setParameter("endDate", toDate);

			List<Object[]> values = q.list();  
			List<BuildFragment> builds = new ArrayList<BuildFragment>();
			for(Object[] value : values) {
				BuildFragment build = new BuildFragment(value);
				builds.add(build);
			}	        
			return builds;
		} finally {
			SessionManager.closeSession();
		}
	}

	/**
	 * Get builds for the given build ids.
	 * 
	 * @param buildIds
	 *   	the given build ids.
	 * @param maxSize
	 * 		How much builds will be returned.
	 */
	public static Builds getBuilds(List<Long> buildIds, int maxSize) {
		try {
			Session session = SessionManager.openSession();    
			
			Builds builds = new Builds();
			// Ids are handled in the given order. Missing ids are skipped and do not count toward
			// maxSize; a maxSize of zero or less returns every id found.
			for(Long buildId: buildIds) {
				BuildFragment buildFragment = getBuildFragment(buildId, session);
				if(buildFragment == null) continue;
				builds.add(buildFragment);
				if(maxSize>0 && builds.size()>=maxSize) break;
			}
			return builds;
		} finally {
			SessionManager.closeSession();
		}
	}
	
	public static String getBuildVersion(Long buildId) {
		BuildFragment build = getBuildFragment(buildId);
		if(build ==null) return null;
		else return build.getVersion();
	}
	
	public static String hyperlinkBuild(Long buildId) {
		BuildFragment build = getBuildFragment(buildId);
		// An unknown id renders a red marker instead of returning null.
		if(build ==null) return "<span class='red'>Non-exist build: #" + buildId + "</span>";
		return ReportUtils.hyperlinkBuild(build);
	}	

	public static String getBuildUrl(Long buildId) {				
		return "/build/"+buildId;
	}
	
	public static String getBuildUrl(BuildFragment build){
		if(build == null)return "/";
		return "/build/"+build.getId();
	}
	
	public static String hyperlinkBuild(BuildFragment build) {
		return hyperlinkBuild(build, 0, 1);
	}

	public static String hyperlinkBuild(BuildFragment build, int cropLength, int cropPosition) {
		if(build ==null) return "<span class='red'>N/A</span>";
		StringBuffer sb = new StringBuffer();
		// The lowercased status name becomes a CSS class, so the build's status must not be null.
		sb.append("<a href=\"").append(getBuildUrl(build)).append("\" class=\"build-status ").append(build.getStatus().name().toLowerCase()).append("\">");
		String version = build.getVersion();
		// An empty version shows as N/A. Cropping happens only when cropLength is positive, and
		// the two-argument overload passes 0.
		if(Strings.isNullOrEmpty(version)) version = "<span class='red'>N/A</span>";
		else if(cropLength>0) version = ReportUtils.cropText(version, cropLength, cropPosition);
		sb.append(version);
		sb.append("</a>");
		return sb.toString();
	}
	
	/**
	 * 
	 * @param buildId
	 * @param session
	 * @return
	 * 
	 * @throw QuickbuildException if current session is null
	 */
	public static BuildFragment getBuildFragment(Long buildId, Session session) {
		// Uses the caller's session and leaves it open; the one-argument overload opens and closes
		// its own.
		if(session==null)
			throw new QuickbuildException("Session can only be fetched in a transactional execution environment.");		

		String attributes = BuildFragment.getHQLStringForBuildFragment();
		String qStr = "select " + attributes + " from Build b where b.id = :buildId";
		Query query = session.createQuery(qStr);
		query.setParameter("buildId", buildId);
		Object[] values = (Object[]) query.uniqueResult();

		if (values == null) {
			return null;
		}

		return new BuildFragment(values);
	}
	
	/**
	 * Get BuildFragment by given build id.
	 * 
	 * @param buildId
	 * @return
	 * 		the {@link BuildFragment} with given id. A null will be returned if specified 
	 * build is not found.
	 * @throw QuickbuildException if current session is null
	 */
	public static BuildFragment getBuildFragment(Long buildId) {
		try {
			Session session = SessionManager.openSession();
			return getBuildFragment(buildId, session);
		} finally {
			SessionManager.closeSession();
		}
	}
	
	/**
	 * Find out builds for the specified configuration within the specified date range.
	 * 
	 * @param configurationId
	 *    The id of the specified configuration.
	 * @param dateRange
	 *    The specified date range.
	 * @param excludingFailed
     *      true if failed builds are excluded, otherwise included.
	 * @return
	 *     The list of found builds. Empty will be returned if no found.
	 */
	public static Builds findBuilds(Long configurationId, DateRange dateRange, boolean excludingFailed) {
		try {
			long start = System.currentTimeMillis();
			Session session = SessionManager.openSession();
			if (session == null) {
				throw new QuickbuildException("Session can only be fetched in a transactional execution environment.");
			}
			String attributes = BuildFragment.getHQLStringForBuildFragment();
			String qStr = "select " + attributes + " from Build b where (b.configuration.id = :configId) ";
			if(dateRange!=null) {
				// The end bound is exclusive so that it can be the next midnight.
				qStr += " and (b.beginDate >= :beginDate) and (b.beginDate < :endDate)";
			}
			// Only successful and recommended builds are kept, plus failed ones when not excluded.
			// Cancelled or other statuses are never returned.
			if(excludingFailed) {
				qStr += " and ((b.status = :success) or (b.status = :recommended))";
			} else {
				qStr += "  and ((b.status = :success) or (b.status = :failed) or (b.status = :recommended))";
			}
			qStr += " order by b.id";

			if(logger.isDebugEnabled()) {
				logger.debug("HQL for findBuilds: " + qStr);
			}
			
			Query query = session.createQuery(qStr);
			query.setParameter("configId", configurationId);
			if(dateRange!=null) {
				// Begin is moved to midnight of its day and end to midnight of the following day.
				// For example, day D 14:20 to day D+2 09:00 selects beginDate >= D 00:00 and < D+3
				// 00:00, covering the whole end day.
				MutableDateTime dt = new MutableDateTime(dateRange.getBeginDate());
				dt.setHourOfDay(0);
				dt.setMinuteOfHour(0);
				dt.setSecondOfMinute(0);
				query.setParameter("beginDate", dt.toDate());
				
				dt = new MutableDateTime(dateRange.getEndDate());
				dt.addDays(1);
				dt.setHourOfDay(0);
				dt.setMinuteOfHour(0);
				dt.setSecondOfMinute(0);
				query.setParameter("endDate", dt.toDate());				
			}
			// failed is bound only when the query text contains it, because Hibernate rejects a
			// named parameter missing from the query.
			if(!excludingFailed) {
				query.setParameter("failed", Build.Status.FAILED);
			}
			query.setParameter("success", Build.Status.SUCCESSFUL);
			query.setParameter("recommended", Build.Status.RECOMMENDED);

			Builds builds = new Builds();
			List<Object[]> list = query.list();
			for (Object[] values : list) {
				if (values == null) {
					continue;
				}
				BuildFragment build = new BuildFragment(values);
				builds.add(build);
			}
			if(logger.isDebugEnabled()) {
				logger.debug("builds size: " + builds.size());
				logger.debug("Duration for findBuilds "+DataTypes.DURATION.asString(Long.valueOf(System.currentTimeMillis()-start)));
			}
			return builds;
		} finally {
			SessionManager.closeSession();
		}
	}	
	
	/**
	 * Check out whether specified build exists in Quickbuild or not.
	 * 
	 * @param id
	 *    the id of build
	 */
	public static boolean hasBuild(Long id){
		// The session is opened before the try block, so a null session throws without calling
		// closeSession.
		Session session = SessionManager.openSession();
		if (session == null) {
			throw new QuickbuildException("Session can only be fetched in a transactional execution environment.");
		}
		try {
			Query q = session.createQuery("SELECT b.id from Build b where b.id=:id");
			q.setParameter("id", id);
			Long r = (Long) q.uniqueResult();
			return r!=null;
		}finally{
			SessionManager.closeSession();
		}
	}
	
	/**
	 * Find build ids
	 * 
	 * @param configId
	 * @param from
	 *    the older id
	 * @param to
	 * 	  the newer id
	 * @param maxResults
	 * 	  the max size of result
	 * @return
	 *     The build ids. Empty will be returned if no found.
	 */
	public static List<Long> findBuildIds(Long configId, Long from, Long to, int maxResults){
		Session session = SessionManager.openSession();
		if (session == null) {
			throw new QuickbuildException("Session can only be fetched in a transactional execution environment.");
		}
		try {
			// Both id bounds are inclusive. maxResults is passed to the query unchanged.
			Query q = session.createQuery("SELECT b.id from Build b where b.configuration.id = :configId and b.id >=:from and b.id <=:to");
			q.setParameter("configId", configId);
			q.setParameter("from", from);
			q.setParameter("to", to);
			q.setMaxResults(maxResults);
			return q.list();
		} finally {
			SessionManager.closeSession();
		}
	}
}
