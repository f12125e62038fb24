/*
 * Adds native readings from a Sigar proxy to the JDK-based implementation. The resource queries
 * try Sigar first and fall back to the inherited JDK version when Sigar throws SigarException.
 * Process id and process CPU time instead catch every Throwable and return -1. File-system queries
 * map a path to the longest mount point containing it and convert Sigar's kilobyte sizes to bytes.
 * Paths under no known mount, and mounts Sigar cannot read, fall back to the JDK root-volume
 * figures.
 */
package com.welremex.quickbuild.plugin.measurement.core.sysinfo;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.util.quantity.Amount;
import com.welremex.quickbuild.plugin.report.engine.util.quantity.Data;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.hyperic.sigar.CpuInfo;
import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.FileSystemMap;
import org.hyperic.sigar.FileSystemUsage;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
public class NativeSystemInfo extends JavaSystemInfo {

    private static final Logger logger = LoggerFactory.getLogger(NativeSystemInfo.class);

    /**
     * Obtained once per instance from SigarAccess; every native query below goes through it.
     */
    private SigarProxy sigar = SigarAccess.getSigar();

    public NativeSystemInfo() {
	super();
    }

    @Override
    public boolean isNative() {
	return true;
    }

    @Override
    public long getProcessId() {
	try {
	    return sigar.getPid();
	} catch (Throwable e) {
	    return -1;
	}
    }

    @Override
    public long getProcessCpuTime() {
	try {
	    return sigar.getProcCpu(getProcessId()).getTotal();
	} catch (Throwable e) {
	    return -1;
	}
    }

    @Override
    public MemoryUsage getMemoryUsage() {
	try {
	    return new MemoryUsage(sigar.getMem());
	} catch (SigarException e) {
	    // The JDK fallback relies on the reflective bean methods, so it can itself throw
	    // UnsupportedOperationException.
	    return super.getMemoryUsage();
	}
    }

    @Override
    public SwapUsage getSwapUsage() {
	try {
	    return new SwapUsage(sigar.getSwap());
	} catch (SigarException e) {
	    return super.getSwapUsage();
	}
    }

    @Override
    public CpuInfo[] getCpuInfoList() {
	try {
	    return sigar.getCpuInfoList();
	} catch (SigarException e) {
	    // The inherited version always throws UnsupportedOperationException, so a Sigar failure
	    // here surfaces as that exception; the same holds for the network fallbacks below.
	    return super.getCpuInfoList();
	}
    }

    @Override
    public CpuUsage getCpuUsage() {
	try {
	    return new CpuUsage(sigar.getCpuPerc());
	} catch (SigarException e) {
	    return super.getCpuUsage();
	}
    }
    
    @Override
    public List<NetworkAdapterInfo> getAllNetworkAdapters() {
	List<NetworkAdapterInfo> adapters = Lists.newArrayList();
	
	try {
	    String[] interfaceNames = sigar.getNetInterfaceList();
	    // A null name list gives an empty result rather than a fallback.
	    if (interfaceNames != null) {
		for (String interfaceName: interfaceNames) {
		    // skip interface alias, but keep sub-interface with pure number suffix, for example, eth0.2
		    if (interfaceName.indexOf(':') == -1) {
			adapters.add(new NetworkAdapterInfo(sigar.getNetInterfaceConfig(interfaceName)));
		    } 
		}
	    }
	} catch (SigarException e) {
	    // A failure on any one interface discards the adapters already gathered and defers to the
	    // inherited method, which throws.
	    return super.getAllNetworkAdapters();
	}
	return Collections.unmodifiableList(adapters);
    }

    @Override
    public NetworkStats getNetworkUsage() {
	try {
	    return new NetworkStats(sigar.getNetStat());
	} catch (SigarException e) {
	    return super.getNetworkUsage();
	}
    }
    
    @Override
    public NetworkAdapterStats getNetworkAdapterStats(String interfaceName) {
	// A null name is refused with IllegalArgumentException before any native call.
	Preconditions.checkArgument(interfaceName != null);
	
	try {
	    return new NetworkAdapterStats(sigar.getNetInterfaceStat(interfaceName));
	} catch (SigarException e) {
	    return super.getNetworkAdapterStats(interfaceName);
	}
    }

    @Override
    public List<FileSystemInfo> getFileSystems() {
	List<String> mountPoints = Lists.newArrayList();
	try {
	    FileSystemMap map = sigar.getFileSystemMap();
	    // Mount points are collected before any per-mount work. A failure reading the map falls
	    // back to the single JDK entry, while a failure on one mount only changes that entry,
	    // through getFileSystem's own fallback.
	    mountPoints.addAll(map.keySet());
	} catch (SigarException e) {
	    return super.getFileSystems();
	}
	
	List<FileSystemInfo> infos = Lists.newArrayList();
	for (String mountPoint: mountPoints) {
	    infos.add(getFileSystem(mountPoint));
	}
	return infos;
    }

    @Override
    public FileSystemInfo getFileSystem(String path) {
	try {
	    FileSystem[] disks = sigar.getFileSystemList();
	    String mountPoint = null;
	    File file = new File(path);
	    String absolutePath = file.getCanonicalPath();
	    // Picks the longest mount point containing the path: for /home/u/a with mounts / and /home
	    // both match, and /home wins by length.
	    for (FileSystem each: disks) {
		if (isUnderMountPoint(absolutePath, each.getDirName()) 
			&& (mountPoint == null || mountPoint.length() < each.getDirName().length())) {
		    mountPoint = each.getDirName();
		}
	    }
	    
	    if (mountPoint == null) {
		return super.getFileSystem(absolutePath);
	    } else {
		FileSystemInfo info = new FileSystemInfo(mountPoint); 
		FileSystemUsage usage = sigar.getMountedFileSystemUsage(mountPoint);
		// Sigar gives the sizes in kilobytes and Amount converts each one to bytes. Free uses the
		// available figure, and the read and write counters are copied unchanged.
		info.setFree(Amount.of(usage.getAvail(), Data.KB).as(Data.BYTES));
		info.setUsed(Amount.of(usage.getUsed(), Data.KB).as(Data.BYTES));
		info.setTotal(Amount.of(usage.getTotal(), Data.KB).as(Data.BYTES));
		info.setReads(usage.getDiskReads());
		info.setWrites(usage.getDiskWrites());
		info.setReadBytes(usage.getDiskReadBytes());
		info.setWriteBytes(usage.getDiskWriteBytes());
		return info;
	    }
	} catch (SigarException e) {
	    // calling getMountedFileSystemUsage on a drive which is not 
	    // ready (for example the cdrom drive) throws SigarException   
	    if (!"The device is not ready".equals(e.getMessage()))
		logger.debug("Unable to gather file system usage for mount point [" + path + "]", e);
	    return super.getFileSystem(path);
	} catch (IOException e) {
	    // A failure resolving the canonical path is rethrown unchecked instead of falling back.
	    throw Throwables.propagate(e);
	}
    }

    private static boolean isUnderMountPoint(String path, String dirName) {
	// A prefix counts only on a path-component boundary: /homework is not under /home because the
	// next character is 'w'. The root / matches every absolute path because it ends with the
	// separator, and an exact match also counts.
	return path.startsWith(dirName)
		&& (path.length() == dirName.length() || dirName.endsWith(File.separator)
			|| path.charAt(dirName.length()) == File.separatorChar);
    }

}
