/*
 * Wicket session that keeps per-user UI state between requests. This covers configuration tree
 * states, collapsed build steps, the active dashboard, the search target and a map of panel states
 * keyed by component path. The active dashboard and search target are read lazily from the current
 * Context user, and their setters write changes back through UserManager, so they outlive the
 * session. logout resets every field except collapsedSteps.
 */
package com.welremex.quickbuild.web;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.model.User.SearchFor;
import com.welremex.quickbuild.web.component.StatefulPanel;
import com.welremex.quickbuild.web.component.configuration.ConfigurationTreeState;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.request.Request;
import org.apache.wicket.util.string.PrependingStringBuffer;

@SuppressWarnings("serial")
public class WebSession extends org.apache.wicket.protocol.http.WebSession {

	private ConfigurationTreeState configurationTreeViewState = new ConfigurationTreeState();
	
	private ConfigurationTreeState configurationChooserState = new ConfigurationTreeState();
	
	private Map<Long, Set<String>> collapsedSteps = new HashMap<>();
	
	private Long userId;
	
	private Long activeDashboardId;
	
	private boolean availabeStepsCollapsed = false;
	
	/**
	 * Holds panel states under keys from getStateKey plus any entries callers add through getData;
	 * clearData and logout empty all of it.
	 */
	private Map<String, Serializable> data = new HashMap<>();
	
	private Map<Integer, Date> lastRefreshDates = new HashMap<>();
	
	private boolean createdByHttps;
	
	private SearchFor searchFor;
	
	public WebSession(Request request) {
		super(request);
	}
	
	public ConfigurationTreeState getConfigurationTreeViewState() {
		return configurationTreeViewState;
	}

	public ConfigurationTreeState getConfigurationChooserState() {
		return configurationChooserState;
	}
	
	/**
	 * Keep collapsed step names of build page here for convenience of report navigation. Please 
	 * note that configuration might have been deleted, thus you need to make sure it can be loaded
	 * in the memory before accessing its corresponding steps from here.
	 * 
	 * @return
	 * 			key is configuration id, value is names of collapsed steps.
	 */
	public Map<Long, Set<String>> getCollapsedSteps() {
		return collapsedSteps;
	}

	public void setCollapsedSteps(Map<Long, Set<String>> collapsedSteps) {
		this.collapsedSteps = collapsedSteps;
	}
	
	public Long getUserId() {
		return userId;
	}
	
	public void setUserId(Long userId) {
		this.userId = userId;
		// Every call, not only the first, stamps the user loaded for this id with the current time
		// as last login and saves it.
		User user = UserManager.instance.load(userId);
		user.setLastLogin(new Date());
		UserManager.instance.save(user);
	}

	public static WebSession get() {
		return (WebSession) org.apache.wicket.protocol.http.WebSession.get();
	}
	
	public void clearData() {
		data.clear();
	}
	
	public Map<String, Serializable> getData() {
		return data;
	}
	
	/**
	 * Walks from the panel up through its parents, prepending each id and using the page's class
	 * name in place of its id. For panel list inside content on a HomePage, the loop yields list,
	 * then content:list, then HomePage:content:list. The key is therefore equal for every instance
	 * of the same page class.
	 */
	private String getStateKey(StatefulPanel<?> panel) {
		Page page = panel.getPage();
		// Without a page the walk would end before reaching a page class and yield a different
		// key.
		if (page == null) {
			throw new QuickbuildException("State key can not be determined since the panel has not been added to page yet. " 
							+ "This error normally happens when you get/set state in panel constructor, " 
							+ "and you will need to move these logic into StatePanel's onInitialize() method.");
		}
		
		PrependingStringBuffer id = new PrependingStringBuffer(32);
		Component current = panel;
		while (current != null) {
			if (id.length() > 0)
				id.prepend(':');
			if (current instanceof Page) {
				id.prepend(current.getClass().getName());
			} else {
				id.prepend(current.getId());
			}
			current = current.getParent();
		}
		return id.toString();
	}
	
	public Serializable getState(StatefulPanel<?> panel) {
		return getData().get(getStateKey(panel));
	}
	
	public void setState(StatefulPanel<?> panel, Serializable state) {
		getData().put(getStateKey(panel), state);
	}

	public boolean isCreatedByHttps() {
		return createdByHttps;
	}

	public void setCreatedByHttps(boolean createdByHttps) {
		this.createdByHttps = createdByHttps;
	}

	public boolean isAvailabeStepsCollapsed() {
		return availabeStepsCollapsed;
	}

	public void setAvailabeStepsCollapsed(boolean availabeStepsCollapsed) {
		this.availabeStepsCollapsed = availabeStepsCollapsed;
	}
	
	public Map<Integer, Date> getLastRefreshDates() {
		return lastRefreshDates;
	}

	public Long getActiveDashboardId() {
		// Falls back to the user's first favorite dashboard; with no user or no favorites it stays
		// null and is retried on the next call.
		if (activeDashboardId == null) {
			User user = Context.getUser();
			if (user != null) {
				if (!user.getFavoriteDashboardIds().isEmpty())
					activeDashboardId = user.getFavoriteDashboardIds().get(0);
			}
		}
		return activeDashboardId;
	}
	
	public SearchFor getSearchFor() {
		// Cached after the first call, so later changes to the user's stored preference are not
		// seen until setSearchFor or logout; defaults to BUILDS.
		if (searchFor == null) {
			User user = Context.getUser();
			if (user != null)
				searchFor = user.getSearchFor();
			if (searchFor == null)
				searchFor = SearchFor.BUILDS;
		}
		return searchFor;
	}

	public void setSearchFor(SearchFor searchFor) {
		this.searchFor = searchFor;
		User user = Context.getUser();
		if (user != null) {
			user.setSearchFor(searchFor);
			UserManager.instance.save(user);
		}		
	}
	
	public void setActiveDashboardId(Long activeDashboardId) {
		this.activeDashboardId = activeDashboardId;
		User user = Context.getUser();
		if (user != null) {
			// The Long argument selects List.remove(Object), so the id is removed by value and
			// reinserted at the front: favorites [3, 7, 9] with 7 become [7, 3, 9], and a new id 5
			// gives [5, 3, 7, 9].
			user.getFavoriteDashboardIds().remove(activeDashboardId);
			user.getFavoriteDashboardIds().add(0, activeDashboardId);
			UserManager.instance.save(user);
		}
	}

	public void logout() {
		userId = null;
		configurationChooserState = new ConfigurationTreeState();
		configurationTreeViewState = new ConfigurationTreeState();
		activeDashboardId = null;
		availabeStepsCollapsed = false;
		data.clear();
		lastRefreshDates.clear();
		createdByHttps = false;
		searchFor = null;
	}
	
}
