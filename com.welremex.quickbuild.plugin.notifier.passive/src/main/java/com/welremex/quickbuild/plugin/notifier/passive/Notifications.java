package com.welremex.quickbuild.plugin.notifier.passive;

import com.welremex.quickbuild.model.Alert;
import com.welremex.quickbuild.model.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * What /notifications2 returns to a polling client: the new builds and the new alerts of the
 * current user.
 */
public class Notifications {

	private List<Build> builds = new ArrayList<>();
	
	private List<Alert> alerts = new ArrayList<>();

	public List<Build> getBuilds() {
		return builds;
	}

	public void setBuilds(List<Build> builds) {
		this.builds = builds;
	}

	public List<Alert> getAlerts() {
		return alerts;
	}

	public void setAlerts(List<Alert> alerts) {
		this.alerts = alerts;
	}
	
}
