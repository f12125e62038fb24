/*
 * Reports host, JVM and resource figures using only the JDK: system properties for names and
 * versions, the platform OperatingSystemMXBean for memory, swap, CPU load and process CPU time,
 * and java.io.File for disk space. Bean methods missing from the declared bean interface are
 * reached by name through invokeMethod, so any lookup or call failure surfaces as
 * UnsupportedOperationException. CPU details and all network queries always throw that exception.
 * getDiskUsage and getAvailableProcessors also throw it when getJdkVersion is below 1.6. Disk and
 * file-system figures describe the topmost ancestor of the given path.
 */
package com.welremex.quickbuild.plugin.measurement.core.sysinfo;

import com.google.common.base.Throwables;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.util.ClassUtils;
import com.welremex.quickbuild.util.OsType;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.hyperic.sigar.CpuInfo;

public class JavaSystemInfo implements SystemInfo {

    /**
     * Created once per instance and read by the memory, swap, CPU-load and CPU-time methods.
     */
    final OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();

    public JavaSystemInfo() {
	super();
    }

    @Override
    public boolean isNative() {
	return false;
    }

    @Override
    public long getProcessId() {
	return -1L;
    }

    /**
     * Looks up a no-argument method by name on the object's runtime class and calls it. A missing
     * method or any reflection failure, including an exception thrown by the method itself,
     * becomes UnsupportedOperationException, and callers cast the boxed result.
     */
    private static Object invokeMethod(String methodName, Object object) {
	Method method = ClassUtils.getMethodIfAvailable(object.getClass(), methodName, new Class[0]);
	if (method == null)
	    throw new UnsupportedOperationException("No method [" + methodName
		+ "] found in class " + object.getClass());
	// The old accessibility flag is restored in finally; setAccessible(true) lets the call go
	// through even when the runtime class itself is not public.
	boolean old = method.isAccessible();
	try {
	    method.setAccessible(true);
	    return method.invoke(object);
	} catch (IllegalArgumentException e) {
	    throw new UnsupportedOperationException(e);
	} catch (IllegalAccessException e) {
	    throw new UnsupportedOperationException(e);
	} catch (InvocationTargetException e) {
	    throw new UnsupportedOperationException(e);
	} finally {
	    method.setAccessible(old);
	}
    }

    @Override
    public long getProcessCpuTime() {
	long nanos = (Long) invokeMethod("getProcessCpuTime", osBean);
	// The bean reports nanoseconds, and the conversion truncates to whole milliseconds, e.g.
	// 2,500,000 ns gives 2.
	return TimeUnit.MILLISECONDS.convert(nanos, TimeUnit.NANOSECONDS);
    }

    @Override
    public OsType getOsType() {
	// Lower-cased with Locale.US so the OsType lookup does not depend on the default locale's
	// casing rules.
	String osName = System.getProperty("os.name").toLowerCase(Locale.US);
	return OsType.fromOsName(osName);
    }

    @Override
    public String getOsName() {
	return System.getProperty("os.name");
    }

    @Override
    public String getOsVersion() {
	return System.getProperty("os.version");
    }

    @Override
    public String getOsArch() {
	return System.getProperty("os.arch");
    }

    @Override
    public int getAvailableProcessors() {
	// Versions such as "1.8.0" (parsed as 1.8) and "11.0.2" (parsed as 11.0) pass this check; an
	// unparsable version gives 0 and reaches the exception.
	if (getJdkVersion() >= 1.6) {
	    try {
		Method m = Runtime.class.getMethod("availableProcessors");
		return (Integer) m.invoke(Runtime.getRuntime());
	    } catch (SecurityException e) {
		throw Throwables.propagate(e);
	    } catch (NoSuchMethodException e) {
		throw Throwables.propagate(e);
	    } catch (IllegalArgumentException e) {
		throw Throwables.propagate(e);
	    } catch (IllegalAccessException e) {
		throw Throwables.propagate(e);
	    } catch (InvocationTargetException e) {
		throw Throwables.propagate(e);
	    }
	} else {
	    throw new UnsupportedOperationException("Cannot get available processors");
	}
    }

    @Override
    public String getNodeId() {
	return Grid.instance.getLocalNode().getAddress();
    }

    @Override
    public String getJvmName() {
	return System.getProperty("java.vm.name");
    }

    @Override
    public String getJavaVersion() {
	return System.getProperty("java.version");
    }

    @Override
    public String getJavaVendor() {
	return System.getProperty("java.vendor");
    }

    @Override
    public String getJavaHome() {
	return System.getProperty("java.home");
    }

    /**
     * Keeps the text up to the second dot and parses it as a double. For example, "1.8.0_292"
     * becomes 1.8, "11.0.2" becomes 11.0 and "17" stays 17.0. Null, empty or non-numeric text such
     * as "9-ea" gives 0.
     */
    private static double parse(String version) {
	if (version == null || version.length() == 0)
	    return 0;
	try {
	    int fd = version.indexOf('.');
	    int sd = version.indexOf('.', fd + 1);
	    if (sd > 0)
		version = version.substring(0, sd);
	    return Double.parseDouble(version);
	} catch (NumberFormatException e) {
	    return 0;
	}
    }

    public static double getJdkVersion() {
	return parse(System.getProperty("java.version"));
    }

    @Override
    public MemoryUsage getMemoryUsage() {
	long total = (Long) invokeMethod("getTotalPhysicalMemorySize", osBean);
	long frees = (Long) invokeMethod("getFreePhysicalMemorySize", osBean);
	MemoryUsage mem = new MemoryUsage();
	mem.setTotal(total);
	mem.setFree(frees);
	// Used is derived from the other two figures, e.g. total 16,000 and free 4,000 give used
	// 12,000.
	mem.setUsed(total - frees);
	return mem;
    }

    @Override
    public SwapUsage getSwapUsage() {
	long totals = (Long) invokeMethod("getTotalSwapSpaceSize", osBean);
	long frees = (Long) invokeMethod("getFreeSwapSpaceSize", osBean);
	SwapUsage swap = new SwapUsage();
	swap.setTotal(totals);
	swap.setFree(frees);
	swap.setUsed(totals - frees);
	return swap;
    }

    @Override
    public DiskUsage getDiskUsage(File path) {
	if (getJdkVersion() >= 1.6) {
	    File root = path;
	    // Climbs to the topmost ancestor, e.g. /home/u/build becomes /, so the figures describe
	    // that root's volume rather than a volume mounted below it.
	    while (root.getParentFile() != null) {
		root = root.getParentFile();
	    }
	    DiskUsage disk = new DiskUsage(root.getAbsolutePath());
	    disk.setTotal(root.getTotalSpace());
	    disk.setFree(root.getUsableSpace());
	    disk.setUsed(root.getTotalSpace() - root.getUsableSpace());
	    return disk;
	} else {
	    throw new UnsupportedOperationException("Cannot get disk info");
	}
    }

    @Override
    public CpuInfo[] getCpuInfoList() {
	throw new UnsupportedOperationException("Cannot get cpu info");
    }

    @Override
    public CpuUsage getCpuUsage() {
	// The JDK tells the recent whole-system load only (negative while it is not known yet).
	double load = (Double) invokeMethod("getSystemCpuLoad", osBean);
	if (load < 0)
	throw new UnsupportedOperationException("Cannot get cpu percentage");
	CpuUsage usage = new CpuUsage();
	// Idle is the complement of the load, e.g. a load of 0.25 gives idle 0.75.
	usage.setCombined(load);
	usage.setIdle(1 - load);
	return usage;
    }

    @Override
    public NetworkStats getNetworkUsage() {
	throw new UnsupportedOperationException("Cannot get network usage");
    }

    @Override
    public List<NetworkAdapterInfo> getAllNetworkAdapters() {
	throw new UnsupportedOperationException("Cannot get network adapter info");
    }

    @Override
    public NetworkAdapterStats getNetworkAdapterStats(String name) {
	throw new UnsupportedOperationException("Cannot get stats for network interface ["
	    + name + "]");
    }

    @Override
    public List<FileSystemInfo> getFileSystems() {
	// Returns a single entry, for the root above the Bootstrap install directory.
	return Collections.singletonList(getFileSystem(Bootstrap.installDir.getAbsolutePath()));
    }

    @Override
    public FileSystemInfo getFileSystem(String path) {
	File root = new File(path);
	while (root.getParentFile() != null) {
	    root = root.getParentFile();
	}
	try {
	    // The canonical root path names the entry; an IOException while resolving it is rethrown
	    // unchecked through Throwables.propagate.
	    FileSystemInfo disk = new FileSystemInfo(root.getCanonicalPath());
	    disk.setTotal(root.getTotalSpace());
	    disk.setFree(root.getUsableSpace());
	    disk.setUsed(root.getTotalSpace() - root.getFreeSpace());
	    return disk;
	} catch (IOException e) {
	    throw Throwables.propagate(e);
	}
    }

}
