/*
 * Adds no operations beyond the generic EntityManager ones for Subscription; it only supplies the
 * static instance and the DefaultSubscriptionManager default binding.
 */
package com.welremex.quickbuild.entitymanager;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.impl.DefaultSubscriptionManager;
import com.welremex.quickbuild.model.Subscription;

@ImplementedBy(DefaultSubscriptionManager.class)
public interface SubscriptionManager extends EntityManager<Subscription> {

	SubscriptionManager instance = Quickbuild.getInstance(SubscriptionManager.class);
	
}
