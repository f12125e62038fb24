/*
 * Base notifier that lists its channel names and sends notices for a build or for a node alert
 * event.
 */
package com.welremex.quickbuild.extensionpoint;

import com.welremex.quickbuild.event.NodeAlertEvent;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.User;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Notifier {

	public abstract List<String> getChannelNames();
	
	/**
	 * channelUsers maps channel name to users; SimpleNotifier reads it by its single getName key.
	 */
	public abstract void notify(Map<String, Set<User>> channelUsers, Build build);

	public abstract void notify(NodeAlertEvent event);
}
