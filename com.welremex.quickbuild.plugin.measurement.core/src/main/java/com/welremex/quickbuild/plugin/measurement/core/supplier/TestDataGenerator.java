/*
 * Fills the measurement store with random sample data. run wipes all stored measurements, then
 * either backfills about three days in day-long chunks, compressing and purging after each chunk,
 * or, when a last timestamp exists, continues from it up to now. generateData walks the range one
 * polling interval at a time and builds one batch per instant. Grid node 0 gets server-level
 * metrics and every other node gets node-level metrics, while node 0 also receives resource,
 * build, build-request and step figures. Each batch is saved in one call, and metric values come
 * from the shared rand field with bounds set by each metric's data type.
 */
package com.welremex.quickbuild.plugin.measurement.core.supplier;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.MeasurementDataManager;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.model.Resource;
import com.welremex.quickbuild.plugin.measurement.core.manager.MeasurementCompressionManager;
import com.welremex.quickbuild.plugin.measurement.core.meta.BuildRequestMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.meta.BuildsMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.meta.DiskMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricCategory;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricGroupEnum;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMeta;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMetaRegistry;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricType;
import com.welremex.quickbuild.plugin.measurement.core.meta.ResourceMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.meta.StepMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.mock.GridMock;
import com.welremex.quickbuild.plugin.measurement.core.mock.ResourceMock;
import com.welremex.quickbuild.plugin.measurement.core.util.MeasurementDataBuilder;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.datatype.IntegerType;
import com.welremex.quickbuild.plugin.report.engine.datatype.LongType;
import com.welremex.quickbuild.plugin.report.engine.datatype.PercentType;
import com.welremex.quickbuild.util.TimeUtils;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class TestDataGenerator {
	
	/**
	 * Static handle resolved through Quickbuild.getInstance when the class loads, so callers can
	 * reach the generator without injection.
	 */
	public static TestDataGenerator instance = Quickbuild.getInstance(TestDataGenerator.class);
	
	private final MeasurementDataManager dataManager;
	private final MeasurementCompressionManager compressionManager;
	
	/**
	 * Scopes for disk metrics: each disk meta is emitted once per entry, giving three rows per
	 * meta per node and instant.
	 */
	private static final Set<String> PATHS = ImmutableSet.of("C:", "D:", "E:");
	
	@Inject
	TestDataGenerator(MeasurementDataManager dataManager, MeasurementCompressionManager compressionManager) {
		this.dataManager = dataManager;
		this.compressionManager = compressionManager;
	}
	
	public void run() {
		// Everything is cleared first, so the branch below depends on what getLastTimestamp
		// reports for the emptied store.
		dataManager.clearAll();
		
		final long now = System.currentTimeMillis();
		long from = dataManager.getLastTimestamp(null);
		
		// A zero timestamp means no prior data: backfill three days (259,200,000 ms) in chunks of
		// one day plus 0 to 3999 ms of jitter, compressing and purging up to each chunk end before
		// moving on.
		if (from == 0) {
			long begin = TimeUtils.ago(now, 3 * 24 * 3600 * 1000);
			while (begin < now) {
				long end = begin + 24 * 3600 * 1000 + rand.nextInt(4000);
				generateData(begin, end);
				compressionManager.compressAndPurge(end);
				begin = end;
			}
		} else {
			// Resume one polling interval plus up to 999 ms after the last stored sample, so the
			// first generated timestamp lies after it.
			from = from + (long) (new Random().nextDouble() * 1000) + dataManager.getPollingInterval();
			generateData(from, now);
			compressionManager.compressAndPurge();
		}
	}
	
	@SuppressWarnings("deprecation")
	void generateData(long beginTime, long endTime) {
		// The node list must be non-empty: index 0 is treated as the server and also carries the
		// system data.
		List<GridNode> nodes = GridMock.getNodes();
		
		long start = beginTime;
		
		// Steps by the polling interval, so a one-day range with a 60,000 ms interval saves 1,440
		// batches; the interval must be positive for the loop to end.
		while (start < endTime) {
			Stopwatch watch = Stopwatch.createStarted();
			
			List<MeasurementData> list = Lists.newArrayList();
			
			list.addAll(generateNodeData(
					MetricType.SERVER, 
					nodes.get(0).getAddress(), 
					start));
			
			for (int i = 1; i < nodes.size(); i++) {
				GridNode each = nodes.get(i);
				
				list.addAll(generateNodeData(MetricType.NODE, each.getAddress(), start));
			}
			
			list.addAll(generateSystemData(nodes.get(0).getAddress(), start));
			
			dataManager.save(list);
			
			System.out.println("Generating data [" + list.size() + "]" + 
					" rows at " + DataTypes.DATE.asString(new Date(start), "yyyy-MM-dd HH:mm:ss") +
					" in " + watch.elapsed(TimeUnit.MILLISECONDS) + " millis");
			
			// The interval is read from the static MeasurementDataManager instance, not from the
			// injected dataManager.
			start += MeasurementDataManager.instance.getPollingInterval();
		}
	}
	
	/**
	 * Single generator shared by every value-producing method here.
	 */
	Random rand = new Random();
	@SuppressWarnings("deprecation")
	List<MeasurementData> generateNodeData(MetricType types, String nodeId, long timestamp) {
		List<MeasurementData> list = Lists.newArrayList();
		
		for (MetricCategory each: MetricMetaRegistry.instance.getCategories()) {
			// Disk metrics need a scope, so they are skipped here and emitted per path after this
			// loop.
			if (each instanceof DiskMetricGroup) {
				continue;
			}
			
			if (disabled.contains(each)) {
				continue;
			}
			
			list.addAll(generateGroupData(types, nodeId, timestamp, each));
		}
		
		Collection<MetricMeta> diskMetas = MetricGroupEnum.DISK.getMetricGroup().getMetas();
		
		for (MetricMeta meta: diskMetas) {
			for (String path: PATHS) {
				list.add(generateCommonData(nodeId, timestamp, meta, path));
			}
		}
		
		return list;
	}
	
	private List<MeasurementData> generateSystemData(String serverId, long timestamp) {
		List<MeasurementData> list = Lists.newArrayList();
		list.addAll(generateResourceData(serverId, timestamp));
		list.addAll(generateBuildsData(serverId, timestamp));
		list.addAll(generateBuildRequestsData(serverId, timestamp));
		list.addAll(generateStepsData(serverId, timestamp));
		return list;
	}
	
	@SuppressWarnings("deprecation")
	private List<MeasurementData> generateBuildsData(String serverId, long timestamp) {
		List<MeasurementData> list = Lists.newArrayList();
		// nextInt(10) yields 0..9; zero is raised to 1 because nextInt(0) would throw and the rate
		// below would divide by zero.
		long totals = rand.nextInt(10);
		if (totals <= 0) {
			totals = 1;
		}
		list.add(MeasurementDataBuilder.of(timestamp, serverId, BuildsMetricGroup.TOTALS.getMetricName(), totals));
		
		// failed falls in 0..totals-1.
		long failed = rand.nextInt((int) totals);
		if (failed > totals) {
			failed = totals;
		}
		
		list.add(MeasurementDataBuilder.of(timestamp, serverId, BuildsMetricGroup.FAILED.getMetricName(), failed));
		// The rate lies in (0,1]: totals 4 and failed 1 give 3 / 4.0 = 0.75.
		list.add(MeasurementDataBuilder.of(timestamp, serverId, BuildsMetricGroup.SUCCESSFUL_RATE.getMetricName(), (totals - failed) / new Double(totals)));
		
		list.add(generateCommonData(serverId, timestamp, BuildsMetricGroup.AVERAGE_DURATION));
		list.add(generateCommonData(serverId, timestamp, BuildsMetricGroup.AVERAGE_WAITING_DURATION));
		
		return list;
	}

	@SuppressWarnings("deprecation")
	private List<MeasurementData> generateBuildRequestsData(String serverId, long timestamp) {
		List<MeasurementData> list = Lists.newArrayList();
		// Both request totals are independent draws in 0..9.
		list.add(MeasurementDataBuilder.of(timestamp, serverId, BuildRequestMetricGroup.PROCESSED_TOTAL.getMetricName(), 
				rand.nextInt(10)));
		list.add(MeasurementDataBuilder.of(timestamp, serverId, BuildRequestMetricGroup.PROCESSINGS_TOTAL.getMetricName(), 
				rand.nextInt(10)));
		return list;
	}
	
	@SuppressWarnings("deprecation")
	private List<MeasurementData> generateStepsData(String serverId, long timestamp) {
		List<MeasurementData> list = Lists.newArrayList();
		
		// Step counts are independent draws in 0..9999.
		list.add(MeasurementDataBuilder.of(timestamp, serverId, StepMetricGroup.RUNNINGS_TOTAL.getMetricName(), 
				rand.nextInt(10000)));

		list.add(MeasurementDataBuilder.of(timestamp, serverId, StepMetricGroup.WAITINGS_TOTAL.getMetricName(), 
				rand.nextInt(10000)));
		
		return list;
	}

	@SuppressWarnings("deprecation")
	private List<MeasurementData> generateResourceData(String serverId, long timestamp) {
		List<MeasurementData> list = Lists.newArrayList();
		for (Resource res: ResourceMock.getResources()) {
			// used is drawn in 0..99 regardless of the resource's count; frees is the remainder,
			// e.g. count 120 and used 30 give 90.
			int used = rand.nextInt(100);
			int frees = res.getCount() - used;
			// Metric names are scoped by resource name, producing one used/frees pair of rows per
			// resource.
			list.add(MeasurementDataBuilder.of(timestamp, serverId, 
					MetricMeta.of(ResourceMetricGroup.USED_BY_NAME, res.getName()).getMetricName(), 
					used));
			list.add(MeasurementDataBuilder.of(timestamp, serverId, 
					MetricMeta.of(ResourceMetricGroup.FREES_BY_NAME, res.getName()).getMetricName(), 
					frees));
		}
		return list;
	}
	
	/**
	 * The range follows the meta's data type: long and integer metrics get whole numbers 0..9999,
	 * percentages a fraction in [0,1), anything else a double in [0,1000).
	 */
	private Number generateValue(MetricMeta meta) {
		Number value;
		if (meta.getDataType() instanceof LongType) {
			value = rand.nextInt(10000);
		} else if (meta.getDataType() instanceof IntegerType) {
			value = rand.nextInt(10000);
		} else if(meta.getDataType() instanceof PercentType) {
			value = rand.nextDouble();
		} else {
			value = rand.nextDouble() * 1000;
		}
		return value;
	}
	
	/**
	 * Only metas whose metric type is included by type are emitted, which is how the SERVER and
	 * NODE passes pick their metas from the same category.
	 */
	List<MeasurementData> generateGroupData(MetricType type, String source, long timestamp, MetricCategory group) {
		List<MeasurementData> list = Lists.newArrayList();
		for (MetricMeta each: group.getMetas()) {
			if (type.includes(each.getMetricType())) {
				list.add(generateCommonData(source, timestamp, each));
			}
		}
		
		return list;
	}
	
	/**
	 * The metric name comes from MetricMeta.of(meta, scope), while the value still follows the
	 * unscoped meta's data type.
	 */
	MeasurementData generateCommonData(String nodeId, long timestamp, MetricMeta meta, String scope) {
		
		return MeasurementDataBuilder.of(
				timestamp, nodeId,  
				MetricMeta.of(meta, scope).getMetricName(), 
				generateValue(meta));
	}
	
	MeasurementData generateCommonData(String nodeId, long timestamp, MetricMeta meta) {
		
		return MeasurementDataBuilder.of(
				timestamp, nodeId, 
				meta.getMetricName(), 
				generateValue(meta));
	}
	
	/**
	 * Categories listed here are skipped by generateNodeData; the set is empty.
	 */
	private static Set<MetricCategory> disabled = ImmutableSet.of();
}
