/*
 * Stand-in for the JML type net.sf.jml.MsnOwner (not on Maven Central): the signed-in account of a
 * messenger.
 */
package net.sf.jml;

public interface MsnOwner {

	Email getEmail();
	
	/**
	 * Status the account takes once signed in.
	 */
	void setInitStatus(MsnUserStatus status);
	
	MsnUserStatus getStatus();
	
}
