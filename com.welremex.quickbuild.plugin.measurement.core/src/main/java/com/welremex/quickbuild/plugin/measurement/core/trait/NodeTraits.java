/*
 * Gathers a node's operating system, processor, memory and JVM facts into one serializable bean.
 * update() fills it from the SystemInfo that SigarAccess chooses (Sigar backed or JDK only) and
 * from the JVM's memory MXBean. getFromNodeData reads a published copy back. Fields update()
 * cannot read keep their current values or defaults: osType starts at OsType.JAVA and the numbers
 * at 0. update() overwrites fields one by one without locking, so a reader that runs during an
 * update can see old and new values mixed.
 */
package com.welremex.quickbuild.plugin.measurement.core.trait;

import com.google.common.base.Optional;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.plugin.measurement.core.mock.GridMock;
import com.welremex.quickbuild.plugin.measurement.core.sysinfo.SigarAccess;
import com.welremex.quickbuild.plugin.measurement.core.sysinfo.SystemInfo;
import com.welremex.quickbuild.util.OsType;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

import org.hyperic.sigar.CpuInfo;

/**
 * The fact sheet of a grid node: operating system, processors, memory and JVM. Each node fills in
 * its own sheet with {@link #update()} and publishes it in its node data under {@link #KEY}, so
 * the server can show it for every node.
 */
public class NodeTraits implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String KEY = "measurement.node.traits";

	/**
	 * Stays OsType.JAVA until update() or setOsType runs, so the empty traits that getFromNodeData
	 * returns report this type.
	 */
	private OsType osType = OsType.JAVA;
	
	private String osName;
	
	private String osVersion;
	
	private String osArch;
	
	private int availableProcessors;
	
	private int cpuMhz;
	
	private String cpuVendor;
	
	private String cpuModel;
	
	private long totalMemory;
	
	private long totalSwap;
	
	private long jvmHeapInit;
	
	private long jvmHeapMax;
	
	private long jvmTotalInit;
	
	private long jvmTotalMax;
	
	private String jvmName;
	
	private String javaVersion;
	
	private String javaVendor;
	
	/**
	 * Set by update() from isNative(), telling readers whether the figures came from Sigar's
	 * native calls or from the JDK.
	 */
	private boolean sigarEnabled;

	/**
	 * The traits published by the node, or empty traits (unknown OS) when the node is absent or
	 * published none.
	 */
	public static NodeTraits getFromNodeData(Optional<GridNode> node) {
		NodeTraits traits = null;
		if (node.isPresent())
			traits = GridMock.getTraits(node.get());
		// Never returns null. Callers get either the published traits or a fresh instance holding
		// only defaults.
		return traits != null ? traits : new NodeTraits();
	}

	/**
	 * Reads the facts of the node this runs on. Figures the platform can not tell are left 0.
	 */
	public void update() {
		// SigarAccess probes the native library once per process and caches the answer, so after
		// the first call this only creates the matching SystemInfo.
		SystemInfo sysInfo = SigarAccess.createSystemInfo();
		sigarEnabled = sysInfo.isNative();
		
		osType = sysInfo.getOsType();
		osName = sysInfo.getOsName();
		osVersion = sysInfo.getOsVersion();
		osArch = sysInfo.getOsArch();
		availableProcessors = sysInfo.getAvailableProcessors();
		jvmName = sysInfo.getJvmName();
		javaVersion = sysInfo.getJavaVersion();
		javaVendor = sysInfo.getJavaVendor();
		
		// Each figure is fetched in its own try block, so an unsupported memory call does not stop
		// swap or CPU details from being read.
		try {
			totalMemory = sysInfo.getMemoryUsage().getTotal();
		} catch (UnsupportedOperationException e) {
			totalMemory = 0;
		}
		try {
			totalSwap = sysInfo.getSwapUsage().getTotal();
		} catch (UnsupportedOperationException e) {
			totalSwap = 0;
		}
		try {
			CpuInfo[] cpus = sysInfo.getCpuInfoList();
			// Only the first CPU entry is used. With a null or empty array, cpuMhz, vendor and
			// model keep whatever values they already had.
			if (cpus != null && cpus.length > 0) {
				cpuMhz = cpus[0].getMhz();
				cpuVendor = cpus[0].getVendor();
				cpuModel = cpus[0].getModel();
			}
		} catch (UnsupportedOperationException e) {
			// Only cpuMhz is reset here. cpuVendor and cpuModel keep their earlier values.
			cpuMhz = 0;
		}
		
		MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
		MemoryUsage heap = memoryBean.getHeapMemoryUsage();
		MemoryUsage nonHeap = memoryBean.getNonHeapMemoryUsage();
		// MemoryUsage reports -1 when init or max is undefined, and Math.max turns that into 0.
		// For example, a heap max of -1 is stored as 0.
		jvmHeapInit = Math.max(heap.getInit(), 0);
		jvmHeapMax = Math.max(heap.getMax(), 0);
		// Heap and non-heap are each clamped before they are added, so an undefined non-heap max
		// adds nothing. For example, a heap max of 512 MB plus a non-heap max of -1 gives 512 MB,
		// not one byte less.
		jvmTotalInit = jvmHeapInit + Math.max(nonHeap.getInit(), 0);
		jvmTotalMax = jvmHeapMax + Math.max(nonHeap.getMax(), 0);
	}

	public OsType getOsType() {
		return osType;
	}

	/**
	 * This is the only setter. Every other field changes only through update().
	 */
	public void setOsType(OsType osType) {
		this.osType = osType;
	}

	public String getOsName() {
		return osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getOsArch() {
		return osArch;
	}

	public int getAvailableProcessors() {
		return availableProcessors;
	}

	public int getCpuMhz() {
		return cpuMhz;
	}

	public String getCpuVendor() {
		return cpuVendor;
	}

	public String getCpuModel() {
		return cpuModel;
	}

	public long getTotalMemory() {
		return totalMemory;
	}

	public long getTotalSwap() {
		return totalSwap;
	}

	public long getJvmHeapInit() {
		return jvmHeapInit;
	}

	public long getJvmHeapMax() {
		return jvmHeapMax;
	}

	public long getJvmTotalInit() {
		return jvmTotalInit;
	}

	public long getJvmTotalMax() {
		return jvmTotalMax;
	}

	public String getJvmName() {
		return jvmName;
	}

	public String getJavaVersion() {
		return javaVersion;
	}

	public String getJavaVendor() {
		return javaVendor;
	}

	public boolean isSigarEnabled() {
		return sigarEnabled;
	}

}
