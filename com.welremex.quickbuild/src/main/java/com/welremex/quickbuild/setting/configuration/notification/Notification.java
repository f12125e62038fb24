/*
 * Holds a notification's settings: its receivers, the notifier channel that carries it, the
 * condition deciding whether it is sent, and whether child configurations inherit it. New
 * instances default to the committers-since-previous receiver and the IfBuildIsFailed condition.
 * The editor's receiver and notifier choices come from the two private providers named in
 * ChoiceProvider annotations. getKey pairs receivers with notifier, and contains uses that key to
 * treat two notifications as duplicates regardless of condition or inheritable flag.
 */
package com.welremex.quickbuild.setting.configuration.notification;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.entitymanager.GroupManager;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.extensionpoint.Notifier;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.util.EasySet;
import com.welremex.quickbuild.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This class defines who should receive the notification, when the notification should
 * be sent, and via which notifier. 
 */
@ScriptApi("This class defines who should receive the notification, when the notification "
		+ "should be sent, and via which notifier.")
public class Notification implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Placeholder receiver names in angle brackets, offered first among the receiver choices,
	 * ahead of group and user names.
	 */
	public static final String TRIGGER = "<trigger>";
	
	public static final String COMMITTERS_SINCE_PREVIOUS = "<committers since previous build>";
	
	public static final String COMMITTERS_SINCE_PREVIOUS_SUCCESSFUL = "<committers since previous successful>";
	
	/**
	 * The default set holds only the committers-since-previous placeholder, which meets the
	 * minimum size of one on getReceivers.
	 */
	private Set<String> receivers = EasySet.create(COMMITTERS_SINCE_PREVIOUS);

	private boolean inheritable = true;
	
	/**
	 * Holds a channel name taken from a notifier extension, as listed by getAvailableNotifiers.
	 */
	private String notifier;
	
	private NotifyCondition condition = new IfBuildIsFailed();

	@Editable(order = 100, name = "Receivers", description = "Specify who should be forced to receive the notification even if not subscribed. "
			+ "Receiver enclosed within square brackets represents a group, and if selected, all users in the group will receive the notification. "
			+ "The user <b>&lt;trigger&gt;</b> stands for the user who triggered the build, and "
			+ "<b>&lt;committers&gt;</b> stands for all found users in change sets of the build.")
	@ChoiceProvider("getAvailableReceivers")
	@Size(min=1, max=10000)
	@ScriptApi("Get set of receiver names for this notification.")
	public Set<String> getReceivers() {
		return receivers;
	}

	public void setReceivers(Set<String> receivers) {
		this.receivers = receivers;
	}

	@Editable(order = 150, name = "Notify Through", description = "Select one or more notifiers through which "
			+ "the build notification will be sent if notify conditions are satisfied.")
	@ChoiceProvider("getAvailableNotifiers")
	@NotNull
	public String getNotifier() {
		return notifier;
	}

	public void setNotifier(String notifier) {
		this.notifier = notifier;
	}

	/**
	 * Gathers channel names from every Notifier extension in the order the plugin manager returns
	 * them; the names are neither sorted nor deduplicated.
	 */
	@SuppressWarnings("unused")
	private static List<String> getAvailableNotifiers() {
		List<String> notifiers = new ArrayList<>();
		for (Notifier notifier: Quickbuild.getInstance(PluginManager.class).getExtensions(Notifier.class)) 
			notifiers.addAll(notifier.getChannelNames());
		return notifiers;
	}

	@Editable(order = 200, name = "Condition", description = "Specify the condition when this "
			+ "notification will be sent.")
	@NotNull
	@ScriptApi("Get notify condition.")
	public NotifyCondition getCondition() {
		return condition;
	}

	public void setCondition(NotifyCondition condition) {
		this.condition = condition;
	}

	@Editable(order = 300, description = "Whether or not this notification can be inherited "
			+ "by child configurations.")
	public boolean isInheritable() {
		return inheritable;
	}

	public void setInheritable(boolean inheritable) {
		this.inheritable = inheritable;
	}
	
	@SuppressWarnings("unused")
	private static List<String> getAvailableReceivers() {
		// Builds the choice list as the three placeholders, then group names wrapped in square
		// brackets and sorted, then sorted user names; for groups qa and dev this yields [dev]
		// before [qa].
		List<String> receivers = new ArrayList<>();
		receivers.add(TRIGGER);
		receivers.add(COMMITTERS_SINCE_PREVIOUS);
		receivers.add(COMMITTERS_SINCE_PREVIOUS_SUCCESSFUL);
		
		List<String> names = new ArrayList<>();
		for (Group group: Quickbuild.getInstance(GroupManager.class).getAll()) 
			names.add("[" + group.getName() + "]");
		Collections.sort(names);
		receivers.addAll(names);
		
		// The names list is reused for users, so it must be cleared here or the group names would
		// be added a second time.
		names.clear();

		for (User user: Quickbuild.getInstance(UserManager.class).getAll())
			names.add(user.getName());
		Collections.sort(names);
		receivers.addAll(names);
		return receivers;
	}
	
	public Key getKey() {
		// A new Key is built on each call but shares this notification's receivers set rather than
		// copying it, so later changes to receivers also change keys already handed out, including
		// their hash codes.
		return new Key(getReceivers(), getNotifier()); 
	}

	/**
	 * Two notifications are considered same if their keys equal. 
	 */
	public static boolean contains(Collection<Notification> notifications, Notification notification) {
		// Linear scan comparing keys, so the cost grows with the collection size; condition and
		// inheritable never take part in the match.
		for (Notification each: notifications) {
			if (each.getKey().equals(notification.getKey())) 
				return true;
		}
		return false;
	}
	
	/**
	 * Identity of a notification for duplicate checks: the receiver set plus the notifier name;
	 * sets compare by content, so receiver order does not matter.
	 */
	public static class Key implements Serializable {
		
		private static final long serialVersionUID = 1L;

		private Set<String> receivers;
		
		private String notifier;

		public Key(Set<String> receivers, String notifier) {
			this.receivers = receivers;
			this.notifier = notifier;
		}

		public Set<String> getReceivers() {
			return receivers;
		}

		public String getNotifier() {
			return notifier;
		}
		
		@Override
		public String toString() {
			return StringUtils.join(receivers) + "/" + notifier;
		}

		@Override
		public boolean equals(Object other) {
			// The instanceof test comes first and also returns false for null.
			if (!(other instanceof Key))
				return false;
			if (this == other)
				return true;
		    
			Key otherKey = (Key) other;
			return new EqualsBuilder()
					.append(getReceivers(), otherKey.getReceivers())
					.append(getNotifier(), otherKey.getNotifier())
					.isEquals();
		}

		@Override
		public int hashCode() {
			// Hashes the same two fields that equals compares, so equal keys always get equal hash
			// codes.
			return new HashCodeBuilder(17, 37)
					.append(getReceivers())
					.append(getNotifier())
					.toHashCode();
		}
		
	}
}
