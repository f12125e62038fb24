/*
 * Sends build results and node alerts to users as MSN Messenger text messages. For a build, it
 * makes the build the current context, renders the configuration's template (or a default
 * interpolated one) with Velocity, and passes the text to the private send method. For alerts, it
 * looks up this notifier's users through AlarmManager and sends one message per alert. Each send
 * opens its own messenger session with the global sender account, waits up to ten seconds for the
 * owner to come online, and messages every user with a parseable account. It then pauses five
 * seconds and logs out, and sessions run one at a time because each locks this instance.
 */
package com.welremex.quickbuild.plugin.notifier.msn;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.entitymanager.AlarmManager;
import com.welremex.quickbuild.event.NodeAlertEvent;
import com.welremex.quickbuild.extensionpoint.SimpleNotifier;
import com.welremex.quickbuild.model.Alert;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.util.Single;
import com.welremex.quickbuild.util.VelocityUtils;

import java.util.Map;
import java.util.Set;

import net.sf.jml.Email;
import net.sf.jml.MsnMessenger;
import net.sf.jml.MsnUserStatus;
import net.sf.jml.event.MsnAdapter;
import net.sf.jml.impl.MsnMessengerFactory;

import org.apache.commons.lang.Validate;

public class MsnNotifier extends SimpleNotifier {
    private MsnPlugin plugin;
    
    public MsnNotifier(MsnPlugin plugin) {
        this.plugin = plugin;
    }
    
	/**
	 * Casts the plugin's global setting to the sender credentials that each session logs in with.
	 */
	private MsnSetting getSetting() {
		return (MsnSetting) plugin.getSetting(true);
	}
	
	@Override
	public String getName() {
		return "MSN Messenger";
	}

	@Override
	public void notify(Set<User> users, Build build) {
		// Pushing the build lets getConfiguration and buildEvalContext resolve against it; the
		// finally block pops it even when rendering or sending throws.
		Context.push(build);
		try {
			MsnNotificationTemplate template = (MsnNotificationTemplate) plugin
					.findConfigurationSetting(Context.getConfiguration(), true);
			// With no template on the configuration, a new default template is passed through the
			// script engine's interpolator before use.
			if (template == null) {
				ScriptEngine scriptManager = Quickbuild.getInstance(ScriptEngine.class);
				template = scriptManager.installInterpolator(new MsnNotificationTemplate());
			}
			
			// A null or empty user set skips rendering, so no session is opened.
			if (users != null && !users.isEmpty()) {
				String message = VelocityUtils.evalTemplate(template.getContent(),
						Context.buildEvalContext(template, null));

				notify(users, message);
			}
		} finally {
			Context.pop();
		}
	}
	
    private void notify(Set<User> users, String message) {
        if (!users.isEmpty()) {
            // Holding this instance's lock means two calls on the same notifier never run
            // messenger sessions at the same time.
            synchronized (this) {
                MsnMessenger messenger = MsnMessengerFactory.createMsnMessenger(getSetting().getSenderAccount(),
                        getSetting().getSenderPassword());
                
                messenger.getOwner().setInitStatus(MsnUserStatus.ONLINE);
                
                // The flag is both the login result and the monitor the listener signals; it
                // becomes true only when the owner reaches ONLINE.
                final Single<Boolean> loginFlag = new Single<>(false);
                
                messenger.addListener(new MsnAdapter() {
                
                    @Override
                    public void exceptionCaught(MsnMessenger messenger, Throwable throwable) {
                        Context.getLogger().error("Error while contacting MSN messenger.", throwable);
                        
                        // An error wakes the waiting thread without setting the flag, so a failed
                        // login is reported at once rather than after the full timeout.
                        synchronized (loginFlag) {
                            loginFlag.notify();
                        }
                    }

                    @Override
                    public void ownerStatusChanged(MsnMessenger messenger) {
                        if (messenger.getOwner().getStatus() == MsnUserStatus.ONLINE) {
                            synchronized (loginFlag) {
                                loginFlag.setValue(true);
                                loginFlag.notify();
                            }
                        }
                    }
                    
                });
                
                Context.getLogger().info("Login to MSN messenger...");
                
                messenger.login();
                
                // The wait is capped at 10000 ms; a timeout or interrupt also falls through to the
                // flag check below.
                synchronized (loginFlag) {
                    try {
                        loginFlag.wait(10000);
                    } catch (InterruptedException e) {
                    }
                }
                
                if (!loginFlag.getValue()) {
                    // Logging out before throwing releases the half-open session.
                    messenger.logout();
                    throw new QuickbuildException("Can not login to MSN messenger.");
                }
                
                try {
                    for (User user: users) {
                        MsnUserSetting userSetting = (MsnUserSetting) plugin.getUserSetting(user, true);
                        Validate.notNull(userSetting);
                        // A missing account only warns and an unparseable one logs an error; in
                        // both cases the loop moves on to the remaining users.
                        if (userSetting.getMsnAccount() == null) {
                            Context.getLogger().warn("Can not send MSN messenger notification to user '" + user.getName() +"': MSN messenger account not specified.");
                        } else {
                            Email email = Email.parseStr(userSetting.getMsnAccount());
                            if (email == null) {
                                Context.getLogger().error("Can not send MSN messenger notification to user '" + user.getName() +"': MSN messenger account is invalid.");
                            } else {
                                Context.getLogger().debug("Sending MSN message to '" + email + "'...");
                                messenger.sendText(Email.parseStr(userSetting.getMsnAccount()), message);
                            }
                        }
                    }
                    
                    /*
                     * Sleep 5 seconds to make sure the text message is delivered
                     * before we call logout below.
                     */
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }
                } finally {
                    Context.getLogger().info("Logout from MSN messenger.");
                    messenger.logout();
                }
            }
        }
    }

    @Override
    public void notify(NodeAlertEvent event) {
        // Returns early when there are no alerts, no notifier users at all, or no users filed
        // under this notifier's name.
        if (event.getAlerts().isEmpty())
            return;
        
        Map<String, Set<User>> map = AlarmManager.instance.getNotifierUsers(this);
        if (map.isEmpty())
            return;
        
        Set<User> users = map.get(getName());
        if (users == null || users.isEmpty())
            return;
        
        // Each alert gets its own session: three alerts mean three logins, each followed by the
        // five-second pause, so at least fifteen seconds in total.
        for (Alert each: event.getAlerts()) {
            notify(users, each.toString());
        }
    }

}
