package com.welremex.quickbuild.entitymanager;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.entitymanager.impl.DefaultDashboardManager;
import com.welremex.quickbuild.model.Dashboard;
import com.welremex.quickbuild.model.User;

import javax.annotation.Nullable;

@ScriptApi("This interface provides dashboard management functionalities.")
@ImplementedBy(DefaultDashboardManager.class)
public interface DashboardManager extends EntityManager<Dashboard> {
	
	/**
	 * Resolved once, when the interface is initialized.
	 */
	DashboardManager instance = Quickbuild.getInstance(DashboardManager.class);

	/**
	 * Returns a separate dashboard built from the given one.
	 */
	Dashboard copyAsNew(Dashboard dashboard);
	
	/**
	 * Get dashboard of specified user with specified name
	 * 
	 * @param user
	 * 			to search for the dashboard
	 * @param name
	 * 			name of the dashboard
	 * @return 
	 * 			the dashboard with specified name, or null
	 */
	@Nullable
	Dashboard get(User user, String name);
	
}
