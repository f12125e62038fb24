/*
 * Declares the keyed, access-limited store of rendered chart bytes; Guice binds it to
 * DefaultChartManager, and the shared instance is fetched once when the interface initializes.
 */
package com.welremex.quickbuild.web.chart;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.taskschedule.SchedulableTask;

@ImplementedBy(DefaultChartManager.class)
public interface ChartManager extends SchedulableTask {

	public static final ChartManager instance = Quickbuild.getInstance(ChartManager.class);
	
	byte[] getChartBytes(String key, int maxAccessTimes);
	
	void cacheChartBytes(String key, byte[] chartBytes);
	
}
