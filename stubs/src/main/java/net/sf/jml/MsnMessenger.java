/*
 * Stand-in for the JML type net.sf.jml.MsnMessenger (not on Maven Central). Sign-in is
 * asynchronous as in JML: login() returns at once and listeners hear ownerStatusChanged (or
 * exceptionCaught) later.
 */
package net.sf.jml;

import net.sf.jml.event.MsnAdapter;

public interface MsnMessenger {

	MsnOwner getOwner();
	
	void addListener(MsnAdapter listener);
	
	void login();
	
	void logout();
	
	void sendText(Email email, String text);
	
}
