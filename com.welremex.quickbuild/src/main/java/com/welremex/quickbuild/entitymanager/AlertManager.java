/*
 * Manages Alert entities, bound by Guice to DefaultAlertManager and shared through one instance.
 * Alerts can be saved singly or in batches, raised from node alert events, and read back from a
 * cache, and the manager has start, stop and maintain calls.
 */
package com.welremex.quickbuild.entitymanager;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.impl.DefaultAlertManager;
import com.welremex.quickbuild.event.NodeAlertEvent;
import com.welremex.quickbuild.model.Alert;

import java.util.List;

@ImplementedBy(DefaultAlertManager.class)
public interface AlertManager extends EntityManager<Alert> {
	AlertManager instance = Quickbuild.getInstance(AlertManager.class);
	
	void save(List<Alert> alerts);
	
	void alert(Alert alert);
	
	void publish(NodeAlertEvent event);
	
	List<Alert> getLastNFromCache(int n);
	
	long getLatestAlertTime();
	
	void start();
	
	void stop();
	
	void maintain();
}
