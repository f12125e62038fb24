package com.welremex.quickbuild.log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Live log entries of a build on a node, with the index from which to request the next ones.
 */
public class LiveLog implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<BuildLogEntryEx> entries = new ArrayList<>();
	
	private int startIndex;

	public List<BuildLogEntryEx> getEntries() {
		return entries;
	}

	public void setEntries(List<BuildLogEntryEx> entries) {
		this.entries = entries;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}
	
}
