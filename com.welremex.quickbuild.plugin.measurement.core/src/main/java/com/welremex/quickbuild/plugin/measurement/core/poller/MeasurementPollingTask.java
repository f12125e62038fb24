/*
 * Runs as a Guava execution-thread service whose run loop waits one polling interval and then
 * calls execute. execute collects metrics only when the plugin and its setting are enabled and the
 * node is the server or is connected. It then posts the combined list from all measurement
 * suppliers to the injected EventBus, where a subscriber taking a List, such as
 * MeasurementDataHandler, can receive it. Each wait is shortened by the time the previous poll
 * took. Failures are logged without ending the loop.
 */
package com.welremex.quickbuild.plugin.measurement.core.poller;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.google.inject.Inject;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.entitymanager.MeasurementDataManager;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.plugin.measurement.core.MeasurementPlugin;
import com.welremex.quickbuild.plugin.measurement.core.extensionpoint.MeasurementSupplier;
import com.welremex.quickbuild.plugin.measurement.core.setting.PluginSetting;
import com.welremex.quickbuild.plugin.measurement.core.supplier.MeasurementSuppliers;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeasurementPollingTask extends AbstractExecutionThreadService {

    private static final Logger logger = LoggerFactory.getLogger(MeasurementPollingTask.class);

    private final EventBus eventBus;
    
    /**
     * Address of the local node whose metrics are polled.
     */
    private final String nodeId;
    
    @Inject
    public MeasurementPollingTask(EventBus eventBus) {
    	this.eventBus = eventBus;
    	// The node address is read once here, so Grid's local node must be available when the task
    	// is injected.
    	this.nodeId = Grid.instance.getLocalNode().getAddress();
    }

    public void execute() {
        if (logger.isDebugEnabled()) {
            logger.debug("Begin measurement polling task ...");
        }
        
        Stopwatch watch = Stopwatch.createStarted();
        
        MeasurementPlugin plugin = MeasurementPlugin.getInstance();
        // The server always counts as connected; other nodes need an established connection.
        boolean connected = Bootstrap.isServer() || Quickbuild.getInstance().isConnected();
        
        if (plugin.isEnabled() && connected && PluginSetting.get().isEnabled()) {
        	eventBus.post(collectMetrics());
        } else if (logger.isDebugEnabled()) {
            logger.debug("Ignore collecting metrics due to the plugin is disabled or node is not connected");
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Finished measurement polling task in " + watch.elapsed(TimeUnit.MILLISECONDS) + " millis");
        }
    }
    
    /**
     * Concatenates every supplier's output in the set's iteration order. An exception from one
     * supplier propagates out, so execute posts nothing that round and run logs the error.
     */
    protected List<MeasurementData> collectMetrics() {
        if (logger.isDebugEnabled()) {
            logger.debug("Begin collecting measurement data on node [" + nodeId + "]");
        }

        Set<MeasurementSupplier> suppliers = MeasurementSuppliers.getAllSuppliers();
        
        List<MeasurementData> list = Lists.newArrayList();
        for (MeasurementSupplier supplier : suppliers) {
        	Stopwatch watch = Stopwatch.createStarted();
        	List<MeasurementData> supplied = supplier.get();
        	list.addAll(supplied);
        	if (logger.isDebugEnabled()) {
        		logger.debug("Supplier [" + supplier.getId() + "] costs " + watch.elapsed(TimeUnit.MILLISECONDS) + " millis");
        	}
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Finished collecting measurement data on node [" + nodeId + "], " + list.size() + " measurements collected");
        }

        return list;
    }

    @Override
    protected void run() throws Exception {
    	// The interval is read once when the service starts, in milliseconds as Thread.sleep takes
    	// it, so later changes take effect only after a restart.
    	long interval = MeasurementDataManager.instance.getPollingInterval();
    	long sleepTime = interval;
    	
        while (isRunning()) {
            try {
                // The first poll comes one interval after start. An interrupt makes run return,
                // which ends the service.
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                return;
            }

            try {
                long time = System.currentTimeMillis();
                execute();
                long dur = System.currentTimeMillis() - time;
                // Subtracts the poll's cost from the next sleep. With a 60000 ms interval, a 2000
                // ms poll sleeps 58000 ms. A 70000 ms poll gives -10000, so a warning is logged
                // and the sleep falls back to 5000 ms.
                sleepTime = interval - dur;
                
                if (sleepTime < 0) {
                	logger.warn("Collecting measurements cost [" 
                				+ DataTypes.DURATION.asString(dur) 
                				+ "]. It's too long and there may be some problems");
                	sleepTime = 5 * 1000;
                }
            } catch (Throwable e) {
                logger.error("Collecting measurement data failed.", e);
            }
        }
    }
}
