package com.welremex.quickbuild.log;

/**
 * Compared to {@link BuildLogEntry}, this class provides a nanos property which 
 * can be used to identify the entry in addition to date.
 *
 */
public class BuildLogEntryEx extends BuildLogEntry {

	private static final long serialVersionUID = 1L;
	
	private Long nanos;
	
	public BuildLogEntryEx(BuildLogEntryEx entry) {
		setDate(entry.getDate());
		setLogLevel(entry.getLogLevel());
		setMessage(entry.getMessage());
		setNanos(entry.getNanos());
		setNodeAddress(entry.getNodeAddress());
		setStackTrace(entry.getStackTrace());
		setStepPath(entry.getStepPath());
	}
	
	public BuildLogEntryEx(BuildLogEntry entry) {
		setDate(entry.getDate());
		setLogLevel(entry.getLogLevel());
		setMessage(entry.getMessage());
		setNodeAddress(entry.getNodeAddress());
		setStackTrace(entry.getStackTrace());
		setStepPath(entry.getStepPath());
		
		setNanos(System.nanoTime());
	}
	
	public Long getNanos() {
		return nanos;
	}

	public void setNanos(Long nanos) {
		this.nanos = nanos;
	}

}
