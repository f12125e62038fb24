/*
 * Immutable value of three strings, any of which may be null. Equality and hashing use all three
 * fields, so instances work as map keys and set members.
 */
package com.welremex.quickbuild.plugin.builder.maven;

import java.io.Serializable;

import com.google.common.base.Objects;

/**
 * Group id, artifact id and version of a Maven project or dependency.
 */
public class Gav implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String groupId;
	
	private final String artifactId;
	
	private final String version;
	
	public Gav(String groupId, String artifactId, String version) {
		this.groupId = groupId;
		this.artifactId = artifactId;
		this.version = version;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getArtifactId() {
		return artifactId;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public boolean equals(Object other) {
		// instanceof also rejects null, so equals(null) returns false.
		if (!(other instanceof Gav))
			return false;
		Gav otherGav = (Gav) other;
		// Objects.equal treats two nulls as equal, so two Gavs with a null version match when the
		// other fields agree.
		return Objects.equal(groupId, otherGav.groupId) && Objects.equal(artifactId, otherGav.artifactId) 
				&& Objects.equal(version, otherGav.version);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(groupId, artifactId, version);
	}

	@Override
	public String toString() {
		// Nulls print as "null", so Gav("org.x", "lib", null) gives "org.x:lib:null".
		return groupId + ":" + artifactId + ":" + version;
	}
	
}
