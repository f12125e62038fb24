/*
 * Serializable state holding a configuration id and a build id or version string, parsed from one
 * of two textual forms. The getters classify the version string as a numeric build id, a reserved
 * version, or neither, and split reserved "all…" and "latest…" values at their underscore.
 */
package com.welremex.quickbuild.web.page;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.model.Build;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class BuildsTabState implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private Long configurationId;
	
	private String buildIdOrVersion;

	public Long getConfigurationId() {
		return configurationId;
	}
	
	public String getBuildIdOrVersion() {
		return buildIdOrVersion;
	}
	
	public void setConfigurationId(Long configurationId) {
		this.configurationId = configurationId;
	}

	public void setBuildIdOrVersion(String buildIdOrVersion) {
		this.buildIdOrVersion = buildIdOrVersion;
	}

	/**
	 * Parse either a build id, or a configuration id and build id or version 
	 * separated by a colon, into this state object.
	 * 
	 * @param buildIdOrVersion
	 * 			build id, or configuration id and build id or version separated by a colon
	 */
	public BuildsTabState(String buildIdOrVersion) {
		// An all-digit value is a build id, and its configuration is looked up from the loaded
		// build. Anything else must be "configId:version". For example, "12:1.0.3" gives
		// configuration 12 and version "1.0.3". A non-numeric value without a colon throws
		// NumberFormatException.
		if (NumberUtils.isDigits(buildIdOrVersion)) {
			BuildManager buildManager = Quickbuild.getInstance(BuildManager.class);
			Build build = buildManager.load(Long.valueOf(buildIdOrVersion));
			configurationId = build.getConfiguration().getId();
			this.buildIdOrVersion = buildIdOrVersion;
		} else {
			configurationId = Long.valueOf(StringUtils.substringBefore(buildIdOrVersion, ":"));
			this.buildIdOrVersion = StringUtils.substringAfter(buildIdOrVersion, ":");
		}
	}
	
	public BuildsTabState(Long configurationId, String buildIdOrVersion) {
		this.configurationId = configurationId;
		this.buildIdOrVersion = buildIdOrVersion;
	}

	public String getReservedVersion() {
		// Numeric ids are never reserved. A match against RESERVED_VERSIONS ignores case and
		// returns the lower-cased form.
		if (NumberUtils.isDigits(buildIdOrVersion)) {
			return null;
		} else if (Build.RESERVED_VERSIONS.contains(buildIdOrVersion.toLowerCase())) {
			return buildIdOrVersion.toLowerCase(); 
		} else {
			return null;
		}
	}
	
	public Long getBuildId() {
		if (NumberUtils.isDigits(buildIdOrVersion))
			return Long.valueOf(buildIdOrVersion);
		else
			return null;
	}
	
	public String getAllWhich() {
		String reservedVersion = getReservedVersion();
		// For a reserved value starting with "all", returns the text after its first underscore;
		// the result is empty if it has no underscore.
		if (reservedVersion != null && reservedVersion.startsWith("all")) 
			return StringUtils.substringAfter(reservedVersion, "_");
		else
			return null;
	}
	
	public String getLatestWhich() {
		String reservedVersion = getReservedVersion();
		// Same split as getAllWhich, but for reserved values starting with "latest".
		if (reservedVersion != null && reservedVersion.startsWith("latest")) 
			return StringUtils.substringAfter(reservedVersion, "_");
		else
			return null;
	}
}
