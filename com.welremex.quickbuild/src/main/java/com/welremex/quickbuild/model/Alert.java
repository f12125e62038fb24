/*
 * Models a persisted alert with a subject, message, priority, category, the address of the node
 * that raised it, and acknowledgement and fix details. The static of(...) factories fill in
 * defaults step by step, each overload delegating to the next. The last one stamps the local grid
 * node's address as the trigger. copy, the copy constructor and clone carry over the id and the
 * alert and acknowledgement fields, but not the fix fields. toString renders one readable line and
 * adds the acknowledgement only when ackTime is positive.
 */
package com.welremex.quickbuild.model;

import com.google.common.base.Strings;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.grid.Grid;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ForeignKey;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Type;

@Entity
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@ScriptApi
@Table(indexes = {@Index(columnList="ctime", name="ALERT_CTIME"), 
		@Index(columnList="trigger", name="ALERT_TRIGGER")})
public class Alert extends AbstractEntity {

	@SuppressWarnings("unused")
	private static final long serialVersionUID = 1L;
	
	public enum AlertCategory {SYSTEM, METRIC};
	
	public enum AlertPriority {LOW, MEDIUM, HIGH;
		/**
		 * Compares by declaration order, so LOW < MEDIUM < HIGH. For example,
		 * HIGH.higherThan(MEDIUM) is true (2 > 1), while MEDIUM.higherThan(MEDIUM) is false.
		 */
		public boolean higherThan(AlertPriority other) {
			return this.ordinal() > other.ordinal();
		}
	}
	
	// Creation time in epoch milliseconds, taken when the object is constructed; copy overwrites
	// it with the source's time.
	@Column
	private long ctime = System.currentTimeMillis();
	
	@Column(nullable=false)
	private String subject;
	
	@Column(nullable=false, length=255)
	private String trigger;
	
	// Without @Enumerated, JPA stores this enum by its ordinal, while priority is stored by name.
	// Reordering AlertCategory constants would therefore change the meaning of stored rows.
	@Column(nullable=false)
	private AlertCategory category = AlertCategory.SYSTEM;
	
	// Stored by constant name, so renaming a constant affects existing rows, while reordering
	// constants only changes higherThan.
	@Column(nullable=false)
	@Enumerated(EnumType.STRING)
	private AlertPriority priority = AlertPriority.MEDIUM;
	
	@Lob
	@Column(nullable=true, length=1048576)
	private String alertMessage;
	
	// -1 marks an alert that has not been acknowledged; toString treats any value of 0 or less the
	// same way.
	@Column
	private long ackTime = -1;
	
	@Lob
	@Column(nullable=true, length=1048576)
	private String ackMessage;
	
	@Column(nullable=true)
	@Type(type="com.welremex.quickbuild.persistence.DateType")
	private Date fixedAt;
	
	@JoinColumn(nullable=true, foreignKey=@ForeignKey(name="FK_ALERT_FIXED_BY"))
	@ManyToOne
	@Fetch(FetchMode.SELECT)
	private User fixedBy;
	
	@Column
	private boolean fixed; 
	
	// Uses the subject as the message too, at MEDIUM priority.
	public static Alert of(String subject) {
		return of(subject, subject);
	}
	
	public static Alert of(String subject, String message) {
		return of(subject, message, AlertPriority.MEDIUM);		
	}
	
	public static Alert of(String subject, String message, AlertPriority priority) {
		Alert alert = new Alert();
		alert.setAlertMessage(message);
		alert.setSubject(subject);
		alert.setPriority(priority);
		// Records the node that raised the alert. It depends on Grid.instance and its local node
		// being available, so the factories cannot be used before then.
		alert.setTrigger(Grid.instance.getLocalNode().getAddress());
		return alert;
	}

	public Alert() {}
	
	public Alert(Alert otherAlert) {
		copy(otherAlert);
	}
	
	// Copies the id too, so the copy stands for the same persistent row. fixedAt, fixedBy and
	// fixed are not copied and keep the target's values; after new Alert(other) they are null,
	// null and false.
	public void copy(Alert otherAlert) {
		setId(otherAlert.getId());
		this.ctime = otherAlert.ctime;
		this.alertMessage = otherAlert.alertMessage;
		this.subject = otherAlert.subject;
		this.category = otherAlert.category;
		this.priority = otherAlert.priority;
		this.trigger = otherAlert.trigger;
		this.ackMessage = otherAlert.ackMessage;
		this.ackTime = otherAlert.ackTime;
	}
	
	// Builds the result through the copy constructor rather than Object.clone, so the same field
	// subset applies.
	@Override
	public Alert clone() {
		return new Alert(this);
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public String getTrigger() {
		return trigger;
	}

	public void setTrigger(String trigger) {
		this.trigger = trigger;
	}

	public AlertCategory getCategory() {
		return category;
	}

	public void setCategory(AlertCategory category) {
		this.category = category;
	}

	public long getCtime() {
		return ctime;
	}

	public void setCtime(long ctime) {
		this.ctime = ctime;
	}

	public String getAlertMessage() {
		return alertMessage;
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

	public Date getFixedAt() {
		return fixedAt;
	}

	public void setFixedAt(Date fixedAt) {
		this.fixedAt = fixedAt;
	}

	public User getFixedBy() {
		return fixedBy;
	}

	public void setFixedBy(User fixedBy) {
		this.fixedBy = fixedBy;
	}

	public boolean isFixed() {
		return fixed;
	}

	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}
	
	public AlertPriority getPriority() {
		return priority;
	}
	
	public void setPriority(AlertPriority priority) {
		this.priority = priority;
	}
	
	// Returns a new Date on each call, so changing it does not change ctime.
	public Date getCreationDate() {
		return new Date(ctime);
	}

	@Override
	public String toString() {
		StringBuffer finalStr = new StringBuffer();
		finalStr.append("Alert [").append(getSubject()).
				append("] occurred at [").append(new Date(ctime)).
				append("] reported by [").append(trigger).
				append("] with message [").append(alertMessage).append("]");
		// Example: an ackTime of 0 or -1 prints no acknowledgement part. An ack message is
		// appended only when it is neither null nor empty.
		if (ackTime > 0) {
			finalStr.append(", acknowledged at [").append(new Date(ackTime)).append("]");
			if (!Strings.isNullOrEmpty(ackMessage)) 
				finalStr.append(" with message [").append(ackMessage).append("]");
		}
		return finalStr.toString();
	}
	
}
