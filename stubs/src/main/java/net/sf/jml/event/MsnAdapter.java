/*
 * Stand-in for the JML listener adapter net.sf.jml.event.MsnAdapter (not on Maven Central):
 * empty handlers to override.
 */
package net.sf.jml.event;

import net.sf.jml.MsnMessenger;

public class MsnAdapter {

	public void exceptionCaught(MsnMessenger messenger, Throwable throwable) {
	}
	
	public void ownerStatusChanged(MsnMessenger messenger) {
	}
	
}
