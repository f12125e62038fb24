/*
 * Contract for compressing and purging stored measurement data; the instance constant is looked up
 * from the Quickbuild container once, when the interface initializes.
 */
package com.welremex.quickbuild.plugin.measurement.core.manager;

import com.welremex.quickbuild.Quickbuild;

public interface MeasurementCompressionManager {
	MeasurementCompressionManager instance = Quickbuild.getInstance(MeasurementCompressionManager.class);
	
    /**
     * Compress and purge measurements.
     */
    void compressAndPurge(long currentMills);
    
    /**
     * Compress and purge measurements
     */
    void compressAndPurge();
}
