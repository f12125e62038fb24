/*
 * Stand-in for the JML factory net.sf.jml.impl.MsnMessengerFactory (not on Maven Central). The
 * messengers it makes talk to the stand-in MessengerServer instead of the (shut down) MSN network;
 * the server address is the system property "jml.server" (host:port, default 127.0.0.1:1863).
 */
package net.sf.jml.impl;

import net.sf.jml.Email;
import net.sf.jml.MsnMessenger;

public final class MsnMessengerFactory {

	private MsnMessengerFactory() {
	}
	
	public static MsnMessenger createMsnMessenger(String email, String password) {
		String server = System.getProperty("jml.server", "127.0.0.1:" + MessengerServer.DEFAULT_PORT);
		String host = server;
		int port = MessengerServer.DEFAULT_PORT;
		int index = server.lastIndexOf(':');
		if (index != -1) {
			host = server.substring(0, index);
			port = Integer.parseInt(server.substring(index+1));
		}
		return new SimpleMessenger(host, port, Email.parseStr(email), password);
	}
	
}
