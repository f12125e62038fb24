/*
 * Renders the grid's active nodes as a filterable, sortable Wicket table, with admin-only bulk
 * actions and attribute editing. The current NodeCriteria is turned into a matcher that is pushed
 * into the table's NodeDataProvider, either from the query string at initialization or from
 * NodeCriteriaChanged and SearchPatternChanged events. Each filter change goes through
 * onFilterChanged, which rebuilds the breadcrumbs and repaints the whole panel. Row cells look
 * nodes up by their row key through GridMock.getNode. The action menu and attribute form act on
 * the keys held in selectionColumn.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.TokenManager;
import com.welremex.quickbuild.grid.AgentManager;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.CloudProfile;
import com.welremex.quickbuild.model.Token;
import com.welremex.quickbuild.plugin.measurement.core.cache.LatestReportCache;
import com.welremex.quickbuild.plugin.measurement.core.extensionpoint.NodeMeasurementReport;
import com.welremex.quickbuild.plugin.measurement.core.mock.GridMock;
import com.welremex.quickbuild.plugin.measurement.core.trait.NodeTraits;
import com.welremex.quickbuild.web.chart.ColorUtils;
import com.welremex.quickbuild.plugin.measurement.core.web.component.MenuItems;
import com.welremex.quickbuild.plugin.measurement.core.web.node.criterion.AttributeNameCriterion;
import com.welremex.quickbuild.plugin.measurement.core.web.node.criterion.CloudProfileCriterion;
import com.welremex.quickbuild.plugin.measurement.core.web.node.criterion.NodeCriteria;
import com.welremex.quickbuild.plugin.measurement.core.web.node.criterion.NodeCriteriaChanged;
import com.welremex.quickbuild.plugin.measurement.core.web.node.criterion.NodeCriterion;
import com.welremex.quickbuild.plugin.measurement.core.web.node.criterion.NodeNameCriterion;
import com.welremex.quickbuild.plugin.measurement.core.web.node.criterion.ResourceCriterion;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.CompositeNodeMatcher;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.MatcherOperator;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.web.LinkPanel;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.stepsupport.StepRuntime;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.behavior.menu.MenuBehavior;
import com.welremex.quickbuild.web.behavior.menu.MenuItem;
import com.welremex.quickbuild.web.component.BookmarkableTextLink;
import com.welremex.quickbuild.web.component.TextLink;
import com.welremex.quickbuild.web.component.datatablesupport.SelectionColumn;
import com.welremex.quickbuild.web.component.datatablesupport.toolbar.SearchNavToolbar;
import com.welremex.quickbuild.web.component.datatablesupport.toolbar.SearchPatternChanged;
import com.welremex.quickbuild.web.component.dialog.Dialog;
import com.welremex.quickbuild.web.page.grid.GridPage;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.IAjaxIndicatorAware;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.extensions.ajax.markup.html.repeater.data.table.AjaxFallbackHeadersToolbar;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.ISortableDataProvider;
import org.apache.wicket.feedback.ContainerFeedbackMessageFilter;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

@SuppressWarnings("serial")
public class ActiveNodesTablePanel extends Panel implements IAjaxIndicatorAware {
	
	/**
	 * Assigned only inside getColumns and only for admins, so it stays null for other users; the
	 * action menu and attribute form that read it are shown to admins only.
	 */
	private SelectionColumn<String> selectionColumn;

	private ActiveNodesTable table;
	
	private IModel<List<BuildRequest>> buildRequestsModel;

	/**
	 * The active filter. Events and the breadcrumb links replace or edit it and then call
	 * onFilterChanged, which pushes it into the data provider.
	 */
	private NodeCriteria criteria = new NodeCriteria();
	
	public ActiveNodesTablePanel(String id) {
		super(id);

		// Loaded at most once per request, so every #Steps cell in one render shares a single
		// fetch of all build requests; onDetach drops the list so the next request reloads it.
		buildRequestsModel = new LoadableDetachableModel<List<BuildRequest>>() {

			@Override
			protected List<BuildRequest> load() {
				return BuildEngine.instance.getBuildRequests(null);
			}
			
		};		

		// Needed because onFilterChanged repaints this panel with target.add(this), which requires
		// a markup id.
		setOutputMarkupId(true);
	}
	
	private List<BuildRequest> getBuildRequests() {
		return buildRequestsModel.getObject();
	}

	/**
	 * Both payloads replace the whole criteria object rather than merging into it.
	 */
	@Override
	public void onEvent(IEvent<?> sink) {
		if (sink.getPayload() instanceof NodeCriteriaChanged) {
			NodeCriteriaChanged event = (NodeCriteriaChanged) sink.getPayload();

			criteria = event.getCriteria();
			
			onFilterChanged(event.getTarget());
		} else if (sink.getPayload() instanceof SearchPatternChanged) {
			SearchPatternChanged event = (SearchPatternChanged) sink.getPayload();

			// A non-empty quick-search pattern becomes three CONTAINS criteria joined by OR, so a
			// node matches if its name, an attribute name or its cloud profile contains the text.
			// An empty or null pattern leaves the criteria empty, which clears all filtering.
			criteria = new NodeCriteria();
			if (!Strings.isNullOrEmpty(event.getPattern())) {
				criteria.add(new NodeNameCriterion(MatcherOperator.CONTAINS, event.getPattern()));
				criteria.add(new AttributeNameCriterion(MatcherOperator.CONTAINS, event.getPattern()));
				criteria.add(new CloudProfileCriterion(MatcherOperator.CONTAINS, event.getPattern()));
				criteria.setConnective(CompositeNodeMatcher.Connective.OR);
			}
			
			onFilterChanged(event.getTarget());
		}
	}

	/**
	 * Drops invalid criteria before building the matcher, so the breadcrumbs never show a filter
	 * that the table does not apply.
	 */
	private void onFilterChanged(AjaxRequestTarget target) {
		criteria.removeInvalid();
		CompositeNodeMatcher matcher = criteria.toNodeMatcher();
		((NodeDataProvider)table.getDataProvider()).setMatcher(matcher);
		// Returns to the first page because the filtered result may have fewer pages than the
		// current page index.
		table.setCurrentPage(0);
		
		// Selections are cleared so that rows hidden by the new filter cannot still be targeted by
		// an action or attribute update.
		if (selectionColumn != null)
			selectionColumn.getSelections().clear();

		// The breadcrumbs are rebuilt rather than refreshed, because their remove links capture
		// list indices that shift after any change.
		addOrReplace(createBreadcrumbs());
		
		target.add(this);
	}
	
	/**
	 * Builds the filter trail: an "all" link that resets every criterion, followed by one entry
	 * per criterion. When there are no criteria, the container is hidden but still present so that
	 * its markup id resolves.
	 */
	private Component createBreadcrumbs() {
		WebMarkupContainer breadcrumbs = new WebMarkupContainer("breadcrumbs");
		if (criteria.isEmpty()) {
			breadcrumbs.setVisibilityAllowed(false);
		} else {
			breadcrumbs.add(new AjaxLink<Void>("allLink") {
				@Override
				public void onClick(AjaxRequestTarget target) {
					criteria = new NodeCriteria();
					onFilterChanged(target);
				}
			});
		
			breadcrumbs.add(new ListView<NodeCriterion>("links", criteria.getCriterions()) {

				@Override
				protected void populateItem(ListItem<NodeCriterion> item) {
					final int index = item.getIndex();
					
					// The first entry has no connective before it. Later entries show the shared
					// connective name, so criteria a, b and c joined by OR read as "a OR b OR c".
					if (index == 0) {
						Label connective = new Label("connective", "");
						connective.setVisibilityAllowed(false);
						item.add(connective);
					} else {
						item.add(new Label("connective", criteria.getConnective().name()));
					}
					
					final NodeCriterion criterion = item.getModelObject();
					// The captured index is valid only until the list changes; the remove link is
					// safe to use because onFilterChanged rebuilds the whole list right after the
					// removal.
					item.add(new AjaxLink<Void>("remove") {
						@Override
						public void onClick(AjaxRequestTarget target) {
							criteria.remove(index);
							onFilterChanged(target);
						}
					});
					
					item.add(new Label("filter", criterion.toNodeMatcher().toString()));
				}
				
			});
		}
		
		return breadcrumbs;
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();

		// getColumns() assigns selectionColumn as a side effect, so it must run before anything
		// reads that field.
		// The resources tab links its available count here with the resource name to filter by.
		String resource = getPage().getPageParameters().get("resource").toOptionalString();
		if (!Strings.isNullOrEmpty(resource))
			criteria.add(new ResourceCriterion(MatcherOperator.EQUALS, resource));
		table = new ActiveNodesTable("nodes", getColumns(), criteria.toNodeMatcher());
		add(table);

		// The same toolbar type is used above and below the table; both open the advanced search
		// dialog over the shared criteria.
		table.addTopToolbar(new AdvancedSearchNavToolbar(table));
		table.addTopToolbar(new AjaxFallbackHeadersToolbar(table, (ISortableDataProvider<String>) table.getDataProvider()));
		table.addBottomToolbar(new AdvancedSearchNavToolbar(table));

		add(createBreadcrumbs());
		
		// Hidden from non-admins, because its menu items read selectionColumn, which exists only
		// for admins.
		WebMarkupContainer actionLink = new WebMarkupContainer("actions");
		actionLink.setOutputMarkupId(true);
		actionLink.setVisibilityAllowed(SecurityHelper.isAdmin());
		add(actionLink);
		
		actionLink.add(new MenuBehavior() {

			@Override
			protected List<MenuItem> getMenuItems() {
				List<MenuItem> menus = Lists.newArrayList();
				
				// Walks the actions in declaration order and inserts a separator before
				// RESTART_ALL. The menu therefore holds four selected-node actions, one separator
				// and four all-node actions, nine entries in total.
				for (int i=0; i<Action.values().length; i++) {
					final Action action = Action.values()[i];
					if (action == Action.RESTART_ALL) {
						menus.add(MenuItems.separator());
					}
					
					menus.add(new ActionMenuItem(action));	
				}
				return menus;
			}
			
		});

		if (SecurityHelper.isAdmin()) {
			add(new UpdateAttributeForm("attrForm"));
		} else {
			WebMarkupContainer attrForm = new WebMarkupContainer("attrForm");
			attrForm.setVisibilityAllowed(false);
			add(attrForm);
		}
	}

	/**
	 * Server nodes are skipped. Each agent is audited on its own only for a selected-node restart;
	 * "all" mode writes one summary audit entry instead.
	 */
	private void onRestartNodes(List<GridNode> nodes, boolean all) {
		for (GridNode node: nodes) {
			if (!node.isServer()) {
				node.getNodeService().restart();
				if (!all) {
					AuditManager.instance.audit("Grid::Nodes", "Active agent " + node.getAddress() + " is requested to restart.");
				}
			}
		}
		if (all)
			AuditManager.instance.audit("Grid::Nodes", "All active agents are requested to restart.");
		getSession().info("Restart command has been issued to those agents.");
	}
	
	private void onStopNodes(List<GridNode> nodes, boolean all) {
		for (GridNode node : nodes) {
			if (!node.isServer()) {
				node.getNodeService().stop();
				if (!all) {
					AuditManager.instance.audit("Grid::Nodes", 
							"Active agent " + node.getAddress() + " is requested to stop.");
				}
			}
		}
		if (all)
			AuditManager.instance.audit("Grid::Nodes", "All active agents are requested to stop.");
		getSession().info("Stop command has been issued to those agents.");
	}
	
	/**
	 * For each non-server node, the node's token is deleted if the cache holds one, and then the
	 * build agent registered at that ip and port is removed. The auditing follows the same
	 * per-node versus summary rule as restart.
	 */
	private void onUnauthorizedNodes(List<GridNode> nodes, boolean all) {
		for (GridNode node : nodes) {
			if (!node.isServer()) {
				Token token = CacheManager.instance.getToken(node.getToken());
				if (token != null)
					TokenManager.instance.delete(token);
				AgentManager.instance.removeBuildAgent(node.getIp(), node.getPort());
				if (!all) {
					AuditManager.instance.audit("Grid::Nodes", 
							"Active node " + node.getAddress() + " was unauthorized.");
				}
			}
		}
		if (all)
			AuditManager.instance.audit("Grid::Nodes", "All active nodes were unauthorized.");
		getSession().info("Unauthorized command has been issued to those agents.");
	}
	
	/**
	 * Only nodes that have a cloud profile can be terminated. Nodes without one set the warning
	 * flag. A node whose profile is no longer in the cache is skipped without setting the flag.
	 */
	private void onTerminateNodes(List<GridNode> nodes, boolean all) {
		boolean notEligiblesFound = false;
		
		for (GridNode node : nodes) {
			if (node.getCloudProfile() != null) {
				CloudProfile profile = CacheManager.instance.getCloudProfile(node.getCloudProfile().getId());
				if (profile != null) {
					// The node's launch id is passed to the profile's launcher, and then the
					// node's token, looked up by value, is deleted.
					profile.getNodeLauncher().terminateNode(node.getLaunchId());
					Token token = TokenManager.instance.getByValue(node.getToken());
					if (token != null)
						TokenManager.instance.delete(token);
					AuditManager.instance.audit("Grid::Nodes", 
							"Request to terminate node '" + node.getAddress() + "'.");
				}
			} else {
				notEligiblesFound = true;
			}
		}
		if (notEligiblesFound) {
			getSession().warn("Some of the selected nodes can not be terminated as they are not launched by cloud profiles.");
		} else {
			getSession().info("Terminating requests have been sent to selected nodes.");
		}
	}
	
	/**
	 * Selected-node actions resolve each selected key through Grid.instance.getNode, dropping keys
	 * whose node is gone. The "all" actions take the full node list from GridMock.getNodes
	 * instead.
	 */
	private void onNodeAction(Action action) {
		List<GridNode> nodes;
		if (action.needSelect) {
			// An empty selection stops the action before anything runs. The menu normally disables
			// these items in that case, but the check also covers a selection that was cleared
			// after the menu rendered.
			if (selectionColumn.getSelections().isEmpty()) {
				getSession().warn("Please select agents to restart.");
				return;
			}
			
			nodes = Lists.newArrayList();
			for (String each: selectionColumn.getSelections()) {
				GridNode node = Grid.instance.getNode(each);
				if (node != null)
					nodes.add(node);
			}
		} else {
			nodes = GridMock.getNodes();
		}
		
		switch (action) {
		case RESTART_SELECTED:
			onRestartNodes(nodes, false);
			break;
		case UNAUTHORIZED_SELECTED:
			onUnauthorizedNodes(nodes, false);
			break;
		case STOP_SELECTED:
			onStopNodes(nodes, false);
			break;
		case TERMINATE_SELECTED:
			onTerminateNodes(nodes, false);
			break;
		case RESTART_ALL:
			onRestartNodes(nodes, true);
			break;
		case UNAUTHORIZED_ALL:
			onUnauthorizedNodes(nodes, true);
			break;
		case STOP_ALL:
			onStopNodes(nodes, true);
			break;
		case TERMINATE_ALL:
			onTerminateNodes(nodes, true);
			break;
		}
		
		// Cleared after every action, so the next menu render shows the selection-dependent items
		// as disabled.
		selectionColumn.getSelections().clear();
	}

	/**
	 * Columns that are given a NodeSort name are sortable through the data provider; "Launch Id"
	 * and "#Steps" are built without one and cannot be sorted.
	 */
	private List<IColumn<String>> getColumns() {

		List<IColumn<String>> columns = Lists.newArrayList();

		if (SecurityHelper.isAdmin()) {
			columns.add(selectionColumn = new SelectionColumn<String>());
		}
		
        columns.add(new AbstractColumn<String>(Model.of("OS"), NodeDataProvider.NodeSort.OS.name()) {

			@Override
			public void populateItem(Item<ICellPopulator<String>> cellItem, 
					String componentId, IModel<String> rowModel) {
				// Rows are keyed by a string. A key whose node can no longer be found renders an
				// empty or hidden cell rather than failing.
				Optional<GridNode> node = GridMock.getNode(rowModel.getObject());
				if (node.isPresent()) {
					NodeTraits trait = NodeTraits.getFromNodeData(node);
					
					Fragment frag = new Fragment(componentId, "osfrag", ActiveNodesTablePanel.this);
				    
					WebMarkupContainer icon = new WebMarkupContainer("icon");
					// The OS type name is lowercased into a CSS class, so a type named WINDOWS
					// gives "icon-os-windows".
					icon.add(AttributeAppender.append("class", "icon-os-" + trait.getOsType().name().toLowerCase()));
					frag.add(icon);
			        
					cellItem.add(frag);
				} else {
					cellItem.add(new WebMarkupContainer(componentId).setVisibilityAllowed(false));
				}
		        
			}
        	
        });
        
        columns.add(new AbstractColumn<String>(Model.of("Node"), NodeDataProvider.NodeSort.NAME.name()) {

			@Override
			public void populateItem(Item<ICellPopulator<String>> cellItem, 
					String componentId, IModel<String> rowModel) {
				Optional<GridNode> node = GridMock.getNode(rowModel.getObject());
				
				if (node.isPresent()) {
					Fragment frag = new Fragment(componentId, "nodefrag", ActiveNodesTablePanel.this);
					
					// Links to the active_nodes view of GridPage for this node's address; the SSL
					// marker is shown only for nodes connected over SSL.
					BookmarkablePageLink<Void> link = new BookmarkablePageLink<Void>("link", GridPage.class, 
							GridPage.params4(new String[]{"active_nodes", node.get().getAddress()}));
					link.add(new Label("label", node.get().getAddress()).setEscapeModelStrings(true));
					frag.add(link);
					
					WebMarkupContainer icon = new WebMarkupContainer("ssl");
					icon.setVisibilityAllowed(node.get().isOverSSL());
					frag.add(icon);
					
					cellItem.add(frag);
				} else {
					// An offline node still shows its row key, followed by " (offline)".
					cellItem.add(new Label(componentId, rowModel.getObject() + " (offline)"));
				}
			}

			@Override
			public String getCssClass() {
				return "text";
			}
        	
        });        	
        
		columns.add(new AbstractColumn<String>(new Model("Cloud Profile"), NodeDataProvider.NodeSort.CLOUDPROFILE.name()) {

			@Override
			public void populateItem(Item<ICellPopulator<String>> cellItem, 
					String componentId, IModel<String> rowModel) {
				Optional<GridNode> node = GridMock.getNode(rowModel.getObject());
				if (node.isPresent()) {
					if (node.get().getCloudProfile() != null) {
						// The id is copied into a final local so that the anonymous LinkPanel can
						// build its link from it.
						final Long profileId = node.get().getCloudProfile().getId();
						cellItem.add(new LinkPanel(componentId, node.get().getCloudProfile().getName(), true) {

							@Override
							protected AbstractLink createLink(String id) {
								return new BookmarkablePageLink<Void>(
										id, GridPage.class, GridPage.params4Profile(profileId));
							}
							
						});
					} else {
						cellItem.add(new Label(componentId, ""));
					}
				} else {
					cellItem.add(new WebMarkupContainer(componentId).setVisibilityAllowed(false));
				}
			}

        	
         });
        // Shows an empty label both when the node is gone and when it has no launch id, such as a
        // node not started by a cloud profile.
        columns.add(new AbstractColumn<String>(new Model("Launch Id")) {

			@Override
			public void populateItem(Item<ICellPopulator<String>> cellItem, 
					String componentId, IModel<String> rowModel) {
				Optional<GridNode> node = GridMock.getNode(rowModel.getObject());
				if (node.isPresent()) {					
					if (node.get().getLaunchId() != null) {
						cellItem.add(new Label(componentId, node.get().getLaunchId()));
					} else {
						cellItem.add(new Label(componentId, ""));
					}
				} else {
					cellItem.add(new Label(componentId, ""));
				}
			}
        	
        });  
          
        columns.add(new AbstractColumn<String>(Model.of("Benchmark"), NodeDataProvider.NodeSort.BENCHMARK.name()) {

			@Override
			public void populateItem(Item<ICellPopulator<String>> cellItem, 
					String componentId, IModel<String> rowModel) {
				Optional<GridNode> node = GridMock.getNode(rowModel.getObject());
				if (node.isPresent()) {					
					cellItem.add(new Label(componentId, String.valueOf(node.get().getBenchmark())));					
				} else {
					cellItem.add(new Label(componentId, ""));
				}
			}
        	
        });          
        
        columns.add(new AbstractColumn<String>(new Model("#Steps")) {

			@Override
			public void populateItem(Item<ICellPopulator<String>> cellItem, 
					String componentId, IModel<String> rowModel) {
				Optional<GridNode> node = GridMock.getNode(rowModel.getObject());
				if (node.isPresent()) {
					// Counts the RUNNING step runtimes across all build requests whose node
					// address equals this node's address. For example, two requests with three
					// running steps, two of them on this node, give 2.
					int executing = 0;
					for (BuildRequest buildRequest : getBuildRequests()) {
						for (StepRuntime runtime: buildRequest.getBuild().getStepRuntimes().values()) {
							if (runtime.getStatus() == StepRuntime.Status.RUNNING && runtime.getNodeAddress().equals(node.get().getAddress()))
								executing++;
						}
					}
					
					cellItem.add(new BookmarkableTextLink(componentId, String.valueOf(executing), GridPage.class, 
							GridPage.params4(node.get().getAddress(), "steps")) {
						@Override
						protected void onComponentTag(ComponentTag tag) {
							// Forces the rendered tag to be an anchor, whatever tag the cell
							// markup uses, so that the link's href applies.
							tag.setName("a");
							super.onComponentTag(tag);
						}
					});					
				} else {
					cellItem.add(new Label(componentId, ""));
				}
			}
        	
        });           
		
        columns.add(new AbstractColumn<String>(Model.of("CPU"), NodeDataProvider.NodeSort.CPU.name()) {

			@Override
			public void populateItem(Item<ICellPopulator<String>> cellItem, 
					String componentId, IModel<String> rowModel) {
				Optional<GridNode> node = GridMock.getNode(rowModel.getObject());
				
				if (node.isPresent()) {
					// The usage is read as a fraction. With 0.856, the label is formatted through
					// the "#%" pattern, the heat color gets (int)(0.856*100) = 85, and the text
					// turns white because the value is above 0.8.
					NodeMeasurementReport snapshot = LatestReportCache.INSTANCE.getUnchecked(node.get().getAddress());
					double cpuUsage = snapshot.getCpuUsage();
					cellItem.add(new Label(componentId, DataTypes.PERCENT.asString(cpuUsage, "#%")));
					cellItem.add(AttributeAppender.append("style", 
						      "background: " + ColorUtils.getCssHeatColor((int)(cpuUsage*100)) 
						      + (cpuUsage > 0.8? "; color: white;": "")));
				} else {
					cellItem.add(new Label(componentId, ""));
				}
			}
        	
        }); 
        
        columns.add(new AbstractColumn<String>(Model.of("JVM Memory"), NodeDataProvider.NodeSort.MEMORY.name()) {

			@Override
			public void populateItem(Item<ICellPopulator<String>> cellItem, 
					String componentId, IModel<String> rowModel) {
				Optional<GridNode> node = GridMock.getNode(rowModel.getObject());
				
				if (node.isPresent()) {
					// Follows the same rules as the CPU column: the fraction is formatted as a
					// percent, truncated to an int for the heat color, and given white text above
					// 0.8.
					NodeMeasurementReport snapshot = LatestReportCache.INSTANCE.getUnchecked(node.get().getAddress());
					double jvmUsage = snapshot.getJvmMemoryUsage();
					cellItem.add(new Label(componentId, DataTypes.PERCENT.asString(jvmUsage, "#%")));
					cellItem.add(AttributeAppender.append("style", "background: " + ColorUtils.getCssHeatColor((int)(jvmUsage*100))
						      + (jvmUsage > 0.8? "; color: white;":"")));
				} else {
					cellItem.add(new Label(componentId, ""));
				}
			}
        	
        }); 

        return columns;
	}
	
	@Override
	public void onDetach() {
		if (buildRequestsModel != null)
			buildRequestsModel.detach();
		
		super.onDetach();
	}
		
	@Override
	public String getAjaxIndicatorMarkupId() {
		return "global-ajax-indicator";
	}
	
	/**
	 * The declaration order sets the menu order, and the first "all" action, RESTART_ALL, marks
	 * where the separator goes. needSelect decides both whether onNodeAction reads the selections
	 * and whether the menu item is enabled.
	 */
	enum Action {
		RESTART_SELECTED("Restart Selected", true),
		UNAUTHORIZED_SELECTED("Unauthorize Selected", true),
		STOP_SELECTED("Stop Selected", true),
		TERMINATE_SELECTED("Terminate Selected", true),
		
		RESTART_ALL("Restart All", false),
		UNAUTHORIZED_ALL("Unauthorize All", false),
		STOP_ALL("Stop All", false),
		TERMINATE_ALL("Terminate All", false);

		final String displayName;
		
		final boolean needSelect;
		
		private Action(String displayName, boolean needSelect) {
			this.displayName = displayName;
			this.needSelect = needSelect;
		}
	}

	class ActionMenuItem extends MenuItem {
		
		final Action action;
		
		ActionMenuItem(Action action) {
			this.action = action;
		}

		/**
		 * Enablement is computed once, when the menu renders. A disabled item gets the "disabled"
		 * CSS class and no confirmation prompt; an enabled one asks for confirmation before
		 * onClick runs onNodeAction.
		 */
		@Override
		public Component render(String componentId) {
			final boolean enabled = !action.needSelect 
					|| (action.needSelect && selectionColumn.getSelections().size() > 0);

			AbstractLink link = new TextLink<Void>(componentId, action.displayName) {
				
				@Override
				public void onClick() {
					onNodeAction(action);
				}
				
			};
			link.add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {

				@Override
				public String getObject() {
					return enabled? "": "disabled";
				}
				
			}));			
			
			link.setEnabled(enabled);
			if (enabled)
				link.add(new ConfirmBehavior(getConfirmMessage()));
			return link;
		}
		
		private String getConfirmMessage() {
			switch (action) {
			case RESTART_SELECTED:
			case UNAUTHORIZED_SELECTED:
			case STOP_SELECTED:
			case RESTART_ALL:
			case UNAUTHORIZED_ALL:
			case STOP_ALL:
				// Uses the lowercased display name, so RESTART_SELECTED asks "Do you really want
				// to restart selected active agents?".
				return "Do you really want to " + action.displayName.toLowerCase() + " active agents?";
			case TERMINATE_SELECTED:
				return "This will forcibly terminate selected nodes launched by cloud profiles even "
						+ "if they are still being used by builds. Do you really want to continue?";
			case TERMINATE_ALL:
				return "This will forcibly terminate all nodes launched by cloud profiles even "
						+ "if they are still being used by builds. Do you really want to continue?";
			default:
				throw new IllegalArgumentException("Unknown action " + action);
			}
		}
	}
	
	private class AdvancedSearchNavToolbar extends SearchNavToolbar {

		public AdvancedSearchNavToolbar(DataTable<?> table) {
			super(table);
		}

		@Override
		protected Component createAdvancedLink(String id) {
			return new AjaxLink<Void>(id) {

				@Override
				public void onClick(AjaxRequestTarget target) {
					// The dialog hands this panel and the current criteria to NodeFilterFormPanel;
					// the panel reacts to NodeCriteriaChanged payloads in onEvent.
					Dialog dialog = new Dialog("Advanced Search") {
						
						private static final long serialVersionUID = 1L;

						@Override
						protected Component render(String componentId) {
							return new NodeFilterFormPanel(componentId, ActiveNodesTablePanel.this, criteria, null);
						}
						
					};
					
					dialog.dialogClass("search-dlg").width(600).open(target);
					
				}
				
			};
		}
		
	}
	
	/**
	 * The dropdown in UpdateAttributeForm offers these values in declaration order.
	 */
	static enum AttributeAction {ADD, UPDATE, REMOVE};
	
	/**
	 * The three fields are bound by name through PropertyModel, so renaming action, attrName or
	 * attrValue breaks the form at runtime rather than at compile time.
	 */
	class UpdateAttributeForm extends Form<Void> {
		
		AttributeAction action = AttributeAction.ADD;
		
		String attrName;
		
		String attrValue;
		
		public UpdateAttributeForm(String id) {
			super(id);
		}

		@Override
		protected void onInitialize() {
			super.onInitialize();

			// The feedback panel is filtered to this form, so the empty-selection error appears
			// here and not in page-level feedback.
			add(new FeedbackPanel("feedback", new ContainerFeedbackMessageFilter(UpdateAttributeForm.this)));

			add(new DropDownChoice<AttributeAction>("attrAction", 
					new PropertyModel<AttributeAction>(UpdateAttributeForm.this, "action"), 
					Lists.newArrayList(AttributeAction.values())));
			
			add(new TextField<String>("attrName", 
					new PropertyModel<String>(UpdateAttributeForm.this, "attrName")));
			
			add(new TextField<String>("attrValue", 
					new PropertyModel<String>(UpdateAttributeForm.this, "attrValue")));
			
			AjaxButton submit = new AjaxButton("submit", UpdateAttributeForm.this) {

				@Override
				protected void onError(AjaxRequestTarget target, Form<?> form) {
					// Repaints the form so that validation messages become visible after an ajax
					// submit.
					target.add(form);
				}

				@Override
				protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
					Set<String> nodes = selectionColumn.getSelections();
					
					if (nodes.isEmpty()) {
						UpdateAttributeForm.this.error("Please select the nodes you want first");
						target.add(form);
						return;
					}
					
					// Builds one audit message shared by all nodes. For example, UPDATE of "os"
					// with an empty value gives "UPDATE attribute [os] with value ''". REMOVE
					// omits the value part.
					String message = action + " attribute [" + attrName + "]";
					if (action != AttributeAction.REMOVE) {
						message += " with value " + (Strings.isNullOrEmpty(attrValue)?"''":attrValue);
					}
					for (String each : nodes) {
						// Each node is fetched fresh from the grid, and keys whose node has
						// disappeared are skipped.
						GridNode fresh = Grid.instance.getNode(each);
						if (fresh == null)
							continue;
						Map<String, String> attributes = fresh.getUserAttributes();
						// ADD and UPDATE both put the value, replacing any existing one; they
						// differ only in the messages.
						if (action == AttributeAction.REMOVE) {
							attributes.remove(attrName);
						} else {
							attributes.put(attrName, attrValue);
						}
						fresh.setUserAttributes(attributes, true);
						
						AuditManager.instance.audit(fresh.getAddress(), message);
					}
					
					// The count is nodes.size(), the number of selected keys, which includes any
					// keys skipped above.
					String s;
					if (action == AttributeAction.ADD) {
						s = "Attribute " + attrName + " has been added to " + nodes.size() + " nodes";
					} else if (action == AttributeAction.UPDATE) {
						s = "Attribute " + attrName + " has been updated to " + nodes.size() + " nodes";
					} else {
						s = "Attribute " + attrName + " has been removed from " + nodes.size() + " nodes";
					}
					
					target.add(form);
					
					getSession().info(s);
				}
				
			};		
			add(submit);
			
			setDefaultButton(submit);
		}

	}	
}
