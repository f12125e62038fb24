/*
 * Writes audit records, bound by Guice to DefaultAuditManager and shared through one instance.
 * Callers can supply as much as user, path, comment, action and state, or only user and path.
 */
package com.welremex.quickbuild.entitymanager;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.impl.DefaultAuditManager;
import com.welremex.quickbuild.model.Audit;
import com.welremex.quickbuild.model.Configuration;

/**
 * Manages audit related operations.
 */
@ImplementedBy(DefaultAuditManager.class)
public interface AuditManager extends EntityManager<Audit> {
	
	AuditManager instance = Quickbuild.getInstance(AuditManager.class);

	/**
	 * The fullest form; the shorter overloads leave out state, or both action and state, with the
	 * remaining arguments given in the same order.
	 */
	void audit(String user, String path, String comment, String action, String state);
	
	void audit(String user, String path, String comment, String action);
	
	void audit(String user, String path);
	
	/**
	 * Write an audit log for specified configuration.
	 */
	void audit(Configuration configuration, String user, String comment, String action);
	
	/**
	 * Write an audit log for specified configuration.
	 */
	void audit(Configuration configuration, String comment);
	
	void maintain();
}
