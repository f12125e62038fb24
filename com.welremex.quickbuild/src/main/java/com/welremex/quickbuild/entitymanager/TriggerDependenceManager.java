/*
 * Reads TriggerDependence links between configurations from both ends. getDependents takes the
 * configuration being depended on, while getDependencies takes the dependent one. Both return
 * ordered lists.
 */
package com.welremex.quickbuild.entitymanager;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.impl.DefaultTriggerDependenceManager;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.TriggerDependence;

import java.util.List;

@ImplementedBy(DefaultTriggerDependenceManager.class)
public interface TriggerDependenceManager extends EntityManager<TriggerDependence> {

	TriggerDependenceManager instance = Quickbuild.getInstance(TriggerDependenceManager.class);
	
	List<TriggerDependence> getDependents(Configuration dependency);
	
	List<TriggerDependence> getDependencies(Configuration dependent);
}
