package com.welremex.quickbuild.extensionpoint;

import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.util.EasyList;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The purpose of this class is to make notifying code easier: you do not 
 * need to specify channel names when notifying. 
 *
 */
public abstract class SimpleNotifier extends Notifier {
	
	public abstract String getName();

	public abstract void notify(Set<User> users, Build build);

	/**
	 * A single channel named by getName, matching the key that notify looks up.
	 */
	public final List<String> getChannelNames() {
		return EasyList.create(getName());
	}

	public final void notify(Map<String, Set<User>> channelUsers, Build build) {
		// If the map has no entry under getName, users is passed as null.
		notify(channelUsers.get(getName()), build);
	}
	
}
