package com.welremex.quickbuild.entitymanager.impl;

import com.google.inject.Singleton;
import com.welremex.quickbuild.entitymanager.SubscriptionManager;
import com.welremex.quickbuild.model.Subscription;

/**
 * Subscriptions are not cached, so the inherited CRUD of AbstractEntityManager is all this needs.
 */
@Singleton
public class DefaultSubscriptionManager extends AbstractEntityManager<Subscription> implements SubscriptionManager {

}
