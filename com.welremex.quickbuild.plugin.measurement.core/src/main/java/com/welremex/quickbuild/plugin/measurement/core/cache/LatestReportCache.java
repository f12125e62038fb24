/*
 * Keeps one measurement report per node address, built on first request from the node's last
 * update time in UpdatedTimeCache and the measurements stored in the five minutes up to it. Up to
 * 5000 reports are held, and each is dropped after six hours without a read. A cached report is
 * not rebuilt when the node's update time changes; it stays as built until it is evicted or
 * invalidated.
 */
package com.welremex.quickbuild.plugin.measurement.core.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Range;
import com.welremex.quickbuild.entitymanager.MeasurementDataManager;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.plugin.measurement.core.extensionpoint.NodeMeasurementReport;
import com.welremex.quickbuild.util.TimeUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class LatestReportCache {

    private LatestReportCache() {

    }

    // (node address, NodeMeasurementReport)
    public static LoadingCache<String, NodeMeasurementReport> INSTANCE =
            CacheBuilder.newBuilder().maximumSize(5000).
                    expireAfterAccess(6, TimeUnit.HOURS).build(new CacheLoader<String, NodeMeasurementReport>() {

                        @Override
                        public NodeMeasurementReport load(String nodeAddress) throws Exception {
                            // On a miss this loads from the data manager, and a node with no
                            // stored timestamp yields 0, so the window then ends at time zero.
                            long lastUpdated = UpdatedTimeCache.INSTANCE.get(nodeAddress);
                            // report covers the five minutes before the last update
                            long ago = TimeUtils.ago(lastUpdated, 300000L);
                            MeasurementDataManager dataManager = MeasurementDataManager.instance;
                            // Range.closed includes both ends, so a measurement stamped exactly at
                            // lastUpdated or at the start of the window is included.
                            List<MeasurementData> measurements = dataManager.find(Range.closed(ago, lastUpdated), nodeAddress);
                            return new NodeMeasurementReport(nodeAddress, measurements);
                        }
                    });
}
