/*
 * Serves one authenticated GET under /notifications2 that returns the current user's pending build
 * and alert notifications together in a single Notifications object. Each list comes from
 * PassivePlugin, filtered against the client's last seen build id or alert id. Each list is then
 * ordered by id before being set on the result.
 */
package com.welremex.quickbuild.plugin.notifier.passive;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.model.Alert;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.pluginsupport.PluginManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

@Path("/notifications2")
public class NotificationResource2 {
	
	@GET
	public Notifications get(@QueryParam("last_notified_build_id") Long lastNotifiedBuildId, 
			@QueryParam("last_notified_alert_id") Long lastNotifiedAlertId) {
		if (Context.getUser() == null)
			throw new AccessDeniedException();
		
		Notifications notifications = new Notifications();
		
		PluginManager pluginManager = Quickbuild.getInstance(PluginManager.class);
		PassivePlugin plugin = pluginManager.getPlugin(PassivePlugin.class);
		// A null last id yields only the newest stored build, while an id no longer stored yields
		// all of them.
		List<Build> builds = plugin.getApplicableUserBuilds(Context.getUser(), lastNotifiedBuildId);
		Collections.sort(builds, new Comparator<Build>() {

			@Override
			public int compare(Build build1, Build build2) {
				return (int) (build1.getId() - build2.getId());
			}
			
		});

		notifications.setBuilds(builds);
		
		// Alerts use their own last seen id, independent of the build cursor, with the same null
		// and unknown-id rules.
		List<Alert> alerts = plugin.getApplicableUserAlerts(Context.getUser(), lastNotifiedAlertId);
		Collections.sort(alerts, new Comparator<Alert>() {

			@Override
			public int compare(Alert alert1, Alert alert2) {
				return (int) (alert1.getId() - alert2.getId());
			}
			
		});

		notifications.setAlerts(alerts);
		
		return notifications;
	}
}
