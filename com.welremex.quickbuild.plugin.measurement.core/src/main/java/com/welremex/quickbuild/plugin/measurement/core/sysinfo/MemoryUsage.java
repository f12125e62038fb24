/*
 * Memory sizes, either left for setters (as JavaSystemInfo fills them) or taken from a Sigar Mem
 * snapshot using its actual used and free figures; toString prefixes "Memory: ".
 */
package com.welremex.quickbuild.plugin.measurement.core.sysinfo;

import org.hyperic.sigar.Mem;

public class MemoryUsage extends SpaceUsage {

    private static final long serialVersionUID = 1L;

    public MemoryUsage() {
	super();
    }

    public MemoryUsage(Mem mem) {
	setTotal(mem.getTotal());
	setUsed(mem.getActualUsed());
	setFree(mem.getActualFree());
    }

    @Override
    public String toString() {
	return new StringBuffer("Memory: ").append(super.toString()).toString();
    }

}
