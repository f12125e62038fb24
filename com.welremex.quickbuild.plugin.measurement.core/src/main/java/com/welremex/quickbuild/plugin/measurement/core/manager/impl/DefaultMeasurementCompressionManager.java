/*
 * Rolls measurement data up through coarser tables and deletes what has expired. compressAndPurge
 * drives the whole run: raw tables are averaged or summed per source and metric into hourly rows
 * of the 1H table, the dead raw table is emptied, then 1H is compressed into 6H and 6H into 1D,
 * each followed by a purge that keeps anything not yet rolled up. Progress resumes from the newest
 * timestamp already in each target table, so repeated runs continue where the last one stopped.
 * Compression and truncation open their own sessions through SessionManager, while interval purges
 * use a session bound through SessionInterceptor.
 */
package com.welremex.quickbuild.plugin.measurement.core.manager.impl;

import com.google.common.base.Objects;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.entitymanager.MeasurementDataManager;
import com.welremex.quickbuild.measurement.MeasurementUtils;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.model.MeasurementData1D;
import com.welremex.quickbuild.model.MeasurementData1H;
import com.welremex.quickbuild.model.MeasurementData6H;
import com.welremex.quickbuild.model.MeasurementDataAggregate;
import com.welremex.quickbuild.persistence.SessionInterceptor;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.plugin.measurement.core.manager.MeasurementCompressionManager;
import com.welremex.quickbuild.plugin.measurement.core.meta.BuildRequestMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.meta.BuildsMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.meta.StepMetricGroup;
import com.welremex.quickbuild.plugin.report.engine.util.MathUtils;
import com.welremex.quickbuild.util.ClassUtils;
import com.welremex.quickbuild.util.TimeUtils;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
class DefaultMeasurementCompressionManager implements MeasurementCompressionManager {

	private static final Logger logger = LoggerFactory.getLogger(DefaultMeasurementCompressionManager.class);

	/**
	 * Milliseconds per hour and per day; every timestamp handled here is in epoch milliseconds.
	 */
	private static final long HOUR = 3600000L;
	private static final long DAY = 86400000L;

	/**
	 * Supplies the minimum and maximum timestamp per table; a result of 0 is treated as "no data"
	 * throughout this class.
	 */
	@Inject
	MeasurementDataManager dataManager;

	protected Session getSession() {
		Session session = SessionInterceptor.getSession();
		if (session == null) {
			throw new QuickbuildException("Session can only be fetched in a transactional execution environment.");
		}
		return session;
	}

	// ----------- COMPRESSION/PURGING ----------

	@Override
	public void compressAndPurge() {
		compressAndPurge(System.currentTimeMillis());
	}

	/**
	 * Retention cutoffs are 14 days for 1H, 30 days for 6H and 365 days for 1D, but the 1H and 6H
	 * cutoffs are pulled back to the start of the first interval compressData did not finish. For
	 * example, if 6H compression returns a time 20 days ago, 1H rows are purged only before that
	 * time. When compressData returns 0 because both tables are empty, the cutoff becomes 0 and
	 * the purge walk stops before deleting anything.
	 */
	@Override
	public void compressAndPurge(long currentMills) {
		logger.debug("Compressing measurement data ...");

		// Example: currentMills at 10:37 gives now = 10:00 and hourAgo = 09:00, so only hours that
		// ended by 10:00 are compressed.
		Stopwatch watch = Stopwatch.createStarted();
		// current time rounded down to the hour
		long now = TimeUtils.roundDownTime(currentMills, HOUR);

		long hourAgo = TimeUtils.roundDownTime(now - HOUR, HOUR);

		// ---- Compressing raw tables to 1H table -----
		// every raw table except the dead one is compressed, as older tables
		// might still hold data not yet compressed to 1H table
		Class<? extends MeasurementData> deadTable = MeasurementUtils.getDeadTable(hourAgo);
		int deadTableIndex = MeasurementUtils.getTableNameIndex(deadTable);
		Class<? extends MeasurementData>[] rawTables = MeasurementUtils.getAllRawTables(deadTableIndex + 1);
		for (Class<? extends MeasurementData> rawTable : rawTables) {
			// compress to last hour
			if (!rawTable.equals(deadTable))
				compressData(rawTable, MeasurementData1H.class, HOUR, now);
		}

		// ---- Ready for a next live table, and truncate current dead table ---
		truncateDeadTable(now, deadTable);

		// ------ Compressing 1H table to 6H table -----
		long last = compressData(MeasurementData1H.class, MeasurementData6H.class, 6 * HOUR, now);
		// purge expired data, keeping 1H data that has not been compressed
		// yet to avoid data loss.
		purgeMeasurements(MeasurementData1H.class, Math.min(now - 14 * DAY, last), HOUR);

		// ------ Compressing 6H table to 1DAY table -----
		last = compressData(MeasurementData6H.class, MeasurementData1D.class, DAY, now);
		// purge expired data, keeping 6H data that has not been compressed
		// yet to avoid data loss.
		purgeMeasurements(MeasurementData6H.class, Math.min(now - 30 * DAY, last), 6 * HOUR);

		// purge expired 1DAY data
		purgeMeasurements(MeasurementData1D.class, now - 365 * DAY, DAY);

		logger.info("Compressing and purging measurement data in " + watch.elapsed(TimeUnit.SECONDS) + " seconds");
	}

	private long compressData(Class<? extends MeasurementData> fromTable, Class<? extends MeasurementData> toTable,
			long interval, long now) {
		// Resumes one interval after the newest row in the target table; an empty target starts
		// from the oldest source row, and an empty source ends the call with 0.
		long start = dataManager.getMaxTimestamp(toTable);
		if (start == 0) {
			start = dataManager.getMinTimestamp(fromTable);
			if (start == 0)
				// no data to compress, just return
				return start;
		} else {
			// continue with the interval after the last compressed one
			start = start + interval;
		}

		// never start before the beginning of the raw time period; skip
		// compression if fromTable holds no data from that point on
		long rawTimeStart = TimeUtils.roundDownTime(MeasurementUtils.getRawTimePeriodStart(now), HOUR);

		// Aligns the start to an interval boundary, then clamps it to the start of the raw time
		// period. This clamp applies to every level, not only to raw tables.
		long begin = TimeUtils.roundDownTime(start, interval);
		if (begin < rawTimeStart)
			begin = rawTimeStart;
		// Returns begin without querying when the source has nothing at or after it, so the
		// caller's purge cutoff still stops at data not yet compressed. Example for 1H to 6H: the
		// newest 6H row is at 06:00, so start is 12:00; with now at 20:00 the loop compresses
		// 12:00–18:00 and returns 18:00.
		long fromTableMax = dataManager.getMaxTimestamp(fromTable);
		if (fromTableMax < begin) {
			if (logger.isDebugEnabled())
				logger.debug("fromTableMax: [" + new Date(fromTableMax) + "] less than begin ["
						+ new Date(begin) + "], ignoring");
			return begin;
		} else
			return compressData(fromTable, toTable, begin, now, interval);
	}

	private long compressData(Class<? extends MeasurementData> fromTable, Class<? extends MeasurementData> toTable,
			long begin, long now, long interval) {
		logger.info("Begin compression from [" + fromTable.getSimpleName() + "] to [" + toTable.getSimpleName() + "]");

		int totalRows = 0;

		// Covers whole intervals from begin that end at or before now. A failure in
		// one interval is logged and skipped, so later intervals still run. The returned value is
		// the start of the first interval that does not end by now.
		while (begin + interval <= now) {
			long end = begin + interval;
			try {
				// Exceptions from either pass of compressDataInterval are caught here, so one bad
				// interval does not stop the rest.
				totalRows = totalRows + compressDataInterval(fromTable, toTable, begin, end);
			} catch (Throwable t) {
				logger.error("Unable to compress data from [" + fromTable.getSimpleName() + "] to ["
						+ toTable.getSimpleName() + "] at " + new Date(begin), t);
			}
			begin = end;
		}

		logger.info("Finished compression from [" + fromTable.getSimpleName() + "] to [" + toTable.getSimpleName()
				+ "], [" + totalRows + "] compressed rows");

		return begin;
	}

	/**
	 * Runs the averaging pass for ordinary metrics first, then the summing pass for the filtered
	 * metrics; each metric name falls into exactly one pass, and the two row counts are added.
	 */
	public int compressDataInterval(Class<? extends MeasurementData> fromTable,
			Class<? extends MeasurementData> toTable, long begin, long end) {
		int j = compressDataInterval(fromTable, toTable, false, begin, end);
		int i = compressDataInterval(fromTable, toTable, true, begin, end);
		return i + j;
	}

	/**
	 * Names used in the summing pass to find the totals, failed and success-rate groups so the
	 * rate can be recomputed.
	 */
	private final static String BUILD_TOTALS = BuildsMetricGroup.TOTALS.getMetricName();
	private final static String BUILD_FAILED = BuildsMetricGroup.FAILED.getMetricName();
	private final static String SUCCESS_RATE = BuildsMetricGroup.SUCCESSFUL_RATE.getMetricName();

	// metrics which are summed up instead of averaged when compressed
	private static List<String> FILTERED_METRICS = ImmutableList.of(BuildsMetricGroup.TOTALS.getMetricName(),
			BuildsMetricGroup.FAILED.getMetricName(), StepMetricGroup.RUNNINGS_TOTAL.getMetricName(),
			StepMetricGroup.WAITINGS_TOTAL.getMetricName(), StepMetricGroup.RUNNINGS_ON_NODE.getMetricName(),
			BuildRequestMetricGroup.PROCESSINGS_TOTAL.getMetricName(),
			BuildRequestMetricGroup.PROCESSED_TOTAL.getMetricName(),
			BuildRequestMetricGroup.WAITINGS_TOTAL.getMetricName(),
			BuildRequestMetricGroup.PROCESSINGS_ON_NODE.getMetricName(),
			BuildsMetricGroup.SUCCESSFUL_RATE.getMetricName());

	/**
	 * One list serves both passes: IN selects the summed metrics, NOT IN selects the averaged
	 * rest.
	 */
	private List<String> getFilteredMetrics() {
		return FILTERED_METRICS;
	}

	/**
	 * Aggregates fromTable rows in the half-open range [begin, end) per source and metric, writes
	 * one toTable row per group stamped with begin, and returns the number of groups. The whole
	 * batch is committed in one transaction.
	 */
	@SuppressWarnings("unchecked")
	public int compressDataInterval(Class<? extends MeasurementData> fromTable,
			Class<? extends MeasurementData> toTable, boolean buildMetrics, long begin, long end) {
		logger.info("Begin compressing data from table [" + fromTable.getSimpleName() + "] to table ["
				+ toTable.getSimpleName() + "] between [" + new Date(begin) + "] and [" + new Date(end) + "]");

		Stopwatch watch = Stopwatch.createStarted();

		String minMax;
		if (buildMetrics)
			minMax = "SUM(ft.value), ";
		else
			minMax = "AVG(ft.value), ";
		// Raw rows carry a single value, so min and max come from it; aggregated rows already
		// store extremes, so taking MIN of minValue and MAX of maxValue keeps the true range
		// across levels.
		if (MeasurementUtils.isRawTable(fromTable)) {
			minMax += "MIN(ft.value), MAX(ft.value)";
		} else {
			minMax += "MIN(ft.minValue), MAX(ft.maxValue)";
		}

		String hql = "  SELECT ft.source, ft.metricName, "
				+ minMax
				+ "  \tFROM "
				+ fromTable.getSimpleName()
				+ " ft "
				+ " \tWHERE ft.timestamp >= :begin AND ft.timestamp < :end ";

		if (buildMetrics)
			hql += " AND (ft.metricName IN (:metrics)) ";
		else
			hql += " AND (ft.metricName NOT IN (:metrics)) ";
		hql += " \tGROUP BY ft.source, ft.metricName";

		// Uses its own session rather than getSession, and closes it in the finally block whether
		// or not the commit is reached.
		Session session = SessionManager.openSession();
		int rows = 0;
		try {
			Query q = session.createQuery(hql);
			q.setLong("begin", begin);
			q.setLong("end", end);
			q.setParameterList("metrics", getFilteredMetrics());

			List<Object[]> list = q.list();

			// Counts result groups, including a success-rate group that is saved only after the
			// loop.
			rows = list.size();

			Transaction tx = session.beginTransaction();
			int i = 0;
			MeasurementData totalsData = null;
			MeasurementData failedData = null;
			MeasurementData successfulRateData = null;
			for (Object[] bean : list) {
				// toTable must be a MeasurementDataAggregate subtype, or the cast below fails with
				// ClassCastException.
				MeasurementData data = ClassUtils.instantiateClass(toTable);
				// set values
				data.setTimestamp(begin);
				data.setSource((String) bean[0]);
				data.setMetricName((String) bean[1]);
				data.setValue((Double) bean[2]);
				MeasurementDataAggregate agg = (MeasurementDataAggregate) data;
				agg.setMinValue((Double) bean[3]);
				agg.setMaxValue((Double) bean[4]);

				// Keeps the totals, failed and rate rows so the rate can be recomputed after the
				// loop as (totals − failed) / totals. For example, 20 and 5 give 0.75. Without all
				// three, the summed rate is stored unchanged.
				if (buildMetrics) {
					if (data.getMetricName().equalsIgnoreCase(BUILD_TOTALS))
						totalsData = data;
					else if (data.getMetricName().equalsIgnoreCase(BUILD_FAILED))
						failedData = data;
					else if (data.getMetricName().equalsIgnoreCase(SUCCESS_RATE))
						successfulRateData = data;
				}

				// store successful rate after all other rows, so that it can
				// be computed from totals and failed build data.
				if (buildMetrics && data.getMetricName().equalsIgnoreCase(SUCCESS_RATE))
					continue;

				session.saveOrUpdate(data);
				// Flush regularly to avoid major resource (such as memory)
				// contention.
				if (i++ % 100 == 0) {
					// Because i is incremented after the test, flushing happens after the 1st
					// saved row and then after the 101st, 201st and so on; clear evicts saved
					// entities, and the held rows are only read or saved again afterwards.
					session.flush();
					session.clear();
				}
			}

			// store successful rate
			if (totalsData != null && failedData != null && successfulRateData != null)
				successfulRateData.setValue(MathUtils.divide(totalsData.getValue() - failedData.getValue(),
						totalsData.getValue()));
			// The rate row is saved last so it can carry the value recomputed from the totals and
			// failed rows.
			if (successfulRateData != null)
				session.saveOrUpdate(successfulRateData);

			// Writes the remaining pending rows before the commit; if anything throws earlier, no
			// commit happens and the exception reaches the caller's loop.
			session.flush();
			session.clear();

			tx.commit();
		} finally {
			SessionManager.closeSession();
		}
		logger.info("Finished compressing data from table [" + fromTable.getSimpleName() + "] to table ["
				+ toTable.getSimpleName() + "] between [" + new Date(begin) + "] and [" + new Date(end) + "], [" + rows
				+ "] compressed rows in [" + watch.elapsed(TimeUnit.MILLISECONDS) + "] millis");

		return rows;
	}

	/**
	 * Walks backward from purgeBefore one interval at a time and deletes each window until a
	 * window ends before the oldest row. Example with interval HOUR, purgeBefore 00:00 and oldest
	 * row 21:30: it deletes [23:00, 00:00], [22:00, 23:00] and [21:00, 22:00], then stops because
	 * 21:00 < 21:30. Windows include both ends, so rows stamped exactly at purgeBefore are removed
	 * too.
	 */
	private void purgeMeasurements(Class<? extends MeasurementData> table, long purgeBefore, long interval) {
		logger.info("Begin purging data from table [" + table.getSimpleName() + "] before [" + new Date(purgeBefore)
				+ "]");
		int totalRows = 0;
		int rows = 1;

		long min = dataManager.getMinTimestamp(table);
		long start = purgeBefore - interval;
		// If the oldest row is at or after purgeBefore, the loop condition fails at once and
		// nothing is deleted.
		if (min == 0) {
			logger.info("No data to purge from table [" + table.getSimpleName() + "]");
		} else {
			while (start + interval >= min) {
				try {
					rows = purgeMeasurementInterval(table, start, start + interval);
					totalRows = totalRows + rows;
				} catch (Throwable t) {
					logger.error("Unable to purge data from table [" + table + "] between [" + new Date(start)
							+ "] and [" + new Date(start + interval) + "]", t);
				}
				start = start - interval;
			}
		}
		logger.info("Finished purging data from table [" + table.getSimpleName() + "] before [" + new Date(purgeBefore)
				+ "], [" + totalRows + "] rows removed");
	}

	/**
	 * The first argument is the lower bound and the second the upper bound, both inclusive.
	 * Requires a bound session through getSession and returns the deleted row count.
	 */
	@SessionAware(transactional = true)
	public int purgeMeasurementInterval(Class<? extends MeasurementData> table, long purgeBefore, long purgeAfter) {
		logger.info("Begin purging data from table [" + table.getSimpleName() + "] between [" + new Date(purgeBefore)
				+ "] and [" + new Date(purgeAfter) + "]");
		Stopwatch watch = Stopwatch.createStarted();

		int rows = -1;

		String sql = "DELETE FROM " + table.getSimpleName() + " WHERE timestamp >= :before AND timestamp <= :after";
		Query query = getSession().createQuery(sql);
		query.setParameter("before", purgeBefore);
		query.setParameter("after", purgeAfter);
		rows = query.executeUpdate();

		logger.info("Finished purging data from table [" + table.getSimpleName() + "] between ["
				+ new Date(purgeBefore) + "] and [" + new Date(purgeAfter) + "], [" + rows + "] rows removed in ["
				+ watch.elapsed(TimeUnit.MILLISECONDS) + "] millis");
		return rows;
	}

	/**
	 * This method does the following: <li>check if current instance refers to
	 * a dead table; <li>if yes, drop all data in the table, and allow it to be
	 * a live table again; <br/>
	 * <br/>
	 */
	private void truncateDeadTable(long now, Class<? extends MeasurementData> table) {
		// Empties the table only when it is also the dead table for now, not just for the hour
		// before.
		if (Objects.equal(table, MeasurementUtils.getDeadTable(now))) {
			logger.info("Begin truncating dead table [" + table.getSimpleName() + "]");
			Stopwatch watch = Stopwatch.createStarted();
			int rows = 0;
			try {
				// The native table name is built from a fixed prefix and the table index; if
				// TRUNCATE throws, an HQL DELETE of every row is used instead.
				rows = executeSql("TRUNCATE TABLE QB_MEASUREMENT_DATAR0" + MeasurementUtils.getTableIndex(table));
			} catch (Exception e) {
				// if truncate not working, try delete
				rows = executeHql("DELETE FROM " + table.getSimpleName());
			}
			logger.info("Finished truncating dead table [" + table.getSimpleName() + "], [" + rows
					+ "] rows removed in [" + watch.elapsed(TimeUnit.MILLISECONDS) + "] millis");
		}
	}

	// -------- HELPER METHODS ---------
	private int executeSql(String sql) {
		// Runs one native SQL update in its own session and transaction, commits on success and
		// always closes the session.
		Session session = SessionManager.openSession();
		try {
			Transaction tx = session.beginTransaction();
			Query query = session.createSQLQuery(sql);
			int rows = query.executeUpdate();
			tx.commit();
			return rows;
		} finally {
			SessionManager.closeSession();
		}
	}

	private int executeHql(String hql) {
		// Same as executeSql, but runs the statement as HQL against entity names.
		Session session = SessionManager.openSession();
		try {
			Transaction tx = session.beginTransaction();
			Query query = session.createQuery(hql);
			int rows = query.executeUpdate();
			tx.commit();
			return rows;
		} finally {
			SessionManager.closeSession();
		}
	}

}
