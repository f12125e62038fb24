/*
 * Runs a background loop that first waits for the next hour boundary, then calls the compression
 * manager's compressAndPurge about once an hour, logging any failure and continuing until the
 * service stops.
 */
package com.welremex.quickbuild.plugin.measurement.core.poller;

import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.welremex.quickbuild.plugin.measurement.core.manager.MeasurementCompressionManager;
import com.welremex.quickbuild.util.TimeUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task that runs hourly to compress and purge polled measurement data.
 *
 */
public class MeasurementCompressionTask extends AbstractExecutionThreadService {
    private static final Logger logger = LoggerFactory.getLogger(MeasurementCompressionTask.class);

	@Override
	protected void run() throws Exception {
		long current = System.currentTimeMillis();

		// At 10:25, for example, this aims the first wake-up at 11:00, giving a 35-minute sleep.
		long nextHour = TimeUtils.roundDownTime(current, TimeUtils.HOUR) + TimeUtils.HOUR;
		long sleepTime = nextHour - current;
		/*
		 * Sanity check: never sleep more than 1 hour at a time.
		 */
		if (sleepTime > TimeUtils.HOUR)
			sleepTime = TimeUtils.HOUR;
		
		while (isRunning()) {
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				// Interruption during the sleep ends the service loop.
				return;
			}

			current = System.currentTimeMillis();
			try {
				MeasurementCompressionManager.instance.compressAndPurge();
			} catch (Throwable e) {
				logger.error("Compress measurement data encountered error.", e);
			}
			// Subtracts the run's duration so runs stay about an hour apart: a 10-minute run gives
			// a 50-minute sleep. A run over an hour waits one minute.
			sleepTime = TimeUtils.HOUR - (System.currentTimeMillis() - current);
			if (sleepTime < 0)
				sleepTime = TimeUtils.MINUTE;
		}
	}

}
