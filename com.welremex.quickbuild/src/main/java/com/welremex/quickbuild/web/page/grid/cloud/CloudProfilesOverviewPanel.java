/*
 * Renders the grid page's list of cloud profiles as a paged, searchable table of profile ids. It
 * adds an add link and a cog menu that test-launches or deletes profiles in bulk. Each cell loads
 * its profile by id through CloudProfileManager, and the #Active and #Inactive columns count
 * tokens against the build agents connected when the table was built. The selectionColumn,
 * searchForm and profilesTable fields are shared by onInitialize, the menu handlers and onEvent.
 * The menu actions read and clear the checked ids, and search events re-filter the table's
 * provider and repaint it. Bulk actions end by redirecting to the profile root of GridPage.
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
public class CloudProfilesOverviewPanel extends Panel {
    private static final long serialVersionUID = -7980553293009532838L;

    /**
     * Holds the ids checked in the table. It is assigned only inside createProfilesTable when the
     * user can manage the build grid, which is the same check that makes the actions fragment
     * visible. The menu's disabled-class models and the four handlers read it.
     */
    private SelectionColumn<Long> selectionColumn;
    
    private SearchForm searchForm;
    
    /**
     * Kept so that onEvent can reach the table's FilterableEntityProvider and add the table to the
     * Ajax target after the search text changes.
     */
    private DataTable<Long> profilesTable;
    
    public CloudProfilesOverviewPanel(String id) {
        super(id);
    }

    @Override
    protected void onInitialize() {
        super.onInitialize();
        
        // paramsOf("new") puts "new" at indexed slot 1, which CloudProfilesTabPanel reads to show
        // an editor on a blank profile. The link is hidden for users who cannot manage the grid.
        BookmarkablePageLink<?> addLink = new BookmarkablePageLink<Void>("add", GridPage.class, paramsOf("new"));
        addLink.add(new SvgIcon("icon", FontAwesomeIcon.fa_plus));
        add(addLink.setVisibilityAllowed(SecurityHelper.canManageBuildGrid()));
        
        // Replaces the search form's action button with the cog fragment from this panel's markup.
        // The fragment is hidden unless the user can manage the grid, so the bulk actions render
        // only for those users.
        searchForm = new SearchForm("searchForm") {
            private static final long serialVersionUID = 6596415818525377989L;

            @Override
            protected Component createActionsButton(String id) {
                Fragment frag = new Fragment(id, "actionsFrag", CloudProfilesOverviewPanel.this);
                frag.setVisible(SecurityHelper.canManageBuildGrid());
                WebMarkupContainer trigger = new WebMarkupContainer("trigger");
                frag.add(trigger);
                trigger.add(new SvgIcon("icon", FontAwesomeIcon.fa_cog));
                trigger.add(createActionsMenu());
                return frag;
            }
        };
        add(searchForm);
        
        add(profilesTable = createProfilesTable("profiles"));
    }

	/**
	 * Starts from GridPage.params4Profile() and writes each value into the next indexed slot,
	 * beginning at 1. For example, paramsOf("a", "b") sets slot 1 to "a" and slot 2 to "b". With
	 * no values, the root parameters come back as params4Profile() built them.
	 */
	private PageParameters paramsOf(String...values) {
		PageParameters params = GridPage.params4Profile();
    	for (int i=0; i<values.length; i++)	params.set(i+1, values[i]);
		return params;
	}
    
	/**
	 * Builds the cog menu: two test-launch items, a divider, then two delete items. Every item
	 * asks for confirmation before its handler runs.
	 */
	private MenuBehavior createActionsMenu() {
		return new MenuBehavior() {
			private static final long serialVersionUID = 2783346510646435755L;

			@Override
			protected List<MenuItem> getMenuItems() {
				List<MenuItem> items = new ArrayList<>();
				items.add(new MenuItem() {
					private static final long serialVersionUID = 4417546649530948144L;

					@Override
					public Component render(String componentId) {
						// The class model below is evaluated at render time, so the item carries
						// "disabled" whenever no row is checked. onRunSelections still rechecks
						// the selection itself and warns when it is empty.
						return new TextLink<Void>(componentId, Model.of("Run Test Launch for Selected Profiles")) {
							private static final long serialVersionUID = -5601598343226947903L;

							@Override
							public void onClick() {
								onRunSelections();
							}
							
						}.add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {
							private static final long serialVersionUID = -7642997550195855393L;

							@Override
							public String getObject() {
								return selectionColumn.getSelections().isEmpty()?"disabled":"";
							}
							
						})).add(new ConfirmBehavior("Do you really want to run test launch for selected cloud profiles?"));
					}
				});
				
				items.add(new MenuItem() {
					private static final long serialVersionUID = 8960231486940021181L;

					@Override
					public Component render(String componentId) {
						return new TextLink<Void>(componentId, Model.of("Run Test Launch for All Profiles")) {
							private static final long serialVersionUID = 253847383936582313L;

							@Override
							public void onClick() {
								onRunAll();
							}
							
						}.add(new ConfirmBehavior("Do you really want to run test launch for all cloud profiles?"));
					}
				});

				items.add(MenuItem.newDividerItem());
				
				items.add(new MenuItem() {
					private static final long serialVersionUID = 305472582551913988L;

					@Override
					public Component render(String componentId) {
						// Like the selected-run item, this one is styled disabled while nothing is
						// checked. With an empty selection, onDeleteSelections warns instead of
						// deleting.
						return new TextLink<Void>(componentId, Model.of("Delete Selected Cloud Profiles")) {
							private static final long serialVersionUID = 7802170016142824923L;

							@Override
							public void onClick() {
								onDeleteSelections();
							}
							
						}.add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {
							private static final long serialVersionUID = 1633689274493857017L;

							@Override
							public String getObject() {
								return selectionColumn.getSelections().isEmpty()?"disabled":"";
							}
							
						})).add(new ConfirmBehavior("This will also terminate all associated nodes with these profiles. "
								+ "Do you really want to delete selected cloud profiles?"));
					}
				});

				items.add(new MenuItem() {
					private static final long serialVersionUID = -4478320086068234629L;

					@Override
					public Component render(String componentId) {
						return new TextLink<Void>(componentId, Model.of("Delete All Cloud Profiles")) {
							private static final long serialVersionUID = -3928027746402610512L;

							@Override
							public void onClick() {
								onDeleteAll();
							}
							
						}.add(new ConfirmBehavior("This will also terminate all launched nodes associated with these profiles. "
								+ "Do you really want to delete all cloud profiles?"));
					}
				});

				return items;
			}
			
		};
	}
	
    /**
     * Rows are CloudProfile ids, so each cell loads the full profile again through
     * CloudProfileManager. The selection and Operations columns are added only for users who can
     * manage the build grid, so the column count depends on that permission.
     */
    private DataTable<Long> createProfilesTable(String id) {
    	List<IColumn<Long>> columns = new ArrayList<>();

    	if (SecurityHelper.canManageBuildGrid()) {
    		columns.add(selectionColumn = new SelectionColumn<Long>());
    	}

    	// Sortable on the "name" property. The cell is a bookmarkable link to the profile's own
    	// page, built from this panel's linkFrag fragment.
    	columns.add(new AbstractColumn<Long>(Model.of("Name"), "name") {
			private static final long serialVersionUID = 1L;

			@Override
			public void populateItem(Item<ICellPopulator<Long>> item, String componentId, IModel<Long> rowModel) {
				CloudProfile profile = CloudProfileManager.instance.load(rowModel.getObject());
				
				Fragment fragment = new Fragment(componentId, "linkFrag", CloudProfilesOverviewPanel.this);
				fragment.add(new BookmarkableTextLink("link", profile.getName(), GridPage.class, GridPage.params4Profile(profile.getId())));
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
			private static final long serialVersionUID = 1L;

			@Override
			public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId,
					IModel<Long> rowModel) {
				// Chooses one of four states. If node characteristics are present, the test launch
				// succeeded and the OS info shows in green. If an error message is present, it
				// shows in red. Test info with neither means the launch is still in progress
				// (orange), and no test info at all shows as pending (orange).
				CloudProfile profile = CloudProfileManager.instance.load(rowModel.getObject());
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

    	// Computed once, when the table is built: the token of each connected build agent, plus
    	// the token list from CacheManager. The #Active and #Inactive columns below capture both,
    	// so the set of agent tokens they compare against is the one taken at table creation.
    	Set<String> activeTokens = new HashSet<>();
		for (GridNode agent: AgentManager.instance.getBuildAgents()) 
			activeTokens.add(agent.getToken());
		List<Token> tokens = CacheManager.instance.getTokens();
		
    	columns.add(new AbstractColumn<Long>(Model.of("#Active")) {
			private static final long serialVersionUID = -7027648197525887801L;

			@Override
			public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId, IModel<Long> rowModel) {
				CloudProfile profile = CloudProfileManager.instance.load(rowModel.getObject());
				int count = 0;
				// Counts tokens tied to this profile whose value matches a connected agent's
				// token. For example, a profile with three tokens, two of them held by connected
				// agents, shows 2 here and 1 under #Inactive. Tokens with no cloud profile count
				// in neither column.
				for (Token token: tokens) {
					if (activeTokens.contains(token.getValue()) 
							&& token.getCloudProfile() != null
							&& token.getCloudProfile().getId().equals(profile.getId())) {
						count++;
					}
				}
				
				// Links to the profile with the "active_launched_nodes" tab value.
				// CloudProfilesTabPanel hands any tab other than edit or copy to
				// CloudProfilePanel.
				Fragment fragment = new Fragment(componentId, "linkFrag", CloudProfilesOverviewPanel.this);
				fragment.add(new BookmarkableTextLink("link", String.valueOf(count), GridPage.class, 
						GridPage.params4Profile(profile.getId(), "active_launched_nodes")));
				cellItem.add(fragment);
			}
			
    	});
    	
    	columns.add(new AbstractColumn<Long>(Model.of("#Inactive")) {
			private static final long serialVersionUID = 8932642719154945263L;

			@Override
			public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId, IModel<Long> rowModel) {
				CloudProfile profile = CloudProfileManager.instance.load(rowModel.getObject());
				int count = 0;
				for (Token token: tokens) {
					// Mirror of #Active: the same profile match, but counting only tokens whose
					// value no connected agent holds.
					if (!activeTokens.contains(token.getValue()) 
							&& token.getCloudProfile() != null
							&& token.getCloudProfile().getId().equals(profile.getId())) {
						count++;
					}
				}
				
				Fragment fragment = new Fragment(componentId, "linkFrag", CloudProfilesOverviewPanel.this);
				fragment.add(new BookmarkableTextLink("link", String.valueOf(count), GridPage.class, 
						GridPage.params4Profile(profile.getId(), "inactive_launched_nodes")));
				cellItem.add(fragment);
			}
			
    	});

    	if (SecurityHelper.canManageBuildGrid()) {
    		// The edit and copy links pass "edit" and "copy" as the tab value.
    		// CloudProfilesTabPanel turns these into an editor on the profile itself or on a copy
    		// made by copyAsNew.
    		columns.add(new AbstractColumn<Long>(Model.of("Operations")) {
    			private static final long serialVersionUID = 1L;

    			@Override
    			public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId, IModel<Long> rowModel) {
    				Fragment fragment = new Fragment(componentId, "operationsFrag", CloudProfilesOverviewPanel.this);
    				CloudProfile cloudProfile = CloudProfileManager.instance.load(rowModel.getObject());
    				
    				fragment.add(new BookmarkablePageLink<Void>("edit", GridPage.class, GridPage.params4Profile(cloudProfile.getId(), "edit"))
    						.add(new SvgIcon("icon", GrommetIcon.edit)));
    				fragment.add(new BookmarkablePageLink<Void>("copy", GridPage.class, GridPage.params4Profile(cloudProfile.getId(), "copy"))
    						.add(new SvgIcon("icon", GrommetIcon.copy)));
    				
    				cellItem.add(fragment);
    			}
    			
    			@Override
    			public String getCssClass() {
    				return "nowrap";
    			}
    			
    		});
    	}
    	
    	// Pages CloudProfile ids sorted by id in descending order, with "name" as the only field
    	// the search filter matches. Each page holds 50 rows, as set below.
    	FilterableEntityProvider dataProvider = new FilterableEntityProvider(CloudProfile.class, new SortParam("id", false), new String[]{"name"});
    	DataTable<Long> dataTable = new EntityDataTable(id, columns, dataProvider);
    	add(dataTable);
    	
    	dataTable.setItemsPerPage(50);
    	
        dataTable.addTopToolbar(new NavigationToolbar(dataTable));
        dataTable.addTopToolbar(new AjaxFallbackHeadersToolbar(dataTable, dataProvider));
        
        // Searching happens in searchForm, so the toolbar's own filter form is replaced by a
        // container that is never rendered.
        dataTable.addBottomToolbar(new SearchNavToolbar(dataTable) {
			private static final long serialVersionUID = 8163431518278622911L;

			@Override
			protected Component createFilterForm(String id) {
				return new WebMarkupContainer(id).setVisibilityAllowed(false);
			}
        	
        });
        
        return dataTable;
    }
    
	/**
	 * Starts a test launch for each checked profile, clears the selection and redirects to the
	 * profile root so the Test Launch column is drawn again. With nothing checked, it only queues
	 * a session warning.
	 */
	private void onRunSelections() {
		if (!selectionColumn.getSelections().isEmpty()) {
			for (Long profileId: selectionColumn.getSelections()) {
				CloudProfile profile = CloudProfileManager.instance.load(profileId);
				CloudProfileManager.instance.testLaunch(profile);
			}
			selectionColumn.getSelections().clear();
			setResponsePage(GridPage.class, GridPage.params4Profile());
		} else {
			getSession().warn("Please select cloud profiles to run test launch.");
		}
	}
	
	/**
	 * Test-launches every profile returned by CloudProfileManager.getAll(), whatever is checked,
	 * then clears the selection and redirects just as onRunSelections does.
	 */
	private void onRunAll() {
		for (CloudProfile profile: getCloudProfiles()) 
			CloudProfileManager.instance.testLaunch(profile);
		selectionColumn.getSelections().clear();
		setResponsePage(GridPage.class, GridPage.params4Profile());
	}
	
	/**
	 * A checked profile is deleted only if none of its tokens' addresses belongs to a node that is
	 * running a step right now. The in-use addresses are gathered first from the RUNNING step
	 * runtimes of every build request. For example, with a step running on address A, a checked
	 * profile owning a token at A is kept and named in the warning. The other checked profiles are
	 * deleted, and each deletion is audited.
	 */
	private void onDeleteSelections() {
		List<String> notDeleted = new ArrayList<>();
		
		Set<String> nodeAddressesInUse = new HashSet<>();
		for (BuildRequest request: BuildEngine.instance.getBuildRequests(null)) {
			for (StepRuntime runtime: request.getBuild().getStepRuntimes().values()) {
				if (runtime.getStatus() == StepRuntime.Status.RUNNING) {
					nodeAddressesInUse.add(runtime.getNodeAddress());
				}
			}
		}
		
		if (!selectionColumn.getSelections().isEmpty()) {
			for (Long profileId: selectionColumn.getSelections()) {
				CloudProfile profile = CloudProfileManager.instance.load(profileId);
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
			
			// The selection is cleared even when some profiles were kept, so the user must check
			// them again to retry.
			selectionColumn.getSelections().clear();
			if (!notDeleted.isEmpty()) {
				getSession().warn("Unable to delete profiles '" + StringUtils.join(notDeleted) + "' as some of their launched nodes are still being used by builds.");
			}
			setResponsePage(GridPage.class, GridPage.params4Profile());
		} else {
			getSession().warn("Please select cloud profiles to delete.");
		}
	}
	
	private List<CloudProfile> getCloudProfiles() {
		return CloudProfileManager.instance.getAll();
	}
	
	/**
	 * Applies the same in-use rule as onDeleteSelections, but to every profile rather than only
	 * the checked ones. Kept profile names are joined into one session warning before the
	 * selection is cleared and the page redirects.
	 */
	private void onDeleteAll() {
		List<String> notDeleted = new ArrayList<>();
		Set<String> nodeAddressesInUse = new HashSet<>();
		for (BuildRequest request: BuildEngine.instance.getBuildRequests(null)) {
			for (StepRuntime runtime: request.getBuild().getStepRuntimes().values()) {
				if (runtime.getStatus() == StepRuntime.Status.RUNNING) {
					nodeAddressesInUse.add(runtime.getNodeAddress());
				}
			}
		}
		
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
			getSession().warn("Unable to delete profiles '" + StringUtils.join(notDeleted) + "' as some of their launched nodes are still being used by builds.");
		}

		selectionColumn.getSelections().clear();
		setResponsePage(GridPage.class, GridPage.params4Profile());
	}
	
	/**
	 * Handles SearchTextChanged events only. The current search text becomes a CONTAINING filter
	 * on the provider's "name" field, and the table is added to the event's Ajax target so that
	 * only the table repaints.
	 */
	@Override
	public void onEvent(IEvent<?> sink) {
        if (sink.getPayload() instanceof SearchTextChanged) {
        	SearchTextChanged payload = (SearchTextChanged)sink.getPayload();
        	String pattern = searchForm.getSearchText();
        	FilterableEntityProvider provider = (FilterableEntityProvider) profilesTable.getDataProvider();
        	provider.updateFilter(pattern, MatchType.CONTAINING);
        	payload.getTarget().add(profilesTable);
        }
	}
	
}
