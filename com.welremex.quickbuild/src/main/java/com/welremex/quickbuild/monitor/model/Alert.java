/*
 * A mutable record of one monitoring alert, holding its creation time, trigger, priority, subject,
 * message and acknowledgement. An alert is built from an XML element by fromXML, or copied field
 * by field by copy, which the ring buffer uses to refill its reusable slots. Equality and hash
 * code depend only on id, so all alerts with a null id are equal. The times ctime and ackTime use
 * -1 to mean unset.
 */
package com.welremex.quickbuild.monitor.model;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.util.Date;

import org.dom4j.Element;

public class Alert {
	
	/**
	 * Priorities are ordered by declaration, so higherThan compares ordinals:
	 * HIGH.higherThan(MEDIUM) is true because 2 > 1, and equal priorities give false.
	 */
	public enum AlertPriority {
		LOW, MEDIUM, HIGH;
		
		public boolean higherThan(AlertPriority other) {
			return ordinal()>other.ordinal();
		}
	}
	
	private Long id;
	/**
	 * -1 means unset; AlertRingBuffer.addAll drops alerts whose ctime is not positive.
	 */
	private long ctime = -1;
	
	private String trigger;
	
	private AlertPriority priority = AlertPriority.MEDIUM;
	
	private String subject;
	
	private String alertMessage;
	
	/**
	 * -1 means not acknowledged; toString reports an acknowledgement only when this is positive.
	 */
	private long ackTime = -1;
	
	private String ackMessage;
	
	public Alert() {
		
	}
	
	public Alert(Alert alert) {
		copy(alert);
	}
	
	/**
	 * Overwrites every field of this alert, id included, so a reused buffer slot takes on the
	 * other alert's identity.
	 */
	public void copy(Alert other) {
		setId(other.getId());
		ctime = other.ctime;
		alertMessage = other.alertMessage;
		subject = other.subject;
		priority = other.priority;
		trigger = other.trigger;
		ackMessage = other.ackMessage;
		ackTime = other.ackTime;
	}

	/**
	 * Builds a new Alert through the copy constructor instead of Object.clone, so the class needs
	 * no Cloneable.
	 */
	public Alert clone() {
		return new Alert(this);
	}
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}


	public long getCtime() {
		return ctime;
	}

	public void setCtime(long ctime) {
		this.ctime = ctime;
	}

	public String getTrigger() {
		return trigger;
	}

	public void setTrigger(String trigger) {
		this.trigger = trigger;
	}

	public AlertPriority getPriority() {
		return priority;
	}

	public void setPriority(AlertPriority priority) {
		this.priority = priority;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getAlertMessage() {
		// A null message reads as an empty string, so label code can display it directly.
		return alertMessage==null?"":alertMessage;
	}

	public void setAlertMessage(String alertMessage) {
		this.alertMessage = alertMessage;
	}

	public long getAckTime() {
		return ackTime;
	}

	public void setAckTime(long ackTime) {
		this.ackTime = ackTime;
	}

	public String getAckMessage() {
		return ackMessage;
	}

	public void setAckMessage(String ackMessage) {
		this.ackMessage = ackMessage;
	}
	
	/**
	 * The id is optional, but ctime, priority and ackTime are required. A missing number makes
	 * Long.valueOf throw NumberFormatException, and priority must match a constant name exactly,
	 * e.g. "HIGH".
	 */
	public static Alert fromXML(Element node) {
		Alert alert = new Alert();

		String id = node.elementTextTrim("id");
		if (id!=null && id.length()>0)
			alert.setId(Long.valueOf(node.elementTextTrim("id")));

		alert.setCtime(Long.valueOf(node.elementTextTrim("ctime")));
		alert.setTrigger(node.elementTextTrim("trigger"));
		alert.setPriority(AlertPriority.valueOf(node.elementTextTrim("priority")));
		alert.setSubject(node.elementTextTrim("subject"));
		alert.setAlertMessage(node.elementTextTrim("alertMessage"));
		alert.setAckTime(Long.valueOf(node.elementTextTrim("ackTime")));
		alert.setAckMessage(node.elementTextTrim("ackMessage"));
		
		return alert;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Alert [").append(getSubject()).append("] occurred at [")
		.append(new Date(ctime)).append("] reported by [")
		.append(trigger).append("] with message [")
		.append(alertMessage).append("]");
		
		// The acknowledgement suffix appears only when ackTime is positive, and its message only
		// when that message is non-empty.
		if (ackTime>0) {
			sb.append(", acknowledged at [")
			.append(new Date(ackTime)).append("]");
			if (!Strings.isNullOrEmpty(ackMessage)) {
				sb.append(" with message [")
				.append(ackMessage).append("]");
			}
		} 
			
		return sb.toString();
	}

	/**
	 * Hash code and equality both depend on id alone, so changing the id through setId changes the
	 * hash of an alert already placed in a hash set.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(getId());
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if (! (other instanceof Alert)) {
			return false;
		} else {
			
			Alert rhs = (Alert) other;
			return Objects.equal(getId(), rhs.getId());
		}
	}
}
