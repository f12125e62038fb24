/*
 * A named statistic that is collected per build and cleaned up per configuration.
 */
package com.welremex.quickbuild.extensionpoint;

import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;

public interface StatisticsSupport {
	
	String getStatisticsName();
	
	void collectStatistics(Build build);
	
	void cleanupStatistics(Configuration config);
}
