/*
 * Manages dashboard entities: copying a dashboard with its layout, finding one by owner and name,
 * and saving or deleting it. Save and delete each register a transaction callback that tells the
 * cache manager about the change only once the transaction commits, so a rolled-back change never
 * reaches the cache. Deletion first removes the dashboard's group and user shares, then the
 * dashboard itself.
 */
package com.welremex.quickbuild.entitymanager.impl;

import com.google.inject.Singleton;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.entitymanager.DashboardManager;
import com.welremex.quickbuild.entitymanager.GroupShareManager;
import com.welremex.quickbuild.entitymanager.UserShareManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Dashboard;
import com.welremex.quickbuild.model.GroupShare;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.model.UserShare;
import com.welremex.quickbuild.web.page.dashboard.LayoutColumn;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.hibernate.Query;

@Singleton
public class DefaultDashboardManager extends AbstractEntityManager<Dashboard> implements DashboardManager {

	@Inject
	private CacheManager cacheManager;
	
	@Inject
	private GroupShareManager groupShareManager;
	
	@Inject
	private UserShareManager userShareManager;
	
	/**
	 * The copy belongs to the current user (the source's owner when nobody is logged in), is not
	 * shared with anyone and has its own copies of the layout and gadgets.
	 */
	@Override
	public Dashboard copyAsNew(Dashboard dashboard) {
		Dashboard newDashboard = new Dashboard();
		User user = Context.getUser();
		newDashboard.setUser(user != null? user: dashboard.getUser());
		newDashboard.setName(dashboard.getName());
		newDashboard.setDescription(dashboard.getDescription());
		newDashboard.setPrimary(dashboard.isPrimary());
		
		ArrayList<LayoutColumn> columns = new ArrayList<>();
		// Each column and each gadget document is rebuilt, gadgets through an XML round trip, so
		// editing the copy's layout leaves the source's layout untouched.
		for (LayoutColumn column: dashboard.getColumns()) {
			LayoutColumn newColumn = new LayoutColumn();
			newColumn.setWidth(column.getWidth());
			for (VersionedDocument gadgetDOM: column.getGadgetDOMs())
				newColumn.getGadgetDOMs().add(VersionedDocument.fromXML(gadgetDOM.toXML()));
			columns.add(newColumn);
		}
		newDashboard.setColumns(columns);
		return newDashboard;
	}

	@Override
	@SessionAware
	public Dashboard get(User user, String name) {
		Query query = getSession().createQuery("from Dashboard where user=:user and name=:name");
		query.setParameter("user", user);
		query.setParameter("name", name);
		// With at most one row fetched, uniqueResult cannot throw when several dashboards of one
		// user share a name; it returns one of them, or null when none matches.
		query.setMaxResults(1);
		return (Dashboard) query.uniqueResult();
	}

	@Override
	@SessionAware(transactional=true)
	public void save(final Dashboard dashboard) {
		super.save(dashboard);
		// The cache hears of the save only after commit; on rollback the status differs from
		// STATUS_COMMITTED and the cache keeps its old state.
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED) 
					cacheManager.dashboardSaved(dashboard);
			}
			
		});
	}

	/**
	 * The dashboard's shares with groups and users are deleted with it.
	 */
	@SuppressWarnings("unchecked")
	@Override
	@SessionAware(transactional=true)
	public void delete(Dashboard dashboardToDelete) {
		// Work on the instance of this session: queries below load the entity through its
		// references, and a detached copy of it could then not be deleted.
		final Dashboard dashboard = getSession().contains(dashboardToDelete)? dashboardToDelete: load(dashboardToDelete.getId());
		// Shares are removed through their own managers before the dashboard, since each share row
		// found here refers to it.
		Query query = getSession().createQuery("from GroupShare where dashboard=:dashboard");
		query.setParameter("dashboard", dashboard);
		for (GroupShare share: (List<GroupShare>) query.list())
			groupShareManager.delete(share);
		
		query = getSession().createQuery("from UserShare where dashboard=:dashboard");
		query.setParameter("dashboard", dashboard);
		for (UserShare share: (List<UserShare>) query.list())
			userShareManager.delete(share);
		
		super.delete(dashboard);
		// The callback keeps the dashboard object so its id can still be passed to the cache after
		// the transaction has ended.
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED) 
					cacheManager.dashboardRemoved(dashboard.getId());
			}
			
		});
	}

}
