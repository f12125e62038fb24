/*
 * Copies the configuration of one network interface out of a Sigar NetInterfaceConfig into final
 * fields at construction. The result is an immutable, serializable copy that is read only through
 * getters.
 */
package com.welremex.quickbuild.plugin.measurement.core.sysinfo;

import java.io.Serializable;

import org.hyperic.sigar.NetInterfaceConfig;

/**
 * Configuration of a network interface: name, description, type, addresses and MTU.
 */
public class NetworkAdapterInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String description;

    private final String type;

    private final String address;

    private final String netmask;

    private final String hwaddr;

    private final long mtu;

    /**
     * Every field is read once here, so later changes to the interface's configuration are not
     * reflected in this object.
     */
    public NetworkAdapterInfo(NetInterfaceConfig config) {
	this.name = config.getName();
	this.description = config.getDescription();
	this.type = config.getType();
	this.address = config.getAddress();
	this.netmask = config.getNetmask();
	this.hwaddr = config.getHwaddr();
	this.mtu = config.getMtu();
    }

    public String getName() {
	return name;
    }

    public String getDescription() {
	return description;
    }

    public String getType() {
	return type;
    }

    public String getAddress() {
	return address;
    }

    public String getNetmask() {
	return netmask;
    }

    public String getHwaddr() {
	return hwaddr;
    }

    public long getMtu() {
	return mtu;
    }

    @Override
    public String toString() {
	// Only the name and address are shown. A null address prints as the text "null" through string
	// concatenation.
	return name + " (" + address + ")";
    }

}
