/*
 * Shows, in a sortable paged table, the authorization tokens that no build agent currently uses,
 * and lets grid managers unauthorize or terminate them. The list can be limited to one cloud
 * profile and to host names that match a search pattern. The panel's default model builds that
 * token list, and the data provider, the menu actions and the cells all read it through
 * getInactiveTokens. A search pattern change arrives as a SearchPatternChanged event, which
 * updates patternModel and re-renders the panel, so the next load filters with the new pattern.
 * The bulk actions delete tokens through TokenManager, write audit entries and clear the selection
 * column.
 */
package com.welremex.quickbuild.web.page.grid;

import com.google.common.base.Strings;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.TokenManager;
import com.welremex.quickbuild.grid.AgentManager;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.Token;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.behavior.menu.MenuBehavior;
import com.welremex.quickbuild.web.behavior.menu.MenuItem;
import com.welremex.quickbuild.web.component.BookmarkableTextLink;
import com.welremex.quickbuild.web.component.TextLink;
import com.welremex.quickbuild.web.component.datatablesupport.DataProvider;
import com.welremex.quickbuild.web.component.datatablesupport.SelectionColumn;
import com.welremex.quickbuild.web.component.datatablesupport.toolbar.SearchNavToolbar;
import com.welremex.quickbuild.web.component.datatablesupport.toolbar.SearchPatternChanged;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.event.Broadcast;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.extensions.ajax.markup.html.repeater.data.table.AjaxFallbackHeadersToolbar;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.NoRecordsToolbar;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

@SuppressWarnings("serial")
public class InactiveNodesPanel extends Panel {

	/**
	 * Created only when the current user can manage the build grid; the four menu actions, shown
	 * only under that same check, read and clear its selections.
	 */
	private SelectionColumn<Token> selectionColumn;
	
	/**
	 * Current host-name search pattern, where empty means no filtering; the token model reads it
	 * on every load and the breadcrumbs display it.
	 */
	private IModel<String> patternModel = Model.of("");
	
	/**
	 * A null cloudProfileId lists inactive tokens of all profiles and adds a Cloud Profile column;
	 * otherwise only tokens of that profile are listed.
	 */
	public InactiveNodesPanel(String id, final Long cloudProfileId) {
		super(id);
		
		setOutputMarkupId(true);
		
		// Loaded once per request and reused by size, iterator and the actions until detached; the
		// filters run in order: profile, then activity, then host name.
		setDefaultModel(new LoadableDetachableModel<List<Token>>() {

			@Override
			protected List<Token> load() {
				List<Token> tokens = TokenManager.instance.getAll();
				if (cloudProfileId != null) {
					for (Iterator<Token> it = tokens.iterator(); it.hasNext();) {
						Token token = it.next();
						// Once a profile id is given, tokens with no cloud profile are dropped as
						// well.
						if (token.getCloudProfile() == null || !token.getCloudProfile().getId().equals(cloudProfileId))
							it.remove();
					}
				}
				// A token counts as active when any build agent reports its value, and active
				// tokens are removed from the list.
				Set<String> activeTokens = new HashSet<>();
				for (GridNode each: AgentManager.instance.getBuildAgents()) {
					activeTokens.add(each.getToken());
				}
				for (Iterator<Token> it = tokens.iterator(); it.hasNext();) {
					Token token = it.next();
					if (activeTokens.contains(token.getValue())) {
						it.remove();
					}
				}
				String pattern = patternModel.getObject();
				// Case-insensitive substring match: pattern "Build" keeps host "ci-build-01" and
				// drops "agent7"; tokens without a host name are dropped whenever a pattern is
				// set.
				if (!Strings.isNullOrEmpty(pattern)) {
					pattern = pattern.toLowerCase();
					for (Iterator<Token> it = tokens.iterator(); it.hasNext();) {
						Token t = it.next();
						String hostName = t.getHostName();
						if (hostName == null || !hostName.toLowerCase().contains(pattern))
							it.remove();
					}
				}
				
				return tokens;
			}
			
		});

		WebMarkupContainer actionsTrigger = new WebMarkupContainer("actions");
		// Hidden for users who cannot manage the grid; selectionColumn is created only under this
		// same check.
		actionsTrigger.setVisible(SecurityHelper.canManageBuildGrid());
		add(actionsTrigger);
		actionsTrigger.add(new MenuBehavior() {
			
			@Override
			protected List<MenuItem> getMenuItems() {
				List<MenuItem> items = new ArrayList<>();
				items.add(new MenuItem() {
					@Override
					public Component render(String componentId) {
						return new TextLink<Void>(componentId, Model.of("Unauthorize Selected Nodes")) {

							@Override
							public void onClick() {
								// Each selected token is deleted and audited as host:port, and the
								// selection is emptied afterwards.
								if (!selectionColumn.getSelections().isEmpty()) {
									for (Token token: selectionColumn.getSelections()) {
										TokenManager.instance.delete(token);
										AuditManager.instance.audit("Grid::Nodes", "Inactive node " + token.getHostName() + ":" + token.getPort() + " was unauthorized.");
									}
									selectionColumn.getSelections().clear();
								} else {
									getSession().warn("Please select nodes to unauthorize.");
								}
							}
						}.add(new ConfirmBehavior("Do you really want to unauthorize selected nodes?"));
					}
				});
				items.add(new MenuItem() {
					@Override
					public Component render(String componentId) {
						return new TextLink<Void>(componentId, Model.of("Terminate Selected Nodes")) {

							@Override
							public void onClick() {
								if (!selectionColumn.getSelections().isEmpty()) {
									boolean notEligiblesFound = false;
									// Only tokens that have both a cloud profile and a launch id
									// are terminated through the profile's node launcher and then
									// deleted; the rest are skipped and reported in one warning
									// after the loop.
									for (Token token: selectionColumn.getSelections()) {
										if (token.getCloudProfile() != null && token.getNodeLaunchId() != null) {
											token.getCloudProfile().getNodeLauncher().terminateNode(token.getNodeLaunchId());
											TokenManager.instance.delete(token);
											AuditManager.instance.audit("Grid::Nodes", "Inactive node '" + token.getAddress() + "' was terminated.");
										} else {
											notEligiblesFound = true;
										}
									}
									selectionColumn.getSelections().clear();
									
									if (notEligiblesFound)
										getSession().warn("Some of the selected nodes can not " 
												+ "be terminated as they are not launched by cloud profiles or have not been launched yet.");
									else 
										getSession().info("Terminating requests have been sent to selected nodes.");
								} else { 
									getSession().warn("Please select nodes to terminate.");
								}
							}
						}.add(new ConfirmBehavior("This will forcibly terminate selected nodes even if they are still being used by builds. "
								+ "Do you really want to continue?"));
					}
					
				});
				items.add(new MenuItem() {
					@Override
					public Component render(String componentId) {
						return new TextLink<Void>(componentId, Model.of("Unauthorize All Nodes")) {

							@Override
							public void onClick() {
								// Acts on the list that is currently loaded, so an active search
								// pattern or profile filter limits which tokens are deleted; one
								// audit entry covers the whole batch.
								for (Token token: getInactiveTokens()) {
									TokenManager.instance.delete(token);
								}
								AuditManager.instance.audit("Grid::Nodes", "All inactive nodes were unauthorized.");
								// Detaching makes the next access reload tokens from TokenManager
								// instead of reusing the list that still holds the deleted ones.
								InactiveNodesPanel.this.getDefaultModel().detach();
								selectionColumn.getSelections().clear();
							}
						}.add(new ConfirmBehavior("Do you really want to unauthorize all inactive nodes?"));
					}
				});
				items.add(new MenuItem() {
					@Override
					public Component render(String componentId) {
						return new TextLink<Void>(componentId, Model.of("Terminate All Nodes")) {

							@Override
							public void onClick() {
								// Uses the same eligibility rule as terminating selected nodes,
								// but ineligible tokens are skipped without a warning and each
								// terminated node gets its own audit entry.
								for (Token token: getInactiveTokens()) {
									if (token.getCloudProfile() != null 
											&& token.getNodeLaunchId() != null) {
										token.getCloudProfile().getNodeLauncher().terminateNode(token.getNodeLaunchId());
										TokenManager.instance.delete(token);
										AuditManager.instance.audit("Grid::Nodes", "Inactive node '" + token.getAddress() + "' was terminated.");
									}
								}
								
								InactiveNodesPanel.this.getDefaultModel().detach();
								selectionColumn.getSelections().clear();
								getSession().info("Terminating requests have been sent to all nodes launched by cloud profiles.");
							}
						}.add(new ConfirmBehavior("This will forcibly terminate all nodes launched by cloud profiles even if "
								+ "they are still being used by builds. Do you really want to continue?"));
					}
				});
				return items;
			}
			
		});

		// Each column's property string also serves as its sort key and must match a name the
		// comparator checks, or sorting by that column throws.
		List<IColumn<Token>> columns = new ArrayList<>();
		if (SecurityHelper.canManageBuildGrid())
			columns.add(selectionColumn = new SelectionColumn<Token>());
		columns.add(new AbstractColumn<Token>(new Model<String>("Address"), "address") {

			@Override
			public void populateItem(Item<ICellPopulator<Token>> cellItem, String componentId, IModel<Token> rowModel) {
				Token token = rowModel.getObject();
				// A port of 0 makes this cell and the host name, IP and port cells show an italic
				// Unknown; escaping is turned off so the markup renders.
				if (token.getPort() != 0)
					cellItem.add(new Label(componentId, token.getAddress()));
				else
					cellItem.add(new Label(componentId, "<i>Unknown</i>").setEscapeModelStrings(false));
			}
			
		});
		columns.add(new AbstractColumn<Token>(new Model<String>("Host Name"), "hostName") {

			@Override
			public void populateItem(Item<ICellPopulator<Token>> cellItem, String componentId, IModel<Token> rowModel) {
				Token token = rowModel.getObject();
				if (token.getPort() != 0)
					cellItem.add(new Label(componentId, token.getHostName()));
				else
					cellItem.add(new Label(componentId, "<i>Unknown</i>").setEscapeModelStrings(false));
			}
			
		});
		columns.add(new AbstractColumn<Token>(new Model<String>("IP"), "ip") {

			@Override
			public void populateItem(Item<ICellPopulator<Token>> cellItem, String componentId, IModel<Token> rowModel) {
				Token token = rowModel.getObject();
				if (token.getPort() != 0)
					cellItem.add(new Label(componentId, token.getIp()));
				else
					cellItem.add(new Label(componentId, "<i>Unknown</i>").setEscapeModelStrings(false));
			}
			
		});
		columns.add(new AbstractColumn<Token>(new Model<String>("Port"), "port") {

			@Override
			public void populateItem(Item<ICellPopulator<Token>> cellItem, String componentId, IModel<Token> rowModel) {
				Token token = rowModel.getObject();
				if (token.getPort() != 0)
					cellItem.add(new Label(componentId, String.valueOf(token.getPort())));
				else
					cellItem.add(new Label(componentId, "<i>Unknown</i>").setEscapeModelStrings(false));
			}
			
		});
		
		// Left out when the list is already limited to one profile, because every row would show
		// that same profile.
		if (cloudProfileId == null) {
			columns.add(new AbstractColumn<Token>(new Model<String>("Cloud Profile"), "cloudProfile") {

				@Override
				public void populateItem(Item<ICellPopulator<Token>> cellItem, String componentId, IModel<Token> rowModel) {
					Token token = rowModel.getObject();
					if (token.getCloudProfile() != null) {
						// Links to the grid page for that profile, using the linkFrag fragment
						// from this panel's markup.
						Fragment linkFrag = new Fragment(componentId, "linkFrag", InactiveNodesPanel.this);
						linkFrag.add(new BookmarkableTextLink("link", token.getCloudProfile().getName(), GridPage.class, 
								GridPage.params4Profile(token.getCloudProfile().getId())));
						cellItem.add(linkFrag);
					} else {
						cellItem.add(new Label(componentId, "<i>N/A</i>").setEscapeModelStrings(false));
					}
				}

			});
		}
		
		columns.add(new AbstractColumn<Token>(new Model<String>("Launch Id"), "nodeLaunchId") {

			@Override
			public void populateItem(Item<ICellPopulator<Token>> cellItem, String componentId, IModel<Token> rowModel) {
				Token token = rowModel.getObject();
				if (token.getNodeLaunchId() != null) {
					cellItem.add(new Label(componentId, token.getNodeLaunchId()));
				} else {
					cellItem.add(new Label(componentId, "<i>N/A</i>").setEscapeModelStrings(false));
				}
			}

		});
		
		columns.add(new AbstractColumn<Token>(new Model<String>("Test Launch"), "test") {

			@Override
			public void populateItem(Item<ICellPopulator<Token>> cellItem, String componentId, IModel<Token> rowModel) {
				Token token = rowModel.getObject();
				// The test flag is shown only for tokens that have a launch id.
				if (token.getNodeLaunchId() != null) {
					cellItem.add(new Label(componentId, String.valueOf(token.isTest())));
				} else {
					cellItem.add(new Label(componentId, "<i>N/A</i>").setEscapeModelStrings(false));
				}
			}

		});
		
		DataProvider<Token> dataProvider = new DataProvider<Token>() {

			@Override
			public Iterator<Token> iterator(int first, int count) {
				// Sorts the model's own list in place, so later reads in the same request see the
				// sorted order.
				List<Token> tokens = getInactiveTokens();
				Collections.sort(tokens, new Comparator<Token>() {

					@Override
					public int compare(Token token1, Token token2) {
						int result;
						// Without a sort state, rows are ordered by address ascending. With one,
						// the named property is compared and the result is negated for descending
						// order. Nulls in host name, profile name and launch id sort first in
						// ascending order through compareNullable.
						if (getSort() != null) {
							if (getSort().getProperty().equals("address")) {
								result = token1.getAddress().compareTo(token2.getAddress());
							} else if (getSort().getProperty().equals("hostName")) {
								result = compareNullable(token1.getHostName(), token2.getHostName());
							} else if (getSort().getProperty().equals("ip")) {
								result = token1.getIp().compareTo(token2.getIp());
							} else if (getSort().getProperty().equals("port")) {
								result = token1.getPort() - token2.getPort();
							} else if (getSort().getProperty().equals("test")) {
								// Booleans are compared as text, so false sorts before true.
								result = String.valueOf(token1.isTest()).compareTo(String.valueOf(token2.isTest()));
							} else if (getSort().getProperty().equals("cloudProfile")) {
								result = compareNullable(token1.getCloudProfile() != null ? token1.getCloudProfile().getName() : null, 
										token2.getCloudProfile() != null ? token2.getCloudProfile().getName() : null);
							} else if (getSort().getProperty().equals("nodeLaunchId")) {
								result = compareNullable(token1.getNodeLaunchId(), token2.getNodeLaunchId());
							} else {
								// Reached only when a column's sort property has no branch above.
								throw new QuickbuildException("Unrecognized sort property: " + getSort().getProperty());
							}
							if (!getSort().isAscending())
								result *= -1;
						} else {
							result = token1.getAddress().compareTo(token2.getAddress());
						}
						return result;
					}
					
				});
				// Returns the requested page window; for example, first 100 and count 100 give
				// rows 100 to 199.
				return tokens.subList(first, first+count).iterator();
			}

			@Override
			public int size() {
				return getInactiveTokens().size();
			}
			
		};
		
		// Shows at most 100 rows per page.
		DataTable<?> table = new DataTable<Token>("nodes", columns, dataProvider, 100);
		
		table.setOutputMarkupId(true);
		table.addTopToolbar(new AjaxFallbackHeadersToolbar(table, dataProvider));
		table.addTopToolbar(new SearchNavToolbar(table));
		table.addTopToolbar(new NoRecordsToolbar(table, Model.of("No nodes found")));
		table.addBottomToolbar(new SearchNavToolbar(table));
		add(table);

		WebMarkupContainer breadcrumbs = new WebMarkupContainer("breadcrumbs") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// The breadcrumbs appear only while a search pattern is set.
				setVisibilityAllowed(!Strings.isNullOrEmpty(patternModel.getObject()));
			}
			
		};
		add(breadcrumbs);

		breadcrumbs.add(new AjaxLink<Void>("allLink") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				// Broadcasts an empty pattern through the whole page; onEvent here receives it and
				// clears the filter.
				send(getPage(), Broadcast.DEPTH, SearchPatternChanged.of(target, ""));				
			}
			
		});
		
		breadcrumbs.add(new Label("pattern", patternModel));
	}
	
	@Override
	public void onEvent(IEvent<?> event) {
		// Stores the new pattern and adds this panel to the Ajax target so the table re-renders
		// with the refiltered list.
		if (event.getPayload() instanceof SearchPatternChanged) {
			SearchPatternChanged searchPatternChanged = (SearchPatternChanged) event.getPayload();
			patternModel.setObject(searchPatternChanged.getPattern());
			searchPatternChanged.getTarget().add(this);
		}
	}
	
	/**
	 * Orders null before any string and treats two nulls as equal: (null, "a") gives -1, ("a",
	 * null) gives 1, and two strings compare lexically.
	 */
	private static int compareNullable(String s1, String s2) {
		if (s1 == null)
			return s2 == null ? 0 : -1;
		if (s2 == null)
			return 1;
		return s1.compareTo(s2);
	}
	
	/**
	 * Returns the default model's list itself, so sorting it or detaching the model affects every
	 * reader.
	 */
	@SuppressWarnings("unchecked")
	private List<Token> getInactiveTokens() {
		return (List<Token>) getDefaultModelObject();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Detaches the pattern model along with the panel.
		if (patternModel != null)
			patternModel.detach();
	}

}
