package com.welremex.quickbuild.measurement;

import com.google.common.collect.ImmutableBiMap;
import com.welremex.quickbuild.entitymanager.MeasurementDataManager.TableType;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.model.MeasurementDataR00;
import com.welremex.quickbuild.model.MeasurementDataR01;
import com.welremex.quickbuild.model.MeasurementDataR02;
import com.welremex.quickbuild.model.MeasurementDataR03;
import com.welremex.quickbuild.model.MeasurementDataR04;

/**
 * Raw measurement data rotates over the tables R00 to R04, one day (UTC) per table: the day
 * number modulo 5 gives the table index. The table of the current day and of the three days 
 * before it are live; the remaining one (the table of the next day) is dead and is truncated so 
 * that it is empty when its day comes.
 */
public class MeasurementUtils {

	private static final long HOUR = 3600000L;
	
	private static final long DAY = 86400000L;
	
	/**
	 * Raw table classes by table index.
	 */
	public static final ImmutableBiMap<Integer, Class<? extends MeasurementData>> RAW_TABLE_MAP = 
			ImmutableBiMap.<Integer, Class<? extends MeasurementData>>builder()
			.put(0, MeasurementDataR00.class)
			.put(1, MeasurementDataR01.class)
			.put(2, MeasurementDataR02.class)
			.put(3, MeasurementDataR03.class)
			.put(4, MeasurementDataR04.class)
			.build();
	
	private static final int NUM_RAW_TABLES = RAW_TABLE_MAP.size();
	
	// The live tables: the current day and the days before it
	private static final int NUM_LIVE_TABLES = NUM_RAW_TABLES - 1;
	
	// Retention of the 1H and 6H tables, as purged by the compression
	private static final long ONE_HOUR_RETENTION = 14 * DAY;
	
	private static final long SIX_HOURS_RETENTION = 30 * DAY;
	
	private static int getDayIndex(long timestamp) {
		return (int) ((timestamp / DAY) % NUM_RAW_TABLES);
	}
	
	/**
	 * Gets the raw table the data at the timestamp goes to.
	 */
	public static Class<? extends MeasurementData> getRawTableClass(long timestamp) {
		return RAW_TABLE_MAP.get(getDayIndex(timestamp));
	}
	
	/**
	 * Gets the raw table not in use at the timestamp: the one of the next day.
	 */
	public static Class<? extends MeasurementData> getDeadTable(long timestamp) {
		return RAW_TABLE_MAP.get((getDayIndex(timestamp) + 1) % NUM_RAW_TABLES);
	}
	
	public static int getTableIndex(Class<? extends MeasurementData> table) {
		Integer index = RAW_TABLE_MAP.inverse().get(table);
		if (index == null)
			throw new IllegalArgumentException("Not a raw measurement table: " + table.getName());
		return index;
	}
	
	/**
	 * Gets the index in the table name (QB_MEASUREMENT_DATAR0<i>index</i>) of the raw table.
	 */
	public static int getTableNameIndex(Class<? extends MeasurementData> table) {
		return getTableIndex(table);
	}
	
	/**
	 * Gets all raw tables in rotation order, starting with the table of the index (taken modulo 
	 * the number of raw tables).
	 */
	@SuppressWarnings("unchecked")
	public static Class<? extends MeasurementData>[] getAllRawTables(int fromIndex) {
		Class<? extends MeasurementData>[] tables = new Class[NUM_RAW_TABLES];
		for (int i=0; i<NUM_RAW_TABLES; i++)
			tables[i] = RAW_TABLE_MAP.get((fromIndex + i) % NUM_RAW_TABLES);
		return tables;
	}
	
	public static boolean isRawTable(Class<? extends MeasurementData> table) {
		return table == MeasurementData.class || RAW_TABLE_MAP.containsValue(table);
	}
	
	/**
	 * Gets the start of the period that the live raw tables cover at the time: the start of the
	 * oldest live day.
	 */
	public static long getRawTimePeriodStart(long timestamp) {
		return (timestamp / DAY - (NUM_LIVE_TABLES - 1)) * DAY;
	}
	
	/**
	 * Gets the table to read data of the time range from: the finest table that still holds data
	 * of the range start and whose resolution suits the range length.
	 */
	public static TableType getTableType(long from, long to) {
		long now = System.currentTimeMillis();
		long span = to - from;
		if (from >= getRawTimePeriodStart(now) && span <= 2 * DAY)
			return TableType.RAW;
		else if (from >= now - ONE_HOUR_RETENTION + HOUR && span <= 7 * DAY)
			return TableType.ONE_HOUR;
		else if (from >= now - SIX_HOURS_RETENTION + 6 * HOUR && span <= 31 * DAY)
			return TableType.SIX_HOURS;
		else
			return TableType.ONE_DAY;
	}
	
}
