package com.welremex.quickbuild.plugin.alert.engine.strategy;

import com.welremex.quickbuild.util.RingBuffer;

public class AlertEvent {
	public static enum EventType {
		/**
		 * Event carries no evaluation result.
		 */
		UNSET,
		
		/**
		 * Condition evaluates to false.
		 */
		UNMATCH,
		
		/**
		 * Condition evaluates to true.
		 */
		MATCH
	}
	
	/**
	 * Starts UNSET so buffer slots that were never written count as having no result, and the
	 * strategies do not fire on them.
	 */
	private EventType eventType = EventType.UNSET;

	public static class AlertEventFactory implements RingBuffer.EventFactory<AlertEvent> {

		@Override
		public AlertEvent newInstance() {
			return new AlertEvent();
		}
		
	}

	/**
	 * @return the eventType
	 */
	public EventType getEventType() {
		return eventType;
	}

	/**
	 * @param eventType the eventType to set
	 */
	public void setEventType(EventType eventType) {
		this.eventType = eventType;
	}
}
