/*
 * Routes node measurement reports to server-side storage. When this process is the server, run
 * saves the report directly. Otherwise run sends it to the server node as a NodeMetricsSender job,
 * whose execute calls the same save. save stores measurements (skipped while GridMock is enabled)
 * and alerts, and records the report's begin time and the report itself per source in two caches.
 * It publishes a NodeAlertEvent only when the report has alerts. The enabled flag lives on the
 * singleton obtained through Quickbuild.getInstance.
 */
package com.welremex.quickbuild.plugin.measurement.core.reporter;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.entitymanager.AlertManager;
import com.welremex.quickbuild.entitymanager.MeasurementDataManager;
import com.welremex.quickbuild.event.NodeAlertEvent;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.grid.NodeJob;
import com.welremex.quickbuild.plugin.measurement.core.cache.LatestReportCache;
import com.welremex.quickbuild.plugin.measurement.core.cache.UpdatedTimeCache;
import com.welremex.quickbuild.plugin.measurement.core.extensionpoint.MeasurementReporter;
import com.welremex.quickbuild.plugin.measurement.core.extensionpoint.NodeMeasurementReport;
import com.welremex.quickbuild.plugin.measurement.core.mock.GridMock;

import java.io.Serializable;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class MeasurementServerReporter extends AbstractReporter implements MeasurementReporter {
	
	private static final Logger LOG = LoggerFactory.getLogger(MeasurementServerReporter.class);
	private boolean enabled = true;
	
	/**
	 * Looks up the shared instance through Quickbuild.getInstance, sets its flag and returns it so
	 * the call can be chained.
	 */
	public static MeasurementServerReporter enable(boolean enabled) {
		MeasurementServerReporter instance = Quickbuild.getInstance(MeasurementServerReporter.class);
		instance.setEnabled(enabled);
		return instance;
	}
	
	@Inject
	MeasurementServerReporter(EventBus eventBus) {
		// Registration at construction means subscriber methods on this object or its superclass
		// receive events posted to the injected bus.
		eventBus.register(this);
	}

	@Override
	public String getId() {
		return "serverReporter";
	}

	@Override
	public String getName() {
		return "Server Reporter";
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void run(NodeMeasurementReport report) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Sending measurement data report [" + report + "] to server ...");
		}
		if (Bootstrap.isServer()) {
			save(report);
		} else {
			GridNode serverNode = Grid.instance.getServerNode();
			serverNode.executeJob(NodeMetricsSender.class, report);
		}
	}
	
	public static class NodeMetricsSender implements NodeJob {

		@Override
		public Serializable execute(Serializable... params) {
			// Exactly one parameter, the report, is expected; anything else fails with
			// IllegalArgumentException before the cast.
			Preconditions.checkArgument(params != null && params.length == 1);
			NodeMeasurementReport data = (NodeMeasurementReport) params[0];
			if (LOG.isDebugEnabled()) {
				LOG.debug("Received measurement data: " + data);
			}
			save(data);
			// The return carries no data; 0 is autoboxed to an Integer to satisfy the Serializable
			// return type.
			return 0;
		}	
	}
	
	private static void save(NodeMeasurementReport report) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Saving measurement&alert data to database ...");
		}
		if (!GridMock.isEnabled()) {
			MeasurementDataManager.instance.save(report.getMeasurements());
		}
		AlertManager.instance.save(report.getAlerts());
		// The caches are updated only after both saves return, so an exception from either save
		// leaves them unchanged and skips the alert event.
		UpdatedTimeCache.INSTANCE.put(report.getSource(), report.getBeginTime());
		LatestReportCache.INSTANCE.put(report.getSource(), report);
		if (!report.getAlerts().isEmpty()) {
			AlertManager.instance.publish(new NodeAlertEvent(report.getAlerts(), report.getSource()));
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Finished saving measurement&alert data to database ...");
		}
	}
}
