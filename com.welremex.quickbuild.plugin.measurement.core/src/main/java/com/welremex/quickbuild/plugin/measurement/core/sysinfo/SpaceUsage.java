package com.welremex.quickbuild.plugin.measurement.core.sysinfo;

import java.io.Serializable;

/**
 * Total, used and free size of a memory, swap or disk space, in bytes.
 */
public class SpaceUsage implements Serializable {

    private static final long serialVersionUID = 1L;

    private long total;

    private long used;

    private long free;

    public SpaceUsage() {
    }

    public long getTotal() {
	return total;
    }

    public void setTotal(long total) {
	this.total = total;
    }

    public long getUsed() {
	return used;
    }

    public void setUsed(long used) {
	this.used = used;
    }

    public long getFree() {
	return free;
    }

    public void setFree(long free) {
	this.free = free;
    }

    /**
     * The used share of the total as a ratio from 0 to 1; 0 when the total is unknown.
     */
    public double getUsedPercent() {
	if (total <= 0)
	    return 0;
	return (double) used / total;
    }

    @Override
    public String toString() {
	return new StringBuffer("total=").append(total).append(", used=").append(used)
	    .append(", free=").append(free).toString();
    }

}
