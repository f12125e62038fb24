package com.welremex.quickbuild.plugin.report.engine.util;

import com.welremex.quickbuild.model.Build;

import java.io.Serializable;
import java.util.Date;

/**
 * A light copy of a build row: the few attributes the reports show, read by HQL without loading
 * the whole build. Rows are read in the order of {@link #ATTRIBUTES}, optionally followed by the 
 * configuration id.
 */
public class BuildFragment implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String[] ATTRIBUTES = new String[] {
		"id", "version", "status", "beginDate", "duration" 
	};

	private Long id;
	
	private String version;
	
	private Build.Status status;
	
	private Date beginDate;
	
	private Long duration;
	
	private Long configurationId;

	public BuildFragment() {
	}

	/**
	 * @param values
	 * 		the selected values in the order of {@link #ATTRIBUTES}; a further value, if any, is the
	 * 		configuration id.
	 */
	public BuildFragment(Object[] values) {
		this.id = (Long) values[0];
		this.version = (String) values[1];
		this.status = (Build.Status) values[2];
		this.beginDate = (Date) values[3];
		this.duration = (Long) values[4];
		if (values.length > ATTRIBUTES.length)
			this.configurationId = (Long) values[ATTRIBUTES.length];
	}

	public BuildFragment(Build build) {
		this.id = build.getId();
		this.version = build.getVersion();
		this.status = build.getStatus();
		this.beginDate = build.getBeginDate();
		this.duration = build.getDuration();
		if (build.getConfiguration() != null)
			this.configurationId = build.getConfiguration().getId();
	}

	/**
	 * The HQL select list over a build aliased "b", in the order of {@link #ATTRIBUTES}.
	 */
	public static String getHQLStringForBuildFragment() {
		StringBuilder sb = new StringBuilder();
		for (String each: ATTRIBUTES) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append("b.").append(each);
		}
		return sb.toString();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Build.Status getStatus() {
		return status;
	}

	public void setStatus(Build.Status status) {
		this.status = status;
	}

	public Date getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}

	public Long getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	/**
	 * The begin date plus the duration; null while the build is not finished.
	 */
	public Date getEndDate() {
		if (duration == null || beginDate == null)
			return null;
		return new Date(beginDate.getTime() + duration);
	}

	public Long getConfigurationId() {
		return configurationId;
	}

	public void setConfigurationId(Long configurationId) {
		this.configurationId = configurationId;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof BuildFragment))
			return false;
		BuildFragment that = (BuildFragment) other;
		return id == null ? that.id == null : id.equals(that.id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return "Build #" + id + " (" + version + ")";
	}

}
