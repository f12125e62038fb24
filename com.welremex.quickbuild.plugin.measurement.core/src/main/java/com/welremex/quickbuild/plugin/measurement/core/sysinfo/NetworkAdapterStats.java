/*
 * Freezes one reading of an interface's rx and tx counters and its link speed from a Sigar
 * NetInterfaceStat into final fields. The snapshot is immutable and serializable.
 */
package com.welremex.quickbuild.plugin.measurement.core.sysinfo;

import java.io.Serializable;

import org.hyperic.sigar.NetInterfaceStat;

/**
 * Traffic counters of a network interface since it came up.
 */
public class NetworkAdapterStats implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long rxBytes;

    private final long rxPackets;

    private final long rxErrors;

    private final long rxDropped;

    private final long txBytes;

    private final long txPackets;

    private final long txErrors;

    private final long txDropped;

    private final long speed;

    /**
     * The counters are cumulative, so a rate needs two snapshots taken at known times. For
     * example, rxBytes of 5000 and then 8000 one second later gives 3000 bytes per second.
     */
    public NetworkAdapterStats(NetInterfaceStat stat) {
	this.rxBytes = stat.getRxBytes();
	this.rxPackets = stat.getRxPackets();
	this.rxErrors = stat.getRxErrors();
	this.rxDropped = stat.getRxDropped();
	this.txBytes = stat.getTxBytes();
	this.txPackets = stat.getTxPackets();
	this.txErrors = stat.getTxErrors();
	this.txDropped = stat.getTxDropped();
	this.speed = stat.getSpeed();
    }

    public long getRxBytes() {
	return rxBytes;
    }

    public long getRxPackets() {
	return rxPackets;
    }

    public long getRxErrors() {
	return rxErrors;
    }

    public long getRxDropped() {
	return rxDropped;
    }

    public long getTxBytes() {
	return txBytes;
    }

    public long getTxPackets() {
	return txPackets;
    }

    public long getTxErrors() {
	return txErrors;
    }

    public long getTxDropped() {
	return txDropped;
    }

    public long getSpeed() {
	return speed;
    }

}
