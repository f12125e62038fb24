/*
 * Renders the grid page's cloud profile list as a paged, searchable table, and lets grid managers
 * run test launches or delete profiles from a cog menu. Each row carries only a profile id, so
 * every column reloads the profile through CloudProfileManager to build its cell. The #Active and
 * #Inactive columns split the profile's cached tokens by whether a connected agent holds the same
 * token. A change to the search text arrives as an event that narrows the table's provider and
 * repaints it over Ajax. Menu actions read the shared selection column, act on it, clear it and
 * redirect back to the profile list.
 */
package com.welremex.quickbuild.web.page.grid.cloud;

import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.CloudProfileManager;
import com.welremex.quickbuild.grid.AgentManager;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.CloudProfile;
import com.welremex.quickbuild.model.Token;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.stepsupport.StepRuntime;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.behavior.menu.MenuBehavior;
import com.welremex.quickbuild.web.behavior.menu.MenuItem;
import com.welremex.quickbuild.web.component.BookmarkableTextLink;
import com.welremex.quickbuild.web.component.TextLink;
import com.welremex.quickbuild.web.component.datatablesupport.EntityColumn;
import com.welremex.quickbuild.web.component.datatablesupport.EntityDataTable;
import com.welremex.quickbuild.web.component.datatablesupport.FilterableEntityProvider;
import com.welremex.quickbuild.web.component.datatablesupport.SelectionColumn;
import com.welremex.quickbuild.web.component.datatablesupport.toolbar.MatchType;
import com.welremex.quickbuild.web.component.datatablesupport.toolbar.SearchNavToolbar;
import com.welremex.quickbuild.web.component.icon.FontAwesomeIcon;
import com.welremex.quickbuild.web.component.icon.GrommetIcon;
import com.welremex.quickbuild.web.component.icon.SvgIcon;
import com.welremex.quickbuild.web.component.searchform.SearchForm;
import com.welremex.quickbuild.web.component.searchform.SearchTextChanged;
import com.welremex.quickbuild.web.page.grid.GridPage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.extensions.ajax.markup.html.repeater.data.table.AjaxFallbackHeadersToolbar;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.NavigationToolbar;
import org.apache.wicket.extensions.markup.html.repeater.util.SortParam;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.mapper.parameter.PageParameters;

@SuppressWarnings("serial")
public class CloudProfilesOverview extends Panel {

	/**
	 * Holds the ids ticked in the table. It is created only when the current user can manage the
	 * build grid, the same check that shows the add link and the actions trigger.
	 */
	private SelectionColumn<Long> selectionColumn;
	
	/**
	 * Kept so onEvent can read the current search text.
	 */
	private SearchForm searchForm;

	/**
	 * Kept so onEvent can reach the table's data provider and add the table to the Ajax target.
	 */
	private DataTable<Long> profilesTable;
	
	public CloudProfilesOverview(String id) {
		super(id);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		// Points to the grid page with the profile parameters plus 'new' as the first indexed
		// segment, and is hidden unless the user can manage the build grid.
		BookmarkablePageLink<?> addLink = new BookmarkablePageLink<Void>("add", 
				GridPage.class, paramsOf("new"));
		addLink.add(new SvgIcon("icon", FontAwesomeIcon.fa_plus));
		add(addLink.setVisibilityAllowed(SecurityHelper.canManageBuildGrid()));
		
		add(searchForm = new SearchForm("searchForm") {
			
			@Override
			protected Component createActionsButton(String id) {
				// The cog button is built from the actionsFrag fragment of this panel's markup.
				// The trigger, and the menu attached to it, is invisible to users without grid
				// management rights.
				Fragment frag = new Fragment(id, "actionsFrag", CloudProfilesOverview.this);
				WebMarkupContainer trigger = new WebMarkupContainer("trigger");
				frag.add(trigger);
				trigger.add(new SvgIcon("icon", FontAwesomeIcon.fa_cog));
				trigger.setVisible(SecurityHelper.canManageBuildGrid());
				trigger.add(createActionsMenu());
				return frag;
			}

		});
		
		// Columns and toolbars are set up once here; the field is needed later for filtering.
		add(profilesTable = createProfilesTable("profiles"));
	}
	
	// Appends the given parts as indexed path segments after the cloud profile page parameters
	private PageParameters paramsOf(String... parts) {
		PageParameters params = GridPage.params4Profile();
		// Segment indexes start at 1, so paramsOf("new") yields the profile parameters with 'new'
		// at index 1.
		for (int i=0; i<parts.length; i++) 
			params.set(i+1, parts[i]);
		return params;
	}

	/**
	 * Builds the cog menu: two test-launch entries, a divider, then two delete entries. Each entry
	 * asks for confirmation before its handler runs.
	 */
	private MenuBehavior createActionsMenu() {
		return new MenuBehavior() {
			
			@Override
			protected List<MenuItem> getMenuItems() {
				List<MenuItem> menuItems = new ArrayList<>();
				menuItems.add(new MenuItem() {

					@Override
					public Component render(String id) {
						return new TextLink<Void>(id, Model.of("Run Test Launch for Selected Profiles")) {

							@Override
							public void onClick() {
								onRunSelections();
							}
							
						}.add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {

							// Evaluated on every render, so the entry shows as disabled while
							// nothing is selected. onRunSelections still checks for an empty
							// selection itself and warns.
							@Override
							public String getObject() {
								return selectionColumn.getSelections().isEmpty()?"disabled":"";
							}
							
						})).add(new ConfirmBehavior("Do you really want to run test launch for selected cloud profiles?"));
					}
					
				});

				menuItems.add(new MenuItem() {

					@Override
					public Component render(String id) {
						return new TextLink<Void>(id, Model.of("Run Test Launch for All Profiles")) {

							@Override
							public void onClick() {
								onRunAll();
							}
							
						}.add(new ConfirmBehavior("Do you really want to run test launch for all cloud profiles?"));
					}
					
				});
				// Separates the test-launch actions from the delete actions.
				menuItems.add(MenuItem.newDividerItem());
				menuItems.add(new MenuItem() {

					@Override
					public Component render(String id) {
						return new TextLink<Void>(id, Model.of("Delete Selected Cloud Profiles")) {

							@Override
							public void onClick() {
								onDeleteSelections();
							}
							
						}.add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {

							@Override
							public String getObject() {
								return selectionColumn.getSelections().isEmpty()?"disabled":"";
							}
							
						})).add(new ConfirmBehavior("This will also terminate all associated nodes "
								+ "with these profiles. Do you really want to delete selected cloud profiles?"));
					}
					
				});
				menuItems.add(new MenuItem() {

					@Override
					public Component render(String id) {
						return new TextLink<Void>(id, Model.of("Delete All Cloud Profiles")) {

							@Override
							public void onClick() {
								onDeleteAll();
							}
							
						}.add(new ConfirmBehavior("This will also terminate all launched nodes associated with "
								+ "these profiles. Do you really want to delete all cloud profiles?"));
					}
					
				});
				
				return menuItems;
			}
			
		};
	}
	
	/**
	 * Assembles the columns according to the user's permissions, then wraps them in an entity
	 * table over CloudProfile ids with navigation, sortable headers and a search toolbar.
	 */
	private DataTable<Long> createProfilesTable(String id) {
		List<IColumn<Long>> columns = new ArrayList<>();

		// The Selection and Operations columns appear only for grid managers, so the number of
		// columns differs by user.
		if (SecurityHelper.canManageBuildGrid())
			columns.add(selectionColumn = new SelectionColumn<Long>());
		
		columns.add(new AbstractColumn<Long>(Model.of("Name"), "name") {

			@Override
			public void populateItem(Item<ICellPopulator<Long>> item, String componentId, IModel<Long> rowModel) {
				// Rows hold ids only, so each cell loads its own profile; the name links to that
				// profile's page.
				CloudProfile profile = CloudProfileManager.instance.load(rowModel.getObject());
				Fragment fragment = new Fragment(componentId, "linkFrag", CloudProfilesOverview.this);
				fragment.add(new BookmarkableTextLink("link", profile.getName(), GridPage.class, 
						GridPage.params4Profile(profile.getId())));
				item.add(fragment);
			}

			@Override
			public String getCssClass() {
				return "text";
			}
			
		});
		
		columns.add(new EntityColumn(CloudProfile.class, "maxNodesToLaunch", true));
		columns.add(new EntityColumn(CloudProfile.class, "idleTimeToTerminate", true));
		columns.add(new AbstractColumn<Long>(Model.of("Test Launch")) {

			@Override
			public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId, IModel<Long> rowModel) {
				CloudProfile profile = CloudProfileManager.instance.load(rowModel.getObject());
				// Node characteristics take priority over an error message. With characteristics,
				// the OS info is shown in green; otherwise an error is shown in red; otherwise the
				// launch is still running (orange). No test info at all means the launch has not
				// started yet.
				if (profile.getTestInfo() != null) { 
					if (profile.getTestInfo().getNodeCharacteristics() != null) {
						cellItem.add(new Label(componentId, profile.getTestInfo().getNodeCharacteristics().getOSInfo()));
						cellItem.add(new AttributeAppender("class", "green"));
					} else if (profile.getTestInfo().getErrorMessage() != null) {
						cellItem.add(new Label(componentId, profile.getTestInfo().getErrorMessage()));
						cellItem.add(new AttributeAppender("class", "red"));
					} else {
						cellItem.add(new Label(componentId, "Test launch in progress..."));
						cellItem.add(new AttributeAppender("class", "orange"));
					}
				} else {
					cellItem.add(new Label(componentId, "Pending test launch..."));
					cellItem.add(new AttributeAppender("class", "orange"));
				}
			}

			@Override
			public String getCssClass() {
				return "text ";
			}
			
		});
		
		columns.add(new AbstractColumn<Long>(Model.of("#Active")) {

			@Override
			public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId, IModel<Long> rowModel) {
				CloudProfile profile = CloudProfileManager.instance.load(rowModel.getObject());
				// The active token set and the cached tokens are recomputed for every row, so each
				// row's cost grows with the number of agents plus tokens.
				Set<String> activeTokens = getActiveTokens();
				List<Token> tokens = CacheManager.instance.getTokens();
				int count = 0;
				// Example: cached tokens t1 and t2 belong to this profile and t3 to another, and
				// only agents holding t1 and t3 are connected; the count is 1. Tokens with no
				// cloud profile are never counted.
				for (Token token: tokens) {
					if (activeTokens.contains(token.getValue())) {
						if (token.getCloudProfile() != null && token.getCloudProfile().getId().equals(profile.getId()))
							count++;
					}
				}
				Fragment fragment = new Fragment(componentId, "linkFrag", CloudProfilesOverview.this);
				// The count links to this profile's active launched nodes view.
				fragment.add(new BookmarkableTextLink("link", String.valueOf(count), 
						GridPage.class, GridPage.params4Profile(profile.getId(), "active_launched_nodes")));
				cellItem.add(fragment);
			}
			
		});
		
		columns.add(new AbstractColumn<Long>(Model.of("#Inactive")) {

			@Override
			public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId, IModel<Long> rowModel) {
				// This is the complement of #Active over the current tokens, so the two
				// counts add up to the profile's tokens in the cache list.
				CloudProfile profile = CloudProfileManager.instance.load(rowModel.getObject());
				Set<String> activeTokens = getActiveTokens();
				List<Token> tokens = CacheManager.instance.getTokens();
				int count = 0;
				for (Token token: tokens) {
					if (!activeTokens.contains(token.getValue())) {
						if (token.getCloudProfile() != null && token.getCloudProfile().getId().equals(profile.getId()))
							count++;
					}
				}
				Fragment fragment = new Fragment(componentId, "linkFrag", CloudProfilesOverview.this);
				fragment.add(new BookmarkableTextLink("link", String.valueOf(count), 
						GridPage.class, GridPage.params4Profile(profile.getId(), "inactive_launched_nodes")));
				cellItem.add(fragment);
			}
			
		});
		
		// Edit and copy links are shown only to grid managers; both carry the profile id and an
		// action segment.
		if (SecurityHelper.canManageBuildGrid()) {
			columns.add(new AbstractColumn<Long>(Model.of("Operations")) {

				@Override
				public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId, IModel<Long> rowModel) {
					Fragment fragment = new Fragment(componentId, "operationsFrag", CloudProfilesOverview.this);
					CloudProfile cloudProfile = CloudProfileManager.instance.load(rowModel.getObject());

					fragment.add(new BookmarkablePageLink<Void>("edit", GridPage.class, 
							GridPage.params4Profile(cloudProfile.getId(), "edit"))
							.add(new SvgIcon("icon", GrommetIcon.edit)));
					
					fragment.add(new BookmarkablePageLink<Void>("copy", GridPage.class, 
							GridPage.params4Profile(cloudProfile.getId(), "copy"))
							.add(new SvgIcon("icon", GrommetIcon.copy)));
					
					cellItem.add(fragment);
				}

				@Override
				public String getCssClass() {
					return "nowrap";
				}

			});
		}		
		
		// Rows start sorted by id with ascending set to false, i.e. in descending id order.
		FilterableEntityProvider dataProvider = new FilterableEntityProvider(CloudProfile.class, 
				new SortParam("id", false), "name");
		DataTable<Long> dataTable = new EntityDataTable(id, columns, dataProvider);
		add(dataTable);
		// Fifty profiles per page. The top navigation toolbar pages through the same provider that
		// the header toolbar sorts.
		dataTable.setItemsPerPage(50);
		dataTable.addTopToolbar(new NavigationToolbar(dataTable));
		dataTable.addTopToolbar(new AjaxFallbackHeadersToolbar(dataTable, dataProvider));
		// The toolbar's own filter form is hidden because filtering comes from this panel's search
		// form instead.
		dataTable.addBottomToolbar(new SearchNavToolbar(dataTable) {
			
			@Override
			protected Component createFilterForm(String id) {
				return new WebMarkupContainer(id).setVisibilityAllowed(false);
			}
			
		});
		
		return dataTable;
	}
	
	/**
	 * Starts a test launch for each selected profile, then clears the selections and redirects to
	 * the profile list. With no selection it only warns through the session and stays on the page.
	 */
	private void onRunSelections() {
		if (!selectionColumn.getSelections().isEmpty()) {
			for (Long profileId: selectionColumn.getSelections()) {
				CloudProfile profile = CloudProfileManager.instance.load(profileId);
				CloudProfileManager.instance.testLaunch(profile);
			}
			// Cleared before the redirect so the ticked ids do not stay selected.
			selectionColumn.getSelections().clear();
			setResponsePage(GridPage.class, GridPage.params4Profile());
		} else {
			getSession().warn("Please select cloud profiles to run test launch.");
		}
	}

	/**
	 * Test-launches every profile returned by the manager, with no selection needed. The selection
	 * is still cleared before redirecting.
	 */
	private void onRunAll() {
		for (CloudProfile profile: getCloudProfiles()) 
			CloudProfileManager.instance.testLaunch(profile);
		selectionColumn.getSelections().clear();
		setResponsePage(GridPage.class, GridPage.params4Profile());
	}
	
	/**
	 * Deletes the selected profiles, except those with a launched node that a build is using, then
	 * warns with the names of the profiles it kept.
	 */
	private void onDeleteSelections() {
		List<String> notDeleted = new ArrayList<>();
		
		// A node counts as in use when any step of any listed build request is RUNNING on it.
		// Addresses are gathered once, before the per-profile loop.
		Set<String> nodeAddressesInUse = new HashSet<>();
		for (BuildRequest request: BuildEngine.instance.getBuildRequests(null)) {
			for (StepRuntime runtime: request.getBuild().getStepRuntimes().values()) {
				if (runtime.getStatus() == StepRuntime.Status.RUNNING)
					nodeAddressesInUse.add(runtime.getNodeAddress());
			}
		}
		
		if (!selectionColumn.getSelections().isEmpty()) {
			for (Long profileId: selectionColumn.getSelections()) {
				CloudProfile profile = CloudProfileManager.instance.load(profileId);
				boolean found = false;
				// Example: a running step is on address A. A profile whose tokens have addresses A
				// and B is kept and named in the warning, while one whose tokens have only address
				// C is deleted and audited.
				for (Token token: profile.getTokens()) {
					if (nodeAddressesInUse.contains(token.getAddress())) {
						found = true;
						break;
					}
				}
				if (found) {
					notDeleted.add(profile.getName());
				} else {
					CloudProfileManager.instance.delete(profile);
					// An audit entry is written only for profiles that were actually deleted.
					AuditManager.instance.audit("Grid::Cloud Profiles", "Cloud profile " + profile.getName() + " was deleted.");
				}
			}
			selectionColumn.getSelections().clear();
			if (!notDeleted.isEmpty()) {
				getSession().warn("Unable to delete profiles '" 
						+ StringUtils.join(notDeleted) 
						+ "' as some of their launched nodes are still being used by builds.");
			}
			// Redirecting rebuilds the page so deleted rows disappear. The warning is stored on
			// the session, not on this page.
			setResponsePage(GridPage.class, GridPage.params4Profile());
		} else {
			getSession().warn("Please select cloud profiles to delete.");
		}
	}
	
	/**
	 * Single source of the full profile list used by the run-all and delete-all actions.
	 */
	private List<CloudProfile> getCloudProfiles() {
		return CloudProfileManager.instance.getAll();
	}

	// Tokens of currently connected build agents are considered active
	private Set<String> getActiveTokens() {
		Set<String> activeTokens = new HashSet<>();
		for (GridNode buildAgent: AgentManager.instance.getBuildAgents())
			activeTokens.add(buildAgent.getToken());
		return activeTokens;
	}

	/**
	 * Applies the same in-use rule as onDeleteSelections, but to every profile instead of only the
	 * selected ones.
	 */
	private void onDeleteAll() {
		List<String> notDeleted = new ArrayList<>();
		
		Set<String> nodeAddressesInUse = new HashSet<>();
		for (BuildRequest request: BuildEngine.instance.getBuildRequests(null)) {
			for (StepRuntime runtime: request.getBuild().getStepRuntimes().values()) {
				if (runtime.getStatus() == StepRuntime.Status.RUNNING)
					nodeAddressesInUse.add(runtime.getNodeAddress());
			}
		}

		// Profiles are checked one by one, so a busy profile does not stop the others from being
		// deleted.
		for (CloudProfile profile: getCloudProfiles()) {
			boolean found = false;
			for (Token token: profile.getTokens()) {
				if (nodeAddressesInUse.contains(token.getAddress())) {
					found = true;
					break;
				}
			}
			if (found) {
				notDeleted.add(profile.getName());
			} else {				
				CloudProfileManager.instance.delete(profile);
				AuditManager.instance.audit("Grid::Cloud Profiles", "Cloud profile " + profile.getName() + " was deleted.");
			}
		}
		
		if (!notDeleted.isEmpty()) {
			getSession().warn("Unable to delete profiles '" 
					+ StringUtils.join(notDeleted) 
					+ "' as some of their launched nodes are still being used by builds.");			
		}
		
		// Selections are cleared even though this action does not use them, since ticked rows may
		// have been deleted.
		selectionColumn.getSelections().clear();
		setResponsePage(GridPage.class, GridPage.params4Profile());
	}
	
	/**
	 * Only SearchTextChanged events are handled; all other events are ignored.
	 */
	@Override
	public void onEvent(IEvent<?> event) {
		if (event.getPayload() instanceof SearchTextChanged) {
			SearchTextChanged textChanged = (SearchTextChanged) event.getPayload();
			// The text is read from the search form, not from the event payload, which only
			// supplies the Ajax target.
			String searchText = searchForm.getSearchText();
			FilterableEntityProvider dataProvider = (FilterableEntityProvider) profilesTable.getDataProvider();
			// Rows match when they contain the text. The table is then added to the target so it
			// repaints without a page reload.
			dataProvider.updateFilter(searchText, MatchType.CONTAINING);
			textChanged.getTarget().add(profilesTable);
		}
	}
	
}
