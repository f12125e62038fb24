/*
 * Holds one finished build's id, version, configuration path, status, times, duration and
 * requester, filled by fromXML from a build element of the notification feed. fromXML reads each
 * value through the setters, and it works out the duration from the two dates when the feed gives
 * none. getNotifierTitle, getNotifierMessage and getNotificationType turn the status into text and
 * a NotificationType, and they treat a null status as a finished build.
 */
package com.welremex.quickbuild.monitor.model;

import com.welremex.quickbuild.monitor.notifier.Notifier.NotificationType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.dom4j.Element;

/**
 * The part of a finished build the tray monitor shows, read from the server's notification feed.
 */
public class BuildFragment {
	
	/**
	 * Same names as the server's build status.
	 */
	public enum Status {
		SUCCESSFUL, RECOMMENDED, FAILED, CANCELLED, TIMEOUT, RUNNING
	}
	
	private Long buildId;
	
	private String version;
	
	private String configurationPath;
	
	private Status status;
	
	private Date beginDate;
	
	private Date endDate;
	
	private Long duration;
	
	private boolean scheduled;
	
	private String triggeredBy;

	public Long getBuildId() {
		return buildId;
	}

	public void setBuildId(Long buildId) {
		this.buildId = buildId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getConfigurationPath() {
		return configurationPath;
	}

	public void setConfigurationPath(String configurationPath) {
		this.configurationPath = configurationPath;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Date getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Long getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public boolean isScheduled() {
		return scheduled;
	}

	public void setScheduled(boolean scheduled) {
		this.scheduled = scheduled;
	}

	public String getTriggeredBy() {
		return triggeredBy;
	}

	public void setTriggeredBy(String triggeredBy) {
		this.triggeredBy = triggeredBy;
	}
	
	/**
	 * Path of the build page, to be appended to the server URL.
	 */
	public String getUrl() {
		return "/build/" + buildId;
	}
	
	/**
	 * With version "2.1" and status FAILED the title is "Build 2.1 failed"; with a null status it
	 * is "Build 2.1 finished".
	 */
	public String getNotifierTitle() {
		return "Build " + version + " " + (status != null? status.name().toLowerCase(): "finished");
	}
	
	public String getNotifierMessage() {
		return "Build " + version + " of " + configurationPath + " is " 
				+ (status != null? status.name().toLowerCase(): "finished") + ".";
	}
	
	public NotificationType getNotificationType() {
		// A build with no status gets WARNING, and so do CANCELLED and RUNNING through the default
		// branch.
		if (status == null)
			return NotificationType.WARNING;
		switch (status) {
		case SUCCESSFUL:
		case RECOMMENDED:
			return NotificationType.SUCCESS;
		case FAILED:
			return NotificationType.ERROR;
		case TIMEOUT:
			return NotificationType.FATAL;
		default:
			return NotificationType.WARNING;
		}
	}
	
	/**
	 * Returns null for missing or empty text, and for text that no pattern accepts. Text that
	 * parses as a long is read as milliseconds since the epoch, so "1000" gives one second past
	 * the epoch. Any other text goes to the patterns in order, and the first one that parses wins.
	 */
	private static Date parseDate(String text) {
		if (text == null || text.length() == 0)
			return null;
		try {
			return new Date(Long.parseLong(text));
		} catch (NumberFormatException e) {
		}
		// The server writes dates the way XStream does by default.
		for (String pattern: new String[]{"yyyy-MM-dd HH:mm:ss.S z", "yyyy-MM-dd HH:mm:ss z", "yyyy-MM-dd'T'HH:mm:ss.SSSZ"}) {
			try {
				return new SimpleDateFormat(pattern).parse(text);
			} catch (ParseException e) {
			}
		}
		return null;
	}
	
	/**
	 * Reads a build element of the server's notification feed. The configuration element holds
	 * either its path name or, failing that, its text; the requester likewise.
	 */
	public static BuildFragment fromXML(Element node) {
		BuildFragment build = new BuildFragment();
		String id = node.elementTextTrim("id");
		// A missing or empty id leaves buildId null; text that is not a number makes Long.valueOf
		// throw NumberFormatException.
		if (id != null && id.length() != 0)
			build.setBuildId(Long.valueOf(id));
		build.setVersion(node.elementTextTrim("version"));
		
		Element configurationElement = node.element("configuration");
		if (configurationElement != null) {
			String pathName = configurationElement.elementTextTrim("pathName");
			build.setConfigurationPath(pathName != null? pathName: configurationElement.getTextTrim());
		}
		
		String status = node.elementTextTrim("status");
		// The text must match an enum constant name exactly, in upper case, or Status.valueOf
		// throws IllegalArgumentException; empty text leaves the status null.
		if (status != null && status.length() != 0)
			build.setStatus(Status.valueOf(status));
		
		build.setBeginDate(parseDate(node.elementTextTrim("beginDate")));
		build.setEndDate(parseDate(node.elementTextTrim("statusDate")));
		String duration = node.elementTextTrim("duration");
		// An explicit duration wins; otherwise it is end minus begin in milliseconds, so begin
		// 1000 and statusDate 6000 give 5000. If either date is missing, the duration stays null.
		if (duration != null && duration.length() != 0)
			build.setDuration(Long.valueOf(duration));
		else if (build.getBeginDate() != null && build.getEndDate() != null)
			build.setDuration(build.getEndDate().getTime() - build.getBeginDate().getTime());
		// Only the exact text "true" marks the build as scheduled; this must be set before the
		// requester block, which reads it when no requester element exists.
		build.setScheduled("true".equals(node.elementTextTrim("scheduled")));
		
		Element requesterElement = node.element("requester");
		if (requesterElement != null) {
			String name = requesterElement.elementTextTrim("name");
			build.setTriggeredBy(name != null? name: requesterElement.getTextTrim());
		} else {
			build.setTriggeredBy(build.isScheduled()? "Scheduler": "");
		}
		return build;
	}
	
}
