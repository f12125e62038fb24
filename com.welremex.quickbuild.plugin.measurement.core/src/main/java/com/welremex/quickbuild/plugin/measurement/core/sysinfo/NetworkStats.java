/*
 * Serializable snapshot of network counts: four connection totals plus an array of per-TCP-state
 * counts, filled from a Sigar NetStat or through setters. The named state getters read fixed slots
 * 1 to 13 of that array; slot 0 has no getter. toString reports the totals and seven of the state
 * counts.
 */
package com.welremex.quickbuild.plugin.measurement.core.sysinfo;

import com.google.common.base.Objects;

import java.io.Serializable;

import org.hyperic.sigar.NetStat;

public class NetworkStats implements Serializable  {

	private static final long serialVersionUID = 1L;

	private int allInboundTotal;
	private int allOutboundTotal;
	private int tcpInboundTotal;
    private int tcpOutboundTotal;
    /**
     * Starts as 14 zeros so the state getters work on an empty instance. An array set later needs
     * at least 14 entries, or the higher getters throw ArrayIndexOutOfBoundsException.
     */
    private int[] tcpStates = new int[14];

	public NetworkStats() {
	}

	public NetworkStats(NetStat stat) {
		this.allInboundTotal = stat.getAllInboundTotal();
		this.allOutboundTotal= stat.getAllOutboundTotal();
		this.tcpInboundTotal = stat.getTcpInboundTotal();
        this.tcpOutboundTotal = stat.getTcpOutboundTotal();
        this.tcpStates = stat.getTcpStates();
	}

    public int getAllInboundTotal() {
        return allInboundTotal;
    }

    public void setAllInboundTotal(int allInboundTotal) {
        this.allInboundTotal = allInboundTotal;
    }

    public int getAllOutboundTotal() {
        return allOutboundTotal;
    }

    public void setAllOutboundTotal(int allOutboundTotal) {
        this.allOutboundTotal = allOutboundTotal;
    }

    public int getTcpInboundTotal() {
        return tcpInboundTotal;
    }

    public void setTcpInboundTotal(int tcpInboundTotal) {
        this.tcpInboundTotal = tcpInboundTotal;
    }

    public int getTcpOutboundTotal() {
        return tcpOutboundTotal;
    }

    public void setTcpOutboundTotal(int tcpOutboundTotal) {
        this.tcpOutboundTotal = tcpOutboundTotal;
    }

    public int[] getTcpStates() {
        return tcpStates;
    }

    public void setTcpStates(int[] tcpStates) {
        this.tcpStates = tcpStates;
    }
    
    /**
     * The slot numbers here and below decide which count each name reports, and toString reads
     * through these getters, so it follows any change to them.
     */
    public int getTcpEstablished() {
		return tcpStates[1];
	}

	public int getTcpSynSent() {
		return tcpStates[2];
	}

	public int getTcpSynRecv() {
		return tcpStates[3];
	}

	public int getTcpFinWait1() {
		return tcpStates[4];
	}

	public int getTcpFinWait2() {
		return tcpStates[5];
	}

	public int getTcpTimeWait() {
		return tcpStates[6];
	}

	public int getTcpClose() {
		return tcpStates[7];
	}

	public int getTcpCloseWait() {
		return tcpStates[8];
	}

	public int getTcpLastAck() {
		return tcpStates[9];
	}

	public int getTcpListen() {
		return tcpStates[10];
	}

	public int getTcpClosing() {
		return tcpStates[11];
	}

	public int getTcpIdle() {
		return tcpStates[12];
	}

	public int getTcpBound() {
		return tcpStates[13];
	}	

	@Override
	public String toString() {
		return Objects.toStringHelper(this)
		        .add("tcpInboundTotal", tcpInboundTotal)
		        .add("tcpOutboundTotal", tcpOutboundTotal)
				.add("allInboundTotal", allInboundTotal)
				.add("allOutboundTotal", allOutboundTotal)
				.add("tcpEstablished", getTcpEstablished())
				.add("tcpSynSent", getTcpSynSent())
				.add("tcpSynRecv", getTcpSynRecv())
				.add("tcpFinWait1", getTcpFinWait1())
				.add("tcpFinWait2", getTcpFinWait2())
				.add("tcpIdle", getTcpIdle())
				.add("tcpBound", getTcpBound())
				.toString();
	}
	
}
