/*
 * Keeps rendered chart bytes in a concurrent map keyed by chart key. A read removes an entry once
 * it reaches its access limit, and the scheduled execute pass removes entries cached more than
 * TIME_TO_LIVE seconds ago.
 */
package com.welremex.quickbuild.web.chart;

import com.google.inject.Singleton;
import com.welremex.quickbuild.taskschedule.schedule.PeriodicalSchedule;
import com.welremex.quickbuild.taskschedule.schedule.Schedule;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.time.DateUtils;

@Singleton
public class DefaultChartManager implements ChartManager {
	
	private static final long CHECK_INTERVAL = 2 * 60;

	private static final long TIME_TO_LIVE = 2 * 60;
	
	private Map<String, CachedChart> charts = new ConcurrentHashMap<String, CachedChart>();
	
	public void execute() {
		Date now = new Date();
		Iterator<Map.Entry<String, CachedChart>> it = charts.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, CachedChart> entry = it.next();
			// Drops entries cached before now minus 120 seconds; the concurrent map's iterator
			// allows removal while requests read and write.
			if (entry.getValue().getTimestamp().before(DateUtils.addSeconds(now, -(int)TIME_TO_LIVE))) {
				it.remove();
			}
		}
	}

	public Schedule getSchedule() {
		PeriodicalSchedule schedule = new PeriodicalSchedule();
		schedule.setRepeatInterval(String.valueOf(CHECK_INTERVAL));
		return schedule;
	}
	
	public byte[] getChartBytes(String key, int maxAccessTimes) {
		CachedChart chart = charts.get(key);
		if (chart != null) {
			// The entry leaves the map once its access count reaches the limit, yet this read
			// still gets the bytes.
			if (chart.increaseAccessTimes() >= maxAccessTimes) {
				charts.remove(key);
			} 
			return chart.getData();
		} else {
			return null;
		}
	}
	
	public void cacheChartBytes(String key, byte[] chartBytes) {
		CachedChart chart  = new CachedChart();
		chart.setData(chartBytes);
		// Age counts from caching, not from last access; reusing a key replaces the entry and
		// restarts its age.
		chart.setTimestamp(new Date());
		charts.put(key, chart);
	}
	
}
