/*
 * Stand-in for the JML type net.sf.jml.MsnUserStatus (not on Maven Central): presence of an
 * account.
 */
package net.sf.jml;

public enum MsnUserStatus {
	ONLINE, OFFLINE
}
