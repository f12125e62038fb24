/*
 * Keeps recent builds in a RingBuffer of 1024 preallocated BuildFragment slots and judges recent
 * health from them. addAll copies each build's fields into the next slot and publishes it.
 * getLastN drops slots without a build id, and getStatus reduces a window of the latest builds to
 * FAILED or SUCCESSFUL.
 */
package com.welremex.quickbuild.monitor.model;

import com.welremex.quickbuild.monitor.model.BuildFragment.Status;
import com.welremex.quickbuild.util.RingBuffer;

import java.util.Iterator;
import java.util.List;

public class BuildRingBuffer extends RingBuffer<BuildFragment>{

	static class BuildEventFactory implements EventFactory<BuildFragment> {
		public BuildFragment newInstance(){
			return new BuildFragment();
		}
	}
	
	public BuildRingBuffer() {
		super(new BuildEventFactory(), 1024);
	}
	
	/**
	 * Copies field by field into the slot's existing object instead of storing the given build, so
	 * the preallocated objects are reused.
	 */
	private void add(BuildFragment build) {
		long seq = next();
		BuildFragment cur = get(seq);		
		cur.setBeginDate(build.getBeginDate());
		cur.setBuildId(build.getBuildId());
		cur.setConfigurationPath(build.getConfigurationPath());
		cur.setDuration(build.getDuration());
		cur.setEndDate(build.getEndDate());
		cur.setScheduled(build.isScheduled());
		cur.setStatus(build.getStatus());
		cur.setTriggeredBy(build.getTriggeredBy());
		cur.setVersion(build.getVersion());
		publish(seq);
	}

	/**
	 * Slots never written still have a null build id and are removed here.
	 */
	public List<BuildFragment> getLastN(int n){
		List<BuildFragment> builds = super.getLastN(n);
		Iterator<BuildFragment> it = builds.iterator();
		while (it.hasNext()) {
			BuildFragment each = it.next();
			if (each.getBuildId() == null) {
				it.remove();
			}
		}
		return builds;
	}
	
	public List<BuildFragment> getAll(){
		// Integer.MAX_VALUE asks for every build the buffer holds.
		return getLastN(Integer.MAX_VALUE);
	}
	
	public void addAll(List<BuildFragment> list) {
		for (BuildFragment each:list) {
			add(each);
		}
	}	
	
	/**
	 * Any FAILED or CANCELLED build in the window gives FAILED; an empty window gives SUCCESSFUL.
	 * With slide 3 and latest statuses SUCCESSFUL, CANCELLED, SUCCESSFUL, the result is FAILED.
	 * Slide 0 uses whatever getLastN(0) returns.
	 */
	public Status getStatus(int slide) {
		List<BuildFragment> builds = getLastN(slide);
		List<BuildFragment> window;
		if (slide==0 || builds.size()<=slide) 
			window = builds;
		else 
			window = builds.subList(builds.size() - slide, builds.size());
		
		for (BuildFragment build:window) {
			if (build.getStatus() == Status.FAILED
					|| build.getStatus() == Status.CANCELLED)
				return Status.FAILED;
		}
		
		return Status.SUCCESSFUL;
	}
}
