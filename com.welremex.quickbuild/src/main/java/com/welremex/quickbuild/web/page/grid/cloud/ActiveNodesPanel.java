/*
 * Lists the build agents launched by one cloud profile and offers actions on them. A detachable
 * default model collects the agents whose cloud profile id matches the given id. A second
 * detachable model holds the build requests; the "#Steps" column and the sorting comparator both
 * use it to count running steps per node. The actions menu and the selection column are both
 * created only when `SecurityHelper.canManageBuildGrid()` allows it. Each action works through the
 * node service, token and agent managers, then writes an audit entry and clears the selection.
 */
package com.welremex.quickbuild.web.page.grid.cloud;

import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.TokenManager;
import com.welremex.quickbuild.grid.AgentManager;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.CloudProfile;
import com.welremex.quickbuild.model.Token;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.stepsupport.StepRuntime;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.behavior.menu.MenuBehavior;
import com.welremex.quickbuild.web.behavior.menu.MenuItem;
import com.welremex.quickbuild.web.component.BookmarkableTextLink;
import com.welremex.quickbuild.web.component.TextLink;
import com.welremex.quickbuild.web.component.datatablesupport.DataProvider;
import com.welremex.quickbuild.web.component.datatablesupport.SelectionColumn;
import com.welremex.quickbuild.web.page.grid.GridPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DefaultDataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

public class ActiveNodesPanel extends Panel {
	
	/**
	 * Stays null when the user cannot manage the grid. The menu that reads it is hidden by the
	 * same check, so its handlers only run when the field is set.
	 */
	private SelectionColumn<GridNode> selectionColumn;
	
	/**
	 * Shared by the "#Steps" cell and the comparator, so one request cycle loads the build
	 * requests only once. `detachModel` releases it.
	 */
	private IModel<List<BuildRequest>> buildRequestsModel;
	
	public ActiveNodesPanel(String panelId, final Long cloudProfileId) {
		super(panelId);

		// Agents with no cloud profile are never included. A null `cloudProfileId` matches
		// nothing, because `equals(null)` is false.
		setDefaultModel(new LoadableDetachableModel<List<GridNode>>() {

			@Override
			protected List<GridNode> load() {
				List<GridNode> activeNodes = new ArrayList<GridNode>();
				for (GridNode agent: AgentManager.instance.getBuildAgents()) {
					if (agent.getCloudProfile() != null 
							&& agent.getCloudProfile().getId().equals(cloudProfileId)) {
						activeNodes.add(agent);
					}
				}
				return activeNodes;
			}
			
		});

		buildRequestsModel = new LoadableDetachableModel<List<BuildRequest>>() {

			@Override
			protected List<BuildRequest> load() {
				return BuildEngine.instance.getBuildRequests(null);
			}
			
		};
		
		// The menu trigger is hidden under the same permission check that decides whether the
		// selection column exists.
		WebMarkupContainer actionsTrigger = new WebMarkupContainer("actions");
		actionsTrigger.setVisible(SecurityHelper.canManageBuildGrid());
		add(actionsTrigger);
		
		actionsTrigger.add(new MenuBehavior() {

			@Override
			protected List<MenuItem> getMenuItems() {
				List<MenuItem> items = new ArrayList<MenuItem>();
				
				items.add(new MenuItem() {

					@Override
					public Component render(String componentId) {
						return new TextLink<Void>(componentId, Model.of("Restart Agents on Selected Nodes")) {

							@Override
							public void onClick() {
								// An empty selection only produces a warning, and nothing is sent.
								if (!selectionColumn.getSelections().isEmpty()) {
									for (GridNode node: selectionColumn.getSelections()) {
										// The server node is skipped, so only agents receive the
										// restart command.
										if (!node.isServer()) {
											node.getNodeService().restart();
											AuditManager.instance.audit("Grid::Nodes", 
													"Active agent " + node.getAddress() + " is requested to restart.");
										}
									}
									// The selection is cleared after acting, so rows already
									// handled are not targeted again on the next click.
									selectionColumn.getSelections().clear();
									getSession().info("Restart command has been issued to selected agents.");
								} else {
									getSession().warn("Please select agents to restart.");
								}
							}
							
						}.add(new ConfirmBehavior("Do you really want to restart agents on selected nodes?"));
					}
					
				});
				
				items.add(new MenuItem() {

					@Override
					public Component render(String componentId) {
						return new TextLink<Void>(componentId, Model.of("Stop Agents on Selected Nodes")) {

							@Override
							public void onClick() {
								if (!selectionColumn.getSelections().isEmpty()) {
									for (GridNode node: selectionColumn.getSelections()) {
										if (!node.isServer()) {
											node.getNodeService().stop();
											AuditManager.instance.audit("Grid::Nodes", 
													"Active agent " + node.getAddress() + " is requested to stop.");
										}
									}
									selectionColumn.getSelections().clear();
									getSession().info("Stop command has been issued to selected agents.");
								} else {
									getSession().warn("Please select agents to stop.");
								}
							}
							
						}.add(new ConfirmBehavior("Do you really want to stop agents on selected nodes?"));
					}
					
				});
				
				items.add(new MenuItem() {

					@Override
					public Component render(String componentId) {
						return new TextLink<Void>(componentId, Model.of("Unauthorize Selected Nodes")) {

							@Override
							public void onClick() {
								if (!selectionColumn.getSelections().isEmpty()) {
									
									// For each non-server node, the token is deleted first, if the
									// cache has one. The agent is then removed by IP and port, and
									// an audit entry is written. Unlike the restart and stop
									// actions, no info message is shown on success.
									for (GridNode node: selectionColumn.getSelections()) {
										if (!node.isServer()) {
											Token token = CacheManager.instance.getToken(node.getToken());
											if (token != null)
												TokenManager.instance.delete(token);
											
											AgentManager.instance.removeBuildAgent(node.getIp(), node.getPort());
											
											AuditManager.instance.audit("Grid::Nodes", 
													"Active node " + node.getAddress() + " was unauthorized.");
										}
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
						return new TextLink<Void>(componentId, Model.of("Terminate Selected Cloud Nodes")) {

							@Override
							public void onClick() {
								if (!selectionColumn.getSelections().isEmpty()) {
									// This flag is set only for nodes without a cloud profile. A
									// node whose profile is missing from the cache is neither
									// terminated nor flagged.
									boolean notEligiblesFound = false;
									for (GridNode node: selectionColumn.getSelections()) {
										if (node.getCloudProfile() != null) {
											CloudProfile profile = CacheManager.instance.getCloudProfile(
													node.getCloudProfile().getId());
											if (profile != null) {
												// The launcher terminates the node by its launch id.
												// Its token is then looked up by value through
												// `TokenManager` and deleted if one is found.
												profile.getNodeLauncher().terminateNode(node.getLaunchId());
												Token token = TokenManager.instance.getByValue(node.getToken());
												if (token != null)
													TokenManager.instance.delete(token);
												AuditManager.instance.audit("Grid::Nodes", 
														"Terminating request was sent to node '" 
																+ node.getAddress() + "'.");
											}
										} else {
											notEligiblesFound = true;
										}
									}
									
									selectionColumn.getSelections().clear();
									
									// A single warning covers the whole batch, even if some of the
									// selected nodes were terminated.
									if (notEligiblesFound)
										getSession().warn("Some of the selected nodes can not be terminated as they are not launched by cloud profiles.");
									else
										getSession().info("Terminating requests have been sent to selected nodes.");
								} else {
									getSession().warn("Please select nodes to terminate.");
								}
							}
							
						}.add(new ConfirmBehavior("This will forcibly terminate selected nodes "
								+ "launched by cloud profiles even if they are still being used by builds. "
								+ "Do you really want to continue?"));
					}
					
				});
				
				items.add(new MenuItem() {

					@Override
					public Component render(String componentId) {
						return new TextLink<Void>(componentId, Model.of("Restart Agents on All Active Nodes")) {

							@Override
							public void onClick() {
								
								// The "all" actions iterate the cached active-node list rather
								// than the selection, so they still act when nothing is ticked.
								for (GridNode node: getActiveNodes()) {
									if (!node.isServer()) {
										node.getNodeService().restart();
									}
								}
								
								AuditManager.instance.audit("Grid::Nodes", 
										"All active agents are requested to restart.");
								
								// The node list was already loaded in this request. Detaching it
								// makes the table read the agents again when it renders after the
								// action.
								getDefaultModel().detach();
								
								selectionColumn.getSelections().clear();
								
								getSession().info("Restart command has been issued to all active agents.");
							}
							
						}.add(new ConfirmBehavior("Do you really want to restart agents on all active nodes?"));
					}
					
				});
				
				items.add(new MenuItem() {

					@Override
					public Component render(String componentId) {
						return new TextLink<Void>(componentId, Model.of("Stop Agents on All Active Nodes")) {

							@Override
							public void onClick() {
								
								for (GridNode node: getActiveNodes()) {
									if (!node.isServer())
										node.getNodeService().stop();
								}
								
								AuditManager.instance.audit("Grid::Nodes", 
										"All active agents are requested to stop.");
								
								getDefaultModel().detach();
								
								selectionColumn.getSelections().clear();
								
								getSession().info("Stop command has been issued to all active agents.");
							}
							
						}.add(new ConfirmBehavior("Do you really want to stop agents on all active nodes?"));
					}
					
				});
				
				items.add(new MenuItem() {
					
					@Override
					public Component render(String componentId) {
						return new TextLink<Void>(componentId, Model.of("Unauthorize All Active Nodes")) {

							@Override
							public void onClick() {

								// Same per-node steps as unauthorizing the selection, applied to
								// every non-server active node. A single audit entry covers the
								// batch.
								for (GridNode node: getActiveNodes()) {
									if (!node.isServer()) {
										Token token = CacheManager.instance.getToken(node.getToken());
										if (token != null)
											TokenManager.instance.delete(token);
										
										AgentManager.instance.removeBuildAgent(node.getIp(), node.getPort());
									}
								}
								
								AuditManager.instance.audit("Grid::Nodes", 
										"All active nodes were unauthorized.");
								
								getDefaultModel().detach();
								
								selectionColumn.getSelections().clear();
							}
							
						}.add(new ConfirmBehavior("Do you really want to unauthorize all active nodes?"));
					}
					
				});
				
				items.add(new MenuItem() {

					@Override
					public Component render(String componentId) {
						return new TextLink<Void>(componentId, Model.of("Terminate All Active Cloud Nodes")) {

							@Override
							public void onClick() {
								// Nodes without a cloud profile, or whose profile is not in the
								// cache, are skipped silently. This action neither detaches the
								// node model nor clears the selection.
								for (GridNode node: getActiveNodes()) {
									if (node.getCloudProfile() != null) {
										CloudProfile profile = CacheManager.instance.getCloudProfile(
												node.getCloudProfile().getId());
										if (profile != null) {
											profile.getNodeLauncher().terminateNode(node.getLaunchId());
											Token token = TokenManager.instance.getByValue(node.getToken());
											if (token != null)
												TokenManager.instance.delete(token);
											
											AuditManager.instance.audit("Grid::Nodes", 
													"Request to terminuate node '" 
															+ node.getAddress() + "'.");
										}
									}
								}
								
								getSession().info("Terminating requests have been sent to all nodes launched by cloud profiles.");
							}
							
						}.add(new ConfirmBehavior("This will forcibly terminate all nodes "
								+ "launched by cloud profiles even if they are still being "
								+ "used by builds. Do you really want to continue?"));
					}
					
				});
				
				return items;
			}
			
		});

		// The columns whose constructor is given a property string ("address", "ip", "ssl",
		// "#steps", "benchmark") are sortable. That string is what the comparator switches on.
		List<IColumn<GridNode>> columns = new ArrayList<IColumn<GridNode>>();
		if (SecurityHelper.canManageBuildGrid()) {
			selectionColumn = new SelectionColumn<GridNode>();
			columns.add(selectionColumn);
		}
		
		columns.add(new AbstractColumn<GridNode>(Model.of("Address"), "address") {

			@Override
			public void populateItem(Item<ICellPopulator<GridNode>> cellItem,
					String componentId, IModel<GridNode> rowModel) {
				GridNode node = rowModel.getObject();
				
				// The "linkFrag" fragment markup comes from this panel. Each address links to
				// `GridPage` with the address as its parameter.
				Fragment fragment = new Fragment(componentId, "linkFrag", ActiveNodesPanel.this);
				fragment.add(new BookmarkableTextLink("link", node.getAddress(), 
						GridPage.class, GridPage.params4(node.getAddress())));
				
				cellItem.add(fragment);
			}

		});
		
		columns.add(new AbstractColumn<GridNode>(Model.of("IP"), "ip") {

			@Override
			public void populateItem(Item<ICellPopulator<GridNode>> cellItem, 
					String componentId, IModel<GridNode> rowModel) {
				cellItem.add(new Label(componentId, rowModel.getObject().getIp()));
			}

		});
				
		// No sort property is given, so this column cannot be sorted.
		columns.add(new AbstractColumn<GridNode>(Model.of("Launch Id")) {

			@Override
			public void populateItem(Item<ICellPopulator<GridNode>> cellItem,
					String componentId, IModel<GridNode> rowModel) {
				GridNode node = rowModel.getObject();
				if (node.getLaunchId() != null)
					cellItem.add(new Label(componentId, node.getLaunchId()));
				else
					cellItem.add(new Label(componentId, "<i>N/A</i>").setEscapeModelStrings(false));
			}
			
		});
		
		columns.add(new AbstractColumn<GridNode>(Model.of("Over SSL"), "ssl") {

			@Override
			public void populateItem(Item<ICellPopulator<GridNode>> cellItem,
					String componentId, IModel<GridNode> rowModel) {
				cellItem.add(new Label(componentId, String.valueOf(rowModel.getObject().isOverSSL())));
			}

		});
		
		columns.add(new AbstractColumn<GridNode>(Model.of("#Steps"), "#steps") {

			@Override
			public void populateItem(Item<ICellPopulator<GridNode>> cellItem, 
					String componentId, IModel<GridNode> rowModel) {
				GridNode node = rowModel.getObject();
				// Counts the steps, across all loaded build requests, that are `RUNNING` on this
				// node's address. For example, two requests with 1 and 2 such steps give 3. That
				// count becomes a link to `GridPage` with the address and "steps".
				int count = 0;
				for (BuildRequest request: getBuildRequests()) {
					for (StepRuntime runtime: request.getBuild().getStepRuntimes().values()) {
						if (runtime.getStatus() == StepRuntime.Status.RUNNING 
								&& runtime.getNodeAddress().equals(node.getAddress())) {
							count++;
						}
					}
				}
				if (count != 0) {
					cellItem.add(new BookmarkableTextLink(
							componentId, 
							String.valueOf(count), 
							GridPage.class, 
							GridPage.params4(node.getAddress(), "steps")) {
						
						// Forces the tag name to "a" so the link renders as an anchor, whatever
						// element the cell markup uses.
						@Override
						protected void onComponentTag(ComponentTag tag) {
							tag.setName("a");
							super.onComponentTag(tag);
						}
						
					});
				} else {
					// A zero count shows as plain text with no link.
					cellItem.add(new Label(componentId, String.valueOf(count)));
				}
			}
			
		});
		
		columns.add(new AbstractColumn<GridNode>(Model.of("Benchmark"), "benchmark") {

			@Override
			public void populateItem(Item<ICellPopulator<GridNode>> cellItem,
					String componentId, IModel<GridNode> rowModel) {
				GridNode node = rowModel.getObject();
				cellItem.add(new Label(componentId, String.valueOf(node.getBenchmark())));
			}
			
		});
		
		DataProvider<GridNode> dataProvider = new DataProvider<GridNode>() {

			@Override
			public Iterator<GridNode> iterator(int first, int count) {
				// Sorts the model's cached list in place, then returns one page of it. The table's
				// later reads in the same request see the sorted order.
				List<GridNode> nodes = getActiveNodes();
				
				Collections.sort(nodes, new Comparator<GridNode>() {

					@Override
					public int compare(GridNode node1, GridNode node2) {
						int result;
						// With no sort state, nodes are ordered by address ascending.
						if (getSort() != null)  {
							if (getSort().getProperty().equals("address")) {
								result = node1.getAddress().compareTo(node2.getAddress());
							} else if (getSort().getProperty().equals("ip")) {
								result = node1.getIp().compareTo(node2.getIp());
							} else if (getSort().getProperty().equals("ssl")) {
								// In ascending order, nodes over SSL come before those that are
								// not.
								if (node1.isOverSSL() == node2.isOverSSL())
									result = 0;
								else if (node1.isOverSSL())
									result = -1;
								else
									result = 1;
							} else if (getSort().getProperty().equals("#steps")) {
								// Both counts are recomputed from all build requests on every
								// comparison, using the same running-step rule as the "#Steps"
								// column.
								int count1 = 0;
								int count2 = 0;
								for (BuildRequest request: getBuildRequests()) {
									for (StepRuntime runtime: request.getBuild().getStepRuntimes().values()) {
										if (runtime.getStatus() == StepRuntime.Status.RUNNING) {
											if (runtime.getNodeAddress().equals(node1.getAddress()))
												count1++;
											if (runtime.getNodeAddress().equals(node2.getAddress()))
												count2++;
										}
									}
								}
								// For example, a count1 of 2 and a count2 of 5 give -3, so node1
								// sorts first in ascending order.
								result = count1 - count2;
							} else if (getSort().getProperty().equals("benchmark")) {
								result = (int) (node1.getBenchmark() - node2.getBenchmark());
							} else if (getSort().getProperty().equals("cloudProfile")) {
								// A node without a cloud profile sorts before one that has a
								// profile. Two nodes without profiles compare as equal.
								if (node1.getCloudProfile() == null)
									result = node2.getCloudProfile() == null ? 0 : -1;
								else if (node2.getCloudProfile() == null)
									result = 1;
								else 
									result = node1.getCloudProfile().getName().compareTo(node2.getCloudProfile().getName());
							} else {
								// Any other sort property fails with an exception rather than
								// falling back to a default order.
								throw new QuickbuildException("Unrecognized sort property: " + getSort().getProperty());
							}
							// Descending order is produced by negating the ascending result.
							if (!getSort().isAscending())
								result *= -1;
						} else {
							result = node1.getAddress().compareTo(node2.getAddress());
						}
						
						return result;
					}
				});	
				
				// The table pages by `first` and `count`. For example, with 25 rows per page, page
				// 2 asks for `first` 25. `first+count` must not exceed the list's size, or
				// `subList` throws.
				return nodes.subList(first, first+count).iterator();
			}

			@Override
			public int size() {
				// Reads the same cached list as `iterator`, so the row count and the page contents
				// agree within a request.
				return getActiveNodes().size();
			}
			
		};
		
		// Shows 25 rows per page.
		add(new DefaultDataTable<GridNode>("nodes", columns, dataProvider, 25));
	}
	
	@SuppressWarnings("unchecked")
	private List<GridNode> getActiveNodes() {
		// The default model set in the constructor always holds a `List<GridNode>`, so this
		// unchecked cast holds.
		return (List<GridNode>) getDefaultModelObject();
	}
	
	private List<BuildRequest> getBuildRequests() {
		return buildRequestsModel.getObject();
	}
	
	@Override
	protected void detachModel() {
		// Releases the build requests along with the default node list that `super.detachModel()`
		// detaches. Both are then reloaded on the next request.
		buildRequestsModel.detach();
		
		super.detachModel();
	}

}
