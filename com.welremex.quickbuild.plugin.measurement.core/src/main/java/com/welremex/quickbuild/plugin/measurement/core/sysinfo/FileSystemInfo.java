package com.welremex.quickbuild.plugin.measurement.core.sysinfo;

/**
 * Size and I/O counters of a mounted file system. Counters not known on the platform stay -1.
 */
public class FileSystemInfo extends SpaceUsage {

    private static final long serialVersionUID = 1L;

    private final String mountPoint;

    private long reads = -1;

    private long writes = -1;

    private long readBytes = -1;

    private long writeBytes = -1;

    public FileSystemInfo(String mountPoint) {
	this.mountPoint = mountPoint;
    }

    public String getMountPoint() {
	return mountPoint;
    }

    /**
     * The used share of the space available to users (used plus free), as a ratio from 0 to 1.
     */
    @Override
    public double getUsedPercent() {
	long avail = getUsed() + getFree();
	if (avail <= 0)
	    return 0;
	return (double) getUsed() / avail;
    }

    public long getReads() {
	return reads;
    }

    public void setReads(long reads) {
	this.reads = reads;
    }

    public long getWrites() {
	return writes;
    }

    public void setWrites(long writes) {
	this.writes = writes;
    }

    public long getReadBytes() {
	return readBytes;
    }

    public void setReadBytes(long readBytes) {
	this.readBytes = readBytes;
    }

    public long getWriteBytes() {
	return writeBytes;
    }

    public void setWriteBytes(long writeBytes) {
	this.writeBytes = writeBytes;
    }

    @Override
    public String toString() {
	return new StringBuffer("FileSystem ").append(mountPoint).append(": ").append(super.toString()).toString();
    }

}
