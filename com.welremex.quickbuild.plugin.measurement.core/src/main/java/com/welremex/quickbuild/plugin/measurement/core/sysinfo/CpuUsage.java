/*
 * Holds one snapshot of CPU time shares as a plain serializable bean. It can be filled from a
 * Sigar CpuPerc in one step, or built empty and filled field by field through the setters.
 */
package com.welremex.quickbuild.plugin.measurement.core.sysinfo;

import java.io.Serializable;

import org.hyperic.sigar.CpuPerc;

/**
 * Shares of CPU time as ratios from 0 to 1: user, system, nice, idle, I/O wait and the combined
 * busy share.
 */
public class CpuUsage implements Serializable {

    private static final long serialVersionUID = 1L;

    private double user;

    private double sys;

    private double nice;

    private double idle;

    private double wait;

    private double combined;

    /**
     * Leaves every share at 0 until the setters fill it in.
     */
    public CpuUsage() {
    }

    /**
     * Copies each share once, as a double, so later changes to the CpuPerc object are not seen
     * here.
     */
    public CpuUsage(CpuPerc perc) {
	this.user = perc.getUser();
	this.sys = perc.getSys();
	this.nice = perc.getNice();
	this.idle = perc.getIdle();
	this.wait = perc.getWait();
	this.combined = perc.getCombined();
    }

    public double getUser() {
	return user;
    }

    public void setUser(double user) {
	this.user = user;
    }

    public double getSys() {
	return sys;
    }

    public void setSys(double sys) {
	this.sys = sys;
    }

    public double getNice() {
	return nice;
    }

    public void setNice(double nice) {
	this.nice = nice;
    }

    public double getIdle() {
	return idle;
    }

    public void setIdle(double idle) {
	this.idle = idle;
    }

    public double getWait() {
	return wait;
    }

    public void setWait(double wait) {
	this.wait = wait;
    }

    public double getCombined() {
	return combined;
    }

    public void setCombined(double combined) {
	this.combined = combined;
    }

    @Override
    public String toString() {
	// Only combined, user, sys and idle are printed, so nice and wait do not show up in logs that
	// use this string.
	return new StringBuffer("Cpu: combined=").append(combined).append(", user=").append(user)
	    .append(", sys=").append(sys).append(", idle=").append(idle).toString();
    }

}
