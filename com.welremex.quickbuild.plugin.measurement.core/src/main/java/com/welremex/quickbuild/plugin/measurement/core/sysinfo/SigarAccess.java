package com.welremex.quickbuild.plugin.measurement.core.sysinfo;

import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarProxy;
import org.hyperic.sigar.SigarProxyCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The process wide Sigar access, caching each figure for a second. Sigar needs its native
 * library (found through the "org.hyperic.sigar.path" property); where it cannot be loaded the
 * JDK-only {@link JavaSystemInfo} is used instead, see {@link #createSystemInfo()}.
 */
public class SigarAccess {

    private static final Logger logger = LoggerFactory.getLogger(SigarAccess.class);

    private static final int CACHE_EXPIRE_MILLIS = 1000;

    private static SigarProxy sigar;

    private static Boolean available;

    private SigarAccess() {
    }

    public static synchronized SigarProxy getSigar() {
	if (sigar == null)
	    sigar = SigarProxyCache.newInstance(new Sigar(), CACHE_EXPIRE_MILLIS);
	return sigar;
    }

    /**
     * Whether the native library loads and answers; checked once.
     */
    public static synchronized boolean isAvailable() {
	if (available == null) {
	    try {
		getSigar().getPid();
		available = true;
	    } catch (Throwable e) {
		logger.info("Sigar native library not available, using JDK system information: " + e.getMessage());
		available = false;
	    }
	}
	return available;
    }

    /**
     * The Sigar backed system information where Sigar is available, else the JDK-only one.
     */
    public static SystemInfo createSystemInfo() {
	if (isAvailable())
	    return new NativeSystemInfo();
	else
	    return new JavaSystemInfo();
    }

}
