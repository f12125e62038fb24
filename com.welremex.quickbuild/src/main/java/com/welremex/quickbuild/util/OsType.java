package com.welremex.quickbuild.util;

/**
 * Operating system family of a node. JAVA stands for an OS that is not recognized, where only
 * what the JVM reports is known.
 */
public enum OsType {
	WINDOWS("Windows"), LINUX("Linux"), OSX("Mac OS X"), SOLARIS("Solaris"), JAVA("Java");

	private final String displayName;

	OsType(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Maps a lower-cased os.name value (for example "windows 7", "linux", "mac os x", "sunos")
	 * to its family, JAVA if it is none of the known ones.
	 */
	public static OsType fromOsName(String osName) {
		if (osName == null)
			return JAVA;
		if (osName.startsWith("win"))
			return WINDOWS;
		if (osName.startsWith("linux"))
			return LINUX;
		if (osName.startsWith("mac"))
			return OSX;
		if (osName.startsWith("solaris") || osName.startsWith("sunos"))
			return SOLARIS;
		return JAVA;
	}

}
