/*
 * Keeps recent alerts in a RingBuffer of 1024 preallocated Alert slots. addAll copies each alert
 * with a positive ctime into the next slot and publishes it. getLastN skips slots with no subject
 * and returns clones, so callers never hold slot objects that later writes overwrite.
 */
package com.welremex.quickbuild.monitor.model;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.util.RingBuffer;

import java.util.Collection;
import java.util.List;

public class AlertRingBuffer extends RingBuffer<Alert>{

	static class AlertEventFactory implements EventFactory<Alert> {
		public Alert newInstance(){
			return new Alert();
		}
	}
	
	public AlertRingBuffer() {
		super(new AlertEventFactory(), 1024);
	}
	
	public List<Alert> getLastN(int n) {
		List<Alert> alerts = super.getLastN(n);
		List<Alert> result = Lists.newArrayList();
		for (Alert each:alerts) {
			if (!Strings.isNullOrEmpty(each.getSubject()))
				result.add(each.clone());
		}
		return result;
	}
	
	private void add(Alert alert) {
		long seq = next();
		// The slot's own Alert is overwritten in place with copy before publish.
		Alert cur = get(seq);		
		cur.copy(alert);
		publish(seq);
	}
	
	public void addAll(Collection<Alert> alerts) {
		for (Alert each:alerts) {
			if (each.getCtime()>0)
				add(each);
		}
	}
}
