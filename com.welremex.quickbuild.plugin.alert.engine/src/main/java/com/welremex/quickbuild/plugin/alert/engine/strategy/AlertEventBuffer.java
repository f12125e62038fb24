package com.welremex.quickbuild.plugin.alert.engine.strategy;

import com.welremex.quickbuild.util.RingBuffer;

/**
 * This buffer keeps the latest events of an alert for
 * later applying the strategies.
 * 
 */
public class AlertEventBuffer extends RingBuffer<AlertEvent> {
	public AlertEventBuffer() {
		// The capacity of 1024 matches the largest check count that the strategies' @Range allows.
		super(new AlertEvent.AlertEventFactory(), 1024);
	}
	
	/**
	 * Use this method to explicitly set ring buffer event type to {@link AlertEvent.EventType#UNSET}.
	 * <p>
	 * For example, after you trigger the alert for case
	 * "if condition set is true 5 consecutive times", if you do not call 
	 * this method, at the next check moment, the alert will be triggerred
	 * again immediately since the last 5 event types are still {@link AlertEvent.EventType#MATCH}.
	 * 
	 * @param recent
	 * 			number of recent times are evaluated and no longer needed.
	 */
	public void resetLastN(int recent) {
		// Walks back from the cursor, newest event first. A recent of 0 or less changes nothing.
		long seq = getCursor();
		for (int i = 0; i < recent; i++) {
			AlertEvent e = get(seq - i);
			e.setEventType(AlertEvent.EventType.UNSET);
		}
	}
}
