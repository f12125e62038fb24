/*
 * Stores and queries time-stamped measurement data held in four tables, each a MeasurementData
 * subclass chosen through TableType. It does not extend EntityManager, so every operation is
 * declared here. Saving takes one item or a collection. Queries name the table either by class,
 * with SearchCriteria and optional paging, or by TableType. The TableType form takes a Guava
 * Range<Long> time range together with measurement, entity, entity id or criteria filters.
 * Overloads without a TableType leave the table choice to the implementation.
 */
package com.welremex.quickbuild.entitymanager;

import com.google.common.collect.Range;
import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.SearchCriteria;
import com.welremex.quickbuild.entitymanager.impl.DefaultMeasurementDataManager;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.model.MeasurementData1D;
import com.welremex.quickbuild.model.MeasurementData1H;
import com.welremex.quickbuild.model.MeasurementData6H;

import java.util.Collection;
import java.util.List;

import org.hibernate.criterion.MatchMode;

@ImplementedBy(DefaultMeasurementDataManager.class)
public interface MeasurementDataManager {

	MeasurementDataManager instance = Quickbuild.getInstance(MeasurementDataManager.class);
	
	/**
	 * Pairs each table class with its interval: RAW is 1000*60*5 = 300000 (five minutes in
	 * milliseconds), ONE_HOUR 3600000, SIX_HOURS 21600000 and ONE_DAY 86400000. Each product fits
	 * in an int, and the trailing L makes the final multiplication a long one.
	 */
	enum TableType{
		RAW(MeasurementData.class, 1000*60*5L), 
		ONE_HOUR(MeasurementData1H.class, 1000*60*60L), 
		SIX_HOURS(MeasurementData6H.class, 1000*60*60*6L),
		ONE_DAY(MeasurementData1D.class, 1000*60*60*24L);
		
		/**
		 * Package-private and final, so outside the package the class and interval are read only
		 * through the getters.
		 */
		final Class<? extends MeasurementData> tableClass;
		final long interval;
		TableType(Class<? extends MeasurementData> tableClass, long interval){
			this.tableClass = tableClass;
			this.interval = interval;
		}
		
		public Class<? extends MeasurementData> getTableClass() {
			return tableClass;
		}
		
		public long getInterval() {
			return interval;
		}
	}
	
	MeasurementData save(MeasurementData dataItem);
	
	void save(Collection<MeasurementData> dataItems);
	
	long getPollingInterval();
	
	void clearAll();
	
	long getMaxTimestamp(Class<? extends MeasurementData> tableClass);
	
	long getMinTimestamp(Class<? extends MeasurementData> tableClass);
	
	long getLastTimestamp(String measurement);
	
	List<MeasurementData> find(Class<? extends MeasurementData> tableClass, SearchCriteria criteria, int firstResult, int maxResults);
	
	List<MeasurementData> find(Class<? extends MeasurementData> tableClass, SearchCriteria criteria);
	
	List<MeasurementData> find(Range<Long> timeRange, String measurement);
	
	List<MeasurementData> find(TableType tableType, Range<Long> timeRange, String measurement, String entity);	
	
	/**
	 * MatchMode is Hibernate's criterion match mode, so callers choose how the string filters are
	 * matched.
	 */
	List<MeasurementData> find(TableType tableType, Range<Long> timeRange, String measurement, String entity, MatchMode matchMode);	
	
	List<MeasurementData> find(Range<Long> timeRange, String measurement, String entity, MatchMode matchMode);
	
	List<MeasurementData> find(TableType tableType, Range<Long> timeRange, Long entityId, SearchCriteria criteria);
	
	List<MeasurementData> find(TableType tableType, Range<Long> timeRange, SearchCriteria criteria);
}
