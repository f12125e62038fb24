/*
 * Holds the total, free and used space of one disk together with the path it was measured for. The
 * sizes are filled either later through the inherited setters or at once from a Sigar
 * FileSystemUsage, and toString prefixes the inherited text with "Disk: ".
 */
package com.welremex.quickbuild.plugin.measurement.core.sysinfo;

import org.hyperic.sigar.FileSystemUsage;

public class DiskUsage extends SpaceUsage {

    private static final long serialVersionUID = 1L;

    private final String path;

    public DiskUsage(String path) {
	this.path = path;
    }

    public DiskUsage(String path, FileSystemUsage usage) {
	this.path = path;
	setTotal(usage.getTotal());
	setFree(usage.getFree());
	setUsed(usage.getUsed());
    }

    public String getPath() {
	return path;
    }

    @Override
    public String toString() {
	return new StringBuffer("Disk: ").append(super.toString()).toString();
    }

}
