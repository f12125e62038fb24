package com.welremex.quickbuild.entitymanager.impl;

import com.google.common.collect.BoundType;
import com.google.common.collect.Range;
import com.google.inject.Singleton;
import com.welremex.quickbuild.SearchCriteria;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.entitymanager.MeasurementDataManager;
import com.welremex.quickbuild.measurement.MeasurementUtils;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.model.MeasurementDataR00;
import com.welremex.quickbuild.model.MeasurementDataR01;
import com.welremex.quickbuild.model.MeasurementDataR02;
import com.welremex.quickbuild.model.MeasurementDataR03;
import com.welremex.quickbuild.model.MeasurementDataR04;
import com.welremex.quickbuild.persistence.SessionInterceptor;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.ExceptionUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Measurements are kept per table: raw data rotates over the tables R00 to R04 (queried together
 * as MeasurementData), and aggregates go to the 1H, 6H and 1D tables. In the find methods,
 * "measurement" is the source (node address) and "entity" the metric name.
 */
@Singleton
public class DefaultMeasurementDataManager implements MeasurementDataManager {

	@SuppressWarnings("unchecked")
	private static final List<Class<? extends MeasurementData>> RAW_TABLES = Arrays.asList(
			MeasurementDataR00.class, MeasurementDataR01.class, MeasurementDataR02.class, 
			MeasurementDataR03.class, MeasurementDataR04.class);
	
	private static final Comparator<MeasurementData> TIME_ORDER = new Comparator<MeasurementData>() {

		@Override
		public int compare(MeasurementData data1, MeasurementData data2) {
			return Long.compare(data1.getTimestamp(), data2.getTimestamp());
		}
		
	};
	
	/**
	 * Compares by the properties of the orders in turn, a null counting as the lowest value, as
	 * the per-table queries order them.
	 */
	private static Comparator<MeasurementData> orderOf(final Order[] orders) {
		final Method[] getters = new Method[orders.length];
		for (int i=0; i<orders.length; i++)
			getters[i] = BeanUtils.getGetter(MeasurementData.class, orders[i].getPropertyName());
		return new Comparator<MeasurementData>() {

			@SuppressWarnings({ "rawtypes", "unchecked" })
			@Override
			public int compare(MeasurementData data1, MeasurementData data2) {
				for (int i=0; i<orders.length; i++) {
					Comparable value1, value2;
					try {
						value1 = (Comparable) getters[i].invoke(data1);
						value2 = (Comparable) getters[i].invoke(data2);
					} catch (Exception e) {
						throw ExceptionUtils.wrapAsUnchecked(e);
					}
					int result = value1 == null? (value2 == null? 0: -1): (value2 == null? 1: value1.compareTo(value2));
					if (result != 0)
						return orders[i].isAscending()? result: -result;
				}
				return 0;
			}
			
		};
	}
	
	private Session getSession() {
		return SessionInterceptor.getSession();
	}
	
	/**
	 * The interface MeasurementData stands for all raw tables.
	 */
	private List<Class<? extends MeasurementData>> getTables(Class<? extends MeasurementData> tableClass) {
		if (tableClass.isInterface())
			return RAW_TABLES;
		else
			return Collections.<Class<? extends MeasurementData>>singletonList(tableClass);
	}
	
	@Override
	@SessionAware(transactional=true)
	public MeasurementData save(MeasurementData dataItem) {
		getSession().saveOrUpdate(dataItem);
		return dataItem;
	}

	/**
	 * Saved in one transaction, flushing every 100 items to keep the session small.
	 */
	@Override
	@SessionAware(transactional=true)
	public void save(Collection<MeasurementData> dataItems) {
		Session session = getSession();
		int count = 0;
		for (MeasurementData dataItem: dataItems) {
			session.saveOrUpdate(dataItem);
			if (++count % 100 == 0) {
				session.flush();
				session.clear();
			}
		}
	}

	/**
	 * Nodes report raw measurements once per raw interval.
	 */
	@Override
	public long getPollingInterval() {
		return TableType.RAW.getInterval();
	}

	@Override
	@SessionAware(transactional=true)
	public void clearAll() {
		for (TableType tableType: TableType.values()) {
			for (Class<? extends MeasurementData> table: getTables(tableType.getTableClass()))
				getSession().createQuery("delete from " + table.getSimpleName()).executeUpdate();
		}
	}

	/**
	 * 0 if the table is empty.
	 */
	@Override
	@SessionAware
	public long getMaxTimestamp(Class<? extends MeasurementData> tableClass) {
		long max = 0;
		for (Class<? extends MeasurementData> table: getTables(tableClass)) {
			Long timestamp = (Long) getSession().createQuery("select max(timestamp) from " + table.getSimpleName()).uniqueResult();
			if (timestamp != null && timestamp > max)
				max = timestamp;
		}
		return max;
	}

	/**
	 * 0 if the table is empty.
	 */
	@Override
	@SessionAware
	public long getMinTimestamp(Class<? extends MeasurementData> tableClass) {
		long min = 0;
		for (Class<? extends MeasurementData> table: getTables(tableClass)) {
			Long timestamp = (Long) getSession().createQuery("select min(timestamp) from " + table.getSimpleName()).uniqueResult();
			if (timestamp != null && (min == 0 || timestamp < min))
				min = timestamp;
		}
		return min;
	}

	/**
	 * Latest raw timestamp of specified source, or of all sources when it is null; 0 if there is
	 * none.
	 */
	@Override
	@SessionAware
	public long getLastTimestamp(String measurement) {
		long last = 0;
		for (Class<? extends MeasurementData> table: RAW_TABLES) {
			Query query;
			if (measurement != null) {
				query = getSession().createQuery("select max(timestamp) from " + table.getSimpleName() + " where source=:source");
				query.setParameter("source", measurement);
			} else {
				query = getSession().createQuery("select max(timestamp) from " + table.getSimpleName());
			}
			Long timestamp = (Long) query.uniqueResult();
			if (timestamp != null && timestamp > last)
				last = timestamp;
		}
		return last;
	}

	/**
	 * Without orders in the criteria, results are ordered by timestamp. Over the raw tables each
	 * table is queried and the results are merged in that order before paging.
	 */
	@SuppressWarnings("unchecked")
	@Override
	@SessionAware
	public List<MeasurementData> find(Class<? extends MeasurementData> tableClass, SearchCriteria searchCriteria, 
			int firstResult, int maxResults) {
		List<Class<? extends MeasurementData>> tables = getTables(tableClass);
		List<MeasurementData> result = new ArrayList<>();
		for (Class<? extends MeasurementData> table: tables) {
			Criteria criteria = getSession().createCriteria(table);
			for (int i=0; i<searchCriteria.getCriterions().length; i++) 
				criteria.add(searchCriteria.getCriterions()[i]);
			if (searchCriteria.getOrders().length != 0) {
				for (int i=0; i<searchCriteria.getOrders().length; i++)
					criteria.addOrder(searchCriteria.getOrders()[i]);
			} else {
				criteria.addOrder(Order.asc("timestamp"));
			}
			if (tables.size() == 1) {
				criteria.setFirstResult(firstResult);
				if (maxResults != 0)
					criteria.setMaxResults(maxResults);
			}
			result.addAll(criteria.list());
		}
		if (tables.size() != 1) {
			Collections.sort(result, searchCriteria.getOrders().length != 0? orderOf(searchCriteria.getOrders()): TIME_ORDER);
			int toIndex = result.size();
			if (maxResults != 0)
				toIndex = Math.min(toIndex, firstResult + maxResults);
			if (firstResult >= toIndex)
				result = new ArrayList<>();
			else
				result = new ArrayList<>(result.subList(firstResult, toIndex));
		}
		return result;
	}

	@Override
	@SessionAware
	public List<MeasurementData> find(Class<? extends MeasurementData> tableClass, SearchCriteria criteria) {
		return find(tableClass, criteria, 0, 0);
	}

	/**
	 * All metrics of the source in the time range, from the table suiting the range's length.
	 */
	@Override
	@SessionAware
	public List<MeasurementData> find(Range<Long> timeRange, String measurement) {
		return find(timeRange, measurement, null, MatchMode.EXACT);
	}

	@Override
	@SessionAware
	public List<MeasurementData> find(TableType tableType, Range<Long> timeRange, String measurement, String entity) {
		return find(tableType, timeRange, measurement, entity, MatchMode.EXACT);
	}

	/**
	 * A null source or metric name matches all. The metric name is compared with the match mode,
	 * for example MatchMode.START to get all scopes of a metric.
	 */
	@Override
	@SessionAware
	public List<MeasurementData> find(TableType tableType, Range<Long> timeRange, String measurement, String entity, 
			MatchMode matchMode) {
		SearchCriteria.Builder builder = SearchCriteria.builder();
		if (measurement != null)
			builder.add(Restrictions.eq("source", measurement));
		if (entity != null) {
			if (matchMode == null || matchMode == MatchMode.EXACT)
				builder.add(Restrictions.eq("metricName", entity));
			else
				builder.add(Restrictions.like("metricName", entity, matchMode));
		}
		return find(tableType, timeRange, builder.build());
	}

	@Override
	@SessionAware
	public List<MeasurementData> find(Range<Long> timeRange, String measurement, String entity, MatchMode matchMode) {
		TableType tableType = MeasurementUtils.getTableType(timeRange.lowerEndpoint(), timeRange.upperEndpoint());
		return find(tableType, timeRange, measurement, entity, matchMode);
	}

	/**
	 * The entity id is the scope of scoped metrics, which ends their metric name, for example
	 * "builds.duration.123" for id 123.
	 */
	@Override
	@SessionAware
	public List<MeasurementData> find(TableType tableType, Range<Long> timeRange, Long entityId, SearchCriteria criteria) {
		SearchCriteria.Builder builder = SearchCriteria.builder().add(criteria);
		if (entityId != null)
			builder.add(Restrictions.like("metricName", "." + entityId, MatchMode.END));
		return find(tableType, timeRange, builder.build());
	}

	@Override
	@SessionAware
	public List<MeasurementData> find(TableType tableType, Range<Long> timeRange, SearchCriteria criteria) {
		SearchCriteria.Builder builder = SearchCriteria.builder().add(criteria);
		if (timeRange.hasLowerBound()) {
			if (timeRange.lowerBoundType() == BoundType.CLOSED)
				builder.add(Restrictions.ge("timestamp", timeRange.lowerEndpoint()));
			else
				builder.add(Restrictions.gt("timestamp", timeRange.lowerEndpoint()));
		}
		if (timeRange.hasUpperBound()) {
			if (timeRange.upperBoundType() == BoundType.CLOSED)
				builder.add(Restrictions.le("timestamp", timeRange.upperEndpoint()));
			else
				builder.add(Restrictions.lt("timestamp", timeRange.upperEndpoint()));
		}
		return find(tableType.getTableClass(), builder.build());
	}

}
