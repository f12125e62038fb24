/*
 * Persists one user's subscription to alerts: the user to notify and the notifier channel to send
 * through. The user is a required, eagerly loaded many-to-one link read by a separate select. The
 * notifier is kept as a plain channel-name string. When the field is edited, its choices are the
 * channel names reported by the Notifier extensions the plugin manager returns at that moment.
 */
package com.welremex.quickbuild.model;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.extensionpoint.Notifier;
import com.welremex.quickbuild.pluginsupport.PluginManager;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@Entity
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE)
public class Alarm extends AbstractEntity {
	
	private static final long serialVersionUID = 1L;
	
	@ManyToOne(fetch=FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@JoinColumn(nullable=false, 
			foreignKey=@ForeignKey(name="FK_ALARM_USER"))
	private User user;

	/**
	 * Holds a channel name taken from the choice list below, not a reference to a Notifier object.
	 */
	@Column(nullable=false)
	private String notifier;
	
	@ScriptApi
	@Editable(order=100, name="User")	
	@NotNull
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * The allowed values come from getAvailableNotifiers, and the form places this field after the
	 * user field, which has order 100.
	 */
	@Editable(order=400, name="Notify Through", description="Select one or more notifiers through which alerts will be sent to the user.")
	@ChoiceProvider("getAvailableNotifiers")
	@NotNull
	public String getNotifier() {
		return notifier;
	}

	public void setNotifier(String notifier) {
		this.notifier = notifier;
	}
	
	// Looked up by name through @ChoiceProvider
	@SuppressWarnings("unused")
	private static List<String> getAvailableNotifiers() {
		// Channel names are concatenated in the order the extensions are returned. Duplicates
		// across notifiers are kept, and with no notifier extensions the list is empty.
		List<String> notifiers = new ArrayList<>();
		for (Notifier notifier: Quickbuild.getInstance(PluginManager.class).getExtensions(Notifier.class)) 
			notifiers.addAll(notifier.getChannelNames());
		return notifiers;
	}
	
}
