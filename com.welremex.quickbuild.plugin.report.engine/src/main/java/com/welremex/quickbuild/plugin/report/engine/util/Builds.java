/*
 * An ArrayList of build fragments that also keeps running counts of successful, failed and
 * cancelled builds, plus a two-way map from build id to list position. The overridden add and
 * remove methods update both, so getBuild can find a build by id without scanning the list.
 * getFrom and getTo return the first and last element, or null when the list is empty.
 */
package com.welremex.quickbuild.plugin.report.engine.util;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.welremex.quickbuild.model.Build;

import java.util.ArrayList;
import java.util.List;

public class Builds extends ArrayList<BuildFragment> {

	private static final long serialVersionUID = 1L;

	private int successes;
	
	private int failed;
	
	private int cancelled;
	
	private BiMap<Long, Integer> indexIdMap = HashBiMap.create();
	
	public Builds() {
		super();
	}

	public Builds(List<BuildFragment> list) {
		super(list);
	}

	public Builds(int size) {
		super(size);
	}

	@Override
	public boolean add(BuildFragment build) {
		boolean b = super.add(build);
		if(b && build!=null) increase(build.getStatus());
		indexIdMap.put(build.getId(), size()-1);
		
		return b;
	}

	public boolean remove(BuildFragment build) {
		// The index must be read before the removal, because afterwards the build is no longer in
		// the list.
		int index = indexOf(build);
		boolean b = super.remove(build);
		if(b && build!=null) decrease(build.getStatus());
		indexIdMap.remove(build.getId());
		if(b) shiftIndexes(index);
		return b;
	}

	@Override
	public BuildFragment remove(int index) {
		BuildFragment b = super.remove(index);
		indexIdMap.inverse().remove(index);
		shiftIndexes(index);

		if (b!=null) decrease(b.getStatus());
		return b;
	}
	
	/**
	 * The builds after a removed index moved down by one, so their ids follow them.
	 */
	private void shiftIndexes(int index) {
		// This runs after the list has shrunk, so the old last index equals size(); removing index
		// 0 from three builds moves the ids at 1 and 2 down to 0 and 1.
		for (int i=index+1; i<=size(); i++) {
			Long id = indexIdMap.inverse().remove(i);
			if(id!=null) indexIdMap.put(id, i-1);
		}
	}
	
	public BuildFragment getBuild(Long id) {
		Integer i = indexIdMap.get(id);
		if(i!=null) return get(i);
		else return null;
	}
	
	public BuildFragment getFrom() {
		if(isEmpty()) return null;
		else return get(0);
	}

	public BuildFragment getTo() {
		if(isEmpty()) return null;
		else return get(size()-1);	
	}

	/**
	 * RECOMMENDED builds count as successes and TIMEOUT builds as cancelled; any other status
	 * leaves every counter unchanged, and decrease mirrors the same grouping.
	 */
	private void increase(Build.Status status) {
		if(status==Build.Status.SUCCESSFUL || status==Build.Status.RECOMMENDED) {
			successes++;
		} else if(status==Build.Status.FAILED) {
			failed++;
		} else if(status==Build.Status.CANCELLED || status==Build.Status.TIMEOUT) {
			cancelled++;
		} 
	}
	
	private void decrease(Build.Status status) {
		if(status==Build.Status.SUCCESSFUL || status==Build.Status.RECOMMENDED) {
			successes--;
		} else if(status==Build.Status.FAILED) {
			failed--;
		} else if(status==Build.Status.CANCELLED || status==Build.Status.TIMEOUT) {
			cancelled--;
		} 
	}
	
	public int getSuccesses() {
		return successes;
	}

	public void setSuccesses(int successes) {
		this.successes = successes;
	}

	public int getFailed() {
		return failed;
	}

	public void setFailed(int failed) {
		this.failed = failed;
	}

	public int getCancelled() {
		return cancelled;
	}

	public void setCancelled(int cancelled) {
		this.cancelled = cancelled;
	}
}
