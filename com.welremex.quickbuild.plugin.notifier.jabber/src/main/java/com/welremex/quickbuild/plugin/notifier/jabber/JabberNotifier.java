/*
 * Sends build results and node alerts as chat messages over XMPP using the Smack library. The
 * public notify methods first work out the recipients and the text. The private notify then opens
 * one connection while holding this instance's lock and logs in with the sender account from the
 * plugin's global setting. It sends the same text to each user's configured account and
 * disconnects in a finally block. Build messages come from the configuration's Velocity template,
 * or a default template when none is set, and the build stays pushed on Context while the text is
 * produced.
 */
package com.welremex.quickbuild.plugin.notifier.jabber;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.entitymanager.AlarmManager;
import com.welremex.quickbuild.event.NodeAlertEvent;
import com.welremex.quickbuild.extensionpoint.SimpleNotifier;
import com.welremex.quickbuild.model.Alert;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.util.VelocityUtils;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public class JabberNotifier extends SimpleNotifier {

	/**
	 * Compared case-insensitively with the configured service name to decide how the sender
	 * account is written at login.
	 */
	public static final String GTALK_SERVICE = "gmail.com";
	
	private JabberPlugin plugin;

	public JabberNotifier(JabberPlugin plugin) {
		this.plugin = plugin;
	}
	
	@Override
	public String getName() {
		return "Jabber/Google Talk";
	}
	
	/**
	 * The cast relies on JabberPlugin declaring JabberSetting as its setting class.
	 */
	private JabberSetting getSetting() {
		return (JabberSetting) plugin.getSetting(true);
	}
	
	/**
	 * Returns a connected, logged-in connection that the caller owns and must disconnect. On
	 * XMPPException a connection that is already open is disconnected before the error is rethrown
	 * unchecked.
	 */
	private XMPPConnection connect() {
		JabberSetting setting = getSetting();
		
		// A null service name falls back to the server host, so with the default server and a null
		// service name the service becomes "talk.google.com".
		String serviceName;
		if (setting.getServiceName() != null)
			serviceName = setting.getServiceName();
		else
			serviceName = setting.getJabberServer();
		
		ConnectionConfiguration config =  new ConnectionConfiguration(
				setting.getJabberServer(), setting.getJabberPort(), serviceName);

		XMPPConnection conn = null;
		try {
			conn = new XMPPConnection(config);
			// Registers the PLAIN SASL mechanism at preference index 0 before connecting.
			SASLAuthentication.supportSASLMechanism("PLAIN", 0);
			conn.connect();
			
			String senderAccount = setting.getSenderAccount();
			if (GTALK_SERVICE.equalsIgnoreCase(setting.getServiceName())) {
				if (senderAccount.indexOf("@") == -1)
					senderAccount += "@gmail.com";
			} else {
				// When logging in to other jabber servers, only the user account name 
				// is used, instead of account@jabber-server.name.
				if (senderAccount.indexOf("@") != -1) {
					senderAccount = StringUtils.substringBefore(senderAccount, "@");
				}
			}
			
			conn.login(senderAccount, setting.getSenderPassword());
			return conn;
		} catch (XMPPException e) {
			if (conn != null && conn.isConnected())
				conn.disconnect();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * A failed send is logged and swallowed, so one bad recipient does not stop delivery to the
	 * rest.
	 */
	private void sendMessage(XMPPConnection conn, String to, final String message) {
		// No message listener is attached; the chat is used only to send.
		Chat chat = conn.getChatManager().createChat(to, null);

		try {
			chat.sendMessage(message);
		} catch (XMPPException e) {
			Context.getLogger().error("Failed to send jabber message to '" + to + "'.", e);
		}
	}

	/**
	 * An empty set returns before any connection is made. A failure in connect() propagates as a
	 * RuntimeException, and then no user gets the message.
	 */
	private void notify(Set<User> users, final String message) {
		if (!users.isEmpty()) {
			// Only one connection to the jabber server is open at a time.
			synchronized(this) {
				Context.getLogger().info("Connecting to jabber server '" + getSetting().getJabberServer() + "'...");
				XMPPConnection conn = connect();
				try {
					for (User user: users) {
						JabberUserSetting userSetting = (JabberUserSetting) plugin.getUserSetting(user, true);
						// A missing user setting throws IllegalArgumentException and aborts the
						// remaining users, though the finally block still disconnects. A user
						// whose account is null is skipped with a warning.
						Validate.notNull(userSetting);
						String jabberAccount = userSetting.getJabberAccount();
						if (jabberAccount != null) {
							Context.getLogger().debug("Sending Jabber message to '" + jabberAccount + "'...");
							sendMessage(conn, jabberAccount, message);
						} else {
							Context.getLogger().warn("Can not send Jabber notification "
									+ "to user '" + user.getName() + "': Jabber account not specified.");
						}
					}
				} finally {
					Context.getLogger().info("Disconnect from jabber server '" + getSetting().getJabberServer() + "'.");
					conn.disconnect();
				}
			}
		}		
	}
	
	@Override
	public void notify(NodeAlertEvent event) {
		if (event.getAlerts().isEmpty())
			return;

		Map<String, Set<User>> map = AlarmManager.instance.getNotifierUsers(this);
		if (map.isEmpty())
			return;
		
		Set<User> users = map.get(getName());
		if (users == null || users.isEmpty())
			return;
		
		for (Alert each: event.getAlerts())
			notify(users, each.toString());
	}
	
	@Override
	public void notify(Set<User> users, Build build) {
		Context.push(build);
		try {
			JabberNotificationTemplate template = (JabberNotificationTemplate) plugin
					.findConfigurationSetting(Context.getConfiguration(), true);
			
			// When no template is configured, a new default JabberNotificationTemplate gets an
			// interpolator from the script engine.
			if (template == null) {
				ScriptEngine scriptManager = Quickbuild.getInstance(ScriptEngine.class);
				template = scriptManager.installInterpolator(new JabberNotificationTemplate());
			}
			if (users != null && !users.isEmpty()) {
				String message = VelocityUtils.evalTemplate(template.getContent(),
						Context.buildEvalContext(template, null));
				notify(users, message);
			}
		} finally {
			Context.pop();
		}
	}
	
}
