/*
 * Swap sizes plus page-in and page-out counts, built empty for the JDK fallback or from a Sigar
 * Swap snapshot; toString appends both counts to the inherited text.
 */
package com.welremex.quickbuild.plugin.measurement.core.sysinfo;

import org.hyperic.sigar.Swap;

public class SwapUsage extends SpaceUsage {

    private static final long serialVersionUID = 1L;

    /**
     * Stays -1 when nothing sets it, as with the no-argument constructor, since JavaSystemInfo
     * never sets the paging counts.
     */
    private long pageIn = -1;

    private long pageOut = -1;

    public SwapUsage() {
	super();
    }

    public SwapUsage(Swap swap) {
	setTotal(swap.getTotal());
	setFree(swap.getFree());
	setUsed(swap.getUsed());
	setPageIn(swap.getPageIn());
	setPageOut(swap.getPageOut());
    }

    public long getPageIn() {
	return pageIn;
    }

    public void setPageIn(long pageIn) {
	this.pageIn = pageIn;
    }

    public long getPageOut() {
	return pageOut;
    }

    public void setPageOut(long pageOut) {
	this.pageOut = pageOut;
    }

    @Override
    public String toString() {
	return new StringBuffer("Swap: ").append(super.toString()).append(", pageIn=")
	    .append(pageIn).append(", pageOut=").append(pageOut).toString();
    }

}
