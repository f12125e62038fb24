/*
 * Records one resolved dependency: a configuration path, the id of the build picked in it, and
 * whether the dependent build waits for that build to finish. The resolvers fill one entry per
 * configuration path, and the static lookup finds a build id by path in such a list.
 */
package com.welremex.quickbuild.dependency;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class DependencyInfo implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private String configurationPath;
	
	private Long buildId;
	
	private boolean waitForFinish;

	public String getConfigurationPath() {
		return configurationPath;
	}

	public void setConfigurationPath(String configurationPath) {
		this.configurationPath = configurationPath;
	}

	public Long getBuildId() {
		return buildId;
	}

	public void setBuildId(Long buildId) {
		this.buildId = buildId;
	}

	public boolean isWaitForFinish() {
		return waitForFinish;
	}

	public void setWaitForFinish(boolean waitForFinish) {
		this.waitForFinish = waitForFinish;
	}
	
	/**
	 * Returns the build id of the first entry whose path equals the given one, or null when none
	 * does; entries with a null path are skipped, so a null argument always yields null.
	 */
	public static Long getBuildId(List<DependencyInfo> infos, String configurationPath) {
		for (DependencyInfo info: infos) {
			if (info.getConfigurationPath() != null && info.getConfigurationPath().equals(configurationPath))
				return info.getBuildId();
		}
		return null;
	}
	
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37)
				.append(configurationPath)
				.append(buildId)
				.hashCode();
	}
	
	/**
	 * waitForFinish is left out here and in hashCode, so two entries that differ only in that flag
	 * are equal and hash alike.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DependencyInfo))
			return false;
		DependencyInfo otherInfo = (DependencyInfo) obj;

		return new EqualsBuilder()
				.append(configurationPath, otherInfo.getConfigurationPath())
				.append(buildId, otherInfo.getBuildId())
				.isEquals();
	}
	
	@Override
	public String toString() {
		return "configuration:" + configurationPath + ", build id:" + buildId;
	}
}
