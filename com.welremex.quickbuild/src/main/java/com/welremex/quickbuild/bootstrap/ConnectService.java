/*
 * Declares connecting an agent, which returns a ConnectResult, disconnecting it with a grace
 * period, and getting a String-to-Long map for a path.
 */
package com.welremex.quickbuild.bootstrap;

import java.util.Map;
import java.util.UUID;

public interface ConnectService {

	String SERVICE_PATH = "/service/connect";
	
	ConnectResult connect(int totalSlots, boolean windows, String packageToken, 
			String agentToken, long connectTimeout, UUID serverId, String serverToken);
	
	void disconnect(int gracePeriod, String agentToken);
	
	Map<String, Long> getFiles(String path, String agentToken);
	
}
