/*
 * Holds a three-part client version as a value. compareTo orders versions by major, then minor,
 * then beta, and equals delegates to it, so two instances with the same three numbers are equal.
 * hashCode and toString are built from the same numbers, which keeps them consistent with equals.
 */
package com.welremex.quickbuild.plugin.scm.bazaar;

import com.welremex.quickbuild.annotation.ScriptApi;

import java.io.Serializable;

/**
 * Version of the bazaar client, for instance 2.1.0 (major 2, minor 1, beta 0). Versions compare
 * by major, then minor, then beta number.
 */
@ScriptApi("Version of the bazaar command line client.")
public class CliVersion implements Comparable<CliVersion>, Serializable {

	private static final long serialVersionUID = 1L;

	private int major;
	
	private int minor;
	
	private int beta;
	
	public CliVersion() {
	}
	
	public CliVersion(int major, int minor, int beta) {
		this.major = major;
		this.minor = minor;
		this.beta = beta;
	}

	@ScriptApi("Get major version number.")
	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	@ScriptApi("Get minor version number.")
	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	@ScriptApi("Get the third version number.")
	public int getBeta() {
		return beta;
	}

	public void setBeta(int beta) {
		this.beta = beta;
	}

	@Override
	public int compareTo(CliVersion other) {
		if (major != other.major)
			return major < other.major? -1: 1;
		if (minor != other.minor)
			return minor < other.minor? -1: 1;
		if (beta != other.beta)
			return beta < other.beta? -1: 1;
		return 0;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CliVersion && compareTo((CliVersion) other) == 0;
	}

	@Override
	public int hashCode() {
		// For 2.1.0 this gives (2*1000 + 1)*1000 + 0 = 2001000. Equal parts always give equal
		// codes, as equals requires.
		return (major * 1000 + minor) * 1000 + beta;
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + beta;
	}
	
}
