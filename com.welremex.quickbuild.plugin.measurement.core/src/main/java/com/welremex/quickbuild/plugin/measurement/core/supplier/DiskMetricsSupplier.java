/*
 * Reports file-system usage percentages as measurement data for this node when disk measurements
 * are enabled. With native system information and a non-empty monitoring-path setting, get walks
 * every file system, keeps the mount points that matches accepts under that setting, and emits one
 * usage value per distinct mount point. Otherwise it emits a single value for the file system that
 * holds the storage directory. All entries from one call share one timestamp.
 */
package com.welremex.quickbuild.plugin.measurement.core.supplier;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.plugin.measurement.core.extensionpoint.MeasurementSupplier;
import com.welremex.quickbuild.plugin.measurement.core.meta.DiskMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMeta;
import com.welremex.quickbuild.plugin.measurement.core.setting.PluginSetting;
import com.welremex.quickbuild.plugin.measurement.core.sysinfo.FileSystemInfo;
import com.welremex.quickbuild.plugin.measurement.core.sysinfo.SystemInfo;
import com.welremex.quickbuild.plugin.measurement.core.util.MeasurementDataBuilder;
import com.welremex.quickbuild.plugin.measurement.core.util.NodeId;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.Pair;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"unchecked", "rawtypes"})
class DiskMetricsSupplier implements MeasurementSupplier {

	private static final Logger logger = LoggerFactory.getLogger(DiskMetricsSupplier.class);
	
	final SystemInfo sysInfo;
	
	final String nodeId;
	
	@Inject
	DiskMetricsSupplier(SystemInfo sysInfo, @NodeId String nodeId) {
		this.sysInfo = sysInfo;
		this.nodeId = nodeId;
	}
	
	@Override
	public String getId() {
		return "fs";
	}

	@Override
	public String getName() {
		return "File System";
	}
	
	@Override
	public List<MeasurementData> get() {
		PluginSetting setting = PluginSetting.get();
		
		if (!setting.isDiskMeasurementsEnabled())
			return Collections.emptyList();
		
		String monitoringPaths = setting.getMonitoringPaths();
		
		long timestamp = System.currentTimeMillis();
		
		List<MeasurementData> measurements = Lists.newArrayList();
		
		// Both conditions are needed for the per-mount-point branch; a non-native source, or a
		// null or empty path setting, drops to the storage-directory fallback below.
		if (sysInfo.isNative() && !Strings.isNullOrEmpty(monitoringPaths)) {
			// Tracks mount points already reported in this call, so a mount point listed twice
			// logs a warning on each repeat and contributes only its first file system's value.
			Set<String> added = Sets.newHashSet();
			for (FileSystemInfo each: sysInfo.getFileSystems()) {
				String mountPoint = each.getMountPoint();
				
				if (added.contains(mountPoint))
					logger.warn("Duplicated mount point: " + mountPoint);
				
				if (matches(mountPoint, monitoringPaths) && !added.contains(mountPoint)) {
					// The metric name is built from the usage group plus the mount point, so each
					// monitored mount point gets its own series.
					measurements.add(MeasurementDataBuilder.of(timestamp, nodeId, MetricMeta.of(DiskMetricGroup.USAGE, mountPoint).getMetricName(), each.getUsedPercent()));
					added.add(mountPoint);
				}
			}
		} else {
			/*
			 * Still fall back to disk usage for storage directory if we could not get
			 * native usage information, or no paths configured to monitor.
			 */					
			String path = Quickbuild.getInstance().getStorageDir().getAbsolutePath();
			// Only one entry is produced here, keyed by the mount point of the file system that
			// contains the storage directory rather than by the directory path itself.
			FileSystemInfo fs = sysInfo.getFileSystem(path);
			measurements.add(MeasurementDataBuilder.of(timestamp, nodeId, MetricMeta.of(DiskMetricGroup.USAGE, fs.getMountPoint()).getMetricName(), fs.getUsedPercent()));
		}

		return measurements;
	}
	
	// Accepts a path when at least one include entry matches it (the literal "*" matches anything)
	// and no exclude entry matches; excludes are consulted only after an include hit, and an empty
	// include list always yields false.
	private static boolean matches(String path, String pattern) {
		Pair<String[], String[]> pair = FileUtils.getIncludesExcludes(pattern);
		String[] includes = pair.getFirst();
		String[] excludes = pair.getSecond();
		
		boolean match = false;
		for (String each: includes) {
			if (Objects.equal("*", each) || FileUtils.matches(path, each)) {
				match = true;
				break;
			}
		}

		if (match) {
			for (String each: excludes) {
				if (FileUtils.matches(path, each)) {
					match = false;
					break;
				}
			}
		}
		
		return match;
	}

}
