/*
 * Serves two authenticated REST GET endpoints under /notifications. The root endpoint asks
 * PassivePlugin for the build notifications held for the current user after the given build id,
 * and returns them ordered by id. The /alerts endpoint returns alerts only when the user has an
 * alarm whose notifier matches notifier_type. It takes those alerts from the alert cache and keeps
 * the ones created after last_notified_time.
 */
package com.welremex.quickbuild.plugin.notifier.passive;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.AlertManager;
import com.welremex.quickbuild.model.Alarm;
import com.welremex.quickbuild.model.Alert;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.util.TimeUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

@Path("/notifications")
public class NotificationResource {

	/**
	 * Upper bound on how many alerts getAlerts reads from the alert cache in one request.
	 */
	static final int MAX_ALERTS_SIZE =  1024;

	@GET
	public List<Build> get(@QueryParam("last_notified_build_id") Long lastNotifiedBuildId) {
		// Anonymous callers are refused before the plugin is looked up.
		if (Context.getUser() == null)
			throw new AccessDeniedException();
		
		PluginManager pluginManager = Quickbuild.getInstance(PluginManager.class);
		PassivePlugin plugin = pluginManager.getPlugin(PassivePlugin.class);
		List<Build> notifications = plugin.getApplicableUserBuilds(Context.getUser(), lastNotifiedBuildId);
		// Sorts in place the list the plugin returns, which is a fresh copy built under the
		// plugin's lock, so the stored notification list is not reordered.
		Collections.sort(notifications, new Comparator<Build>() {
			
			@Override
			public int compare(Build notification1, Build notification2) {
				return (int) (notification1.getId() - notification2.getId());
			}
			
		});
		return notifications;
	}
	
	@Path("/alerts")
	@GET
	public List<Alert> getAlerts(@QueryParam("last_notified_time") Long lastNotifiedTime, 
			@QueryParam("notifier_type") String notifierType) 
	{
		User user = Context.getUser();
		if (user == null)
			throw new AccessDeniedException();
		Collection<Alarm> alarms = CacheManager.instance.getUserAlarms(user.getId());
		
		boolean subscribed = false;
		
		// One alarm naming this notifier, compared case-insensitively, is enough. A null
		// notifier_type never matches, so the result is then empty.
		for (Alarm each : alarms) {
			if (each.getNotifier().equalsIgnoreCase(notifierType)) {
				subscribed = true;
				break;
			}
		}
		
		if (!subscribed)
			return Collections.emptyList();
		
		// Without a timestamp, only alerts created in the last hour are returned.
		if (lastNotifiedTime == null)
			lastNotifiedTime = TimeUtils.ago(TimeUtils.HOUR); // at most an hour back
		
		// The cached alerts are not filtered by user here; the subscription check above is the
		// only per-user gate.
		List<Alert> alerts = AlertManager.instance.getLastNFromCache(MAX_ALERTS_SIZE);
	
		List<Alert> actual = Lists.newArrayList();
		for (Alert each : alerts) {
			// The test is strictly later, so an alert whose ctime equals lastNotifiedTime counts
			// as already seen. Example: with last time 1000, ctimes 999, 1000 and 1001 give only
			// 1001.
			if (each.getCtime() > lastNotifiedTime) {
				actual.add(each);
			}
		}
		
		return actual;
	}
	
	/**
	 * Wraps an HTTP status and a plain-text message into an exception that JAX-RS turns into that
	 * response.
	 */
	protected static WebApplicationException buildException(int status, String msg) {
		return new WebApplicationException(Response.status(status).entity(msg).type("text/plain").build());
	}
}
