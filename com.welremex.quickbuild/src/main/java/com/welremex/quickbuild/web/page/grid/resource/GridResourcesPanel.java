/*
 * Renders the grid's resources in a paged, sortable, name-filterable table, along with bulk delete
 * actions for users allowed to manage the build grid. Each row is a resource id that is loaded
 * through ResourceManager. Most columns are computed when the cell is populated. Availability and
 * usage come from the running build requests, which the panel's detachable default model loads
 * again on each request cycle. The #Available cell records each resource's used count in a shared
 * map, and the #Used cell then reads that map, so the two columns must stay in that order. Search
 * events reset the filter and repaint the table over Ajax.
 */
package com.welremex.quickbuild.web.page.grid.resource;

import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.entitymanager.ResourceAccessManager;
import com.welremex.quickbuild.entitymanager.ResourceManager;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.Resource;
import com.welremex.quickbuild.model.ResourceAccess;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.stepsupport.StepPath;
import com.welremex.quickbuild.stepsupport.StepRuntime;
import com.welremex.quickbuild.util.DateUtils;
import com.welremex.quickbuild.util.Pair;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.behavior.PopupBehavior;
import com.welremex.quickbuild.web.behavior.menu.MenuBehavior;
import com.welremex.quickbuild.web.behavior.menu.MenuItem;
import com.welremex.quickbuild.web.component.TextLink;
import com.welremex.quickbuild.web.component.build.BuildLink;
import com.welremex.quickbuild.web.component.configuration.ConfigurationLink;
import com.welremex.quickbuild.web.component.datatablesupport.DataProvider;
import com.welremex.quickbuild.web.component.datatablesupport.EntityColumn;
import com.welremex.quickbuild.web.component.datatablesupport.EntityProvider;
import com.welremex.quickbuild.web.component.datatablesupport.SelectionColumn;
import com.welremex.quickbuild.web.component.searchform.SearchForm;
import com.welremex.quickbuild.web.component.searchform.SearchTextChanged;
import com.welremex.quickbuild.web.component.viewer.PropertyViewer;
import com.welremex.quickbuild.web.component.viewer.ViewContext;
import com.welremex.quickbuild.web.page.grid.GridPage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.extensions.ajax.markup.html.repeater.data.table.AjaxFallbackDefaultDataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DefaultDataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.NavigationToolbar;
import org.apache.wicket.extensions.markup.html.repeater.util.SortParam;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Panel whose state across requests is the selection column, the name filter and the detachable
 * map of build requests held as its default model.
 */
@SuppressWarnings({"unchecked", "serial"})
public class GridResourcesPanel extends Panel {

	private static final Logger logger = LoggerFactory.getLogger(GridResourcesPanel.class);
	
	// Holds the ids of the rows the user has ticked. The Delete Selected action reads it, and both
	// delete actions clear it once they commit. It is added to the table only when the user may
	// manage the grid.
	private SelectionColumn<Long> selectionColumn;
	
	// Null means no name restriction. It is set by onSearch and read by the table's EntityProvider
	// each time that provider builds its criteria.
	private String filter;
	
	public GridResourcesPanel(String id) {
		super(id);
		
		selectionColumn = new SelectionColumn<Long>();

		// Because the model is detachable, the build request map is loaded at most once per
		// request cycle and then dropped. Every cell and popup that calls getBuildRequests within
		// one render therefore sees the same snapshot.
		setDefaultModel(new LoadableDetachableModel<Map<String, BuildRequest>>() {

			@Override
			protected Map<String, BuildRequest> load() {
				// The LinkedHashMap keeps the engine's iteration order and allows lookup by
				// request id, which the usage popup needs when it resolves a row back to its
				// request.
				Map<String, BuildRequest> requests = new LinkedHashMap<String, BuildRequest>();
				for (BuildRequest request: BuildEngine.instance.getBuildRequests(null))
					requests.put(request.getId(), request);
				return requests;
			}
			
		});
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		// Typing in the search form raises a SearchTextChanged event, which onEvent receives.
		add(new SearchForm("searchForm").placeholder("Search by name ..."));

		add(new Link<Void>("newLink") {

			@Override
			public void onClick() {
				// A new, unsaved Resource is passed to the edit page.
				setResponsePage(new ResourceEdit(new Resource()));
			}
			
		});

		final WebMarkupContainer actionsTrigger = new WebMarkupContainer("actions");
		// Visibility is fixed when the component is initialised, unlike the row links, which check
		// the permission again in onConfigure on every render.
		actionsTrigger.setVisible(SecurityHelper.canManageBuildGrid());
		add(actionsTrigger);
		actionsTrigger.add(new MenuBehavior() {

			@Override
			protected List<MenuItem> getMenuItems() {
				List<MenuItem> items = new ArrayList<MenuItem>();
				
				items.add(new MenuItem() {
					
					@Override
					public Component render(String componentId) {
						return new TextLink<Void>(componentId, Model.of("Delete Selected Resources")) {

							@Override
							public void onClick() {
								// Opens a persistence session for the lifetime of this click; the
								// finally block closes it whether the commit succeeds or not.
								Session session = SessionManager.openSession();
								try {
									Transaction transaction = session.beginTransaction();
									try {	
										// Each selected id is loaded, deleted and audited with its
										// own name. If any one of them fails, the rollback undoes
										// every deletion in the batch.
										for (Long resourceId: selectionColumn.getSelections()) {
											Resource resource = ResourceManager.instance.load(resourceId);
											ResourceManager.instance.delete(resource);
											AuditManager.instance.audit("Grid::Resources", "Resource " 
													+ resource.getName() + " was deleted.");
										}
										// The selections are cleared only on the success path, so
										// after a rollback the same ids stay ticked and can be
										// retried.
										selectionColumn.getSelections().clear();
										// The flush pushes the pending deletes to the database
										// before the commit, so a constraint failure lands in the
										// catch block and triggers the rollback.
										SessionManager.getSession().flush();
										transaction.commit();
									} catch (Throwable e) {
										transaction.rollback();
										logger.error("Error deleting selected resources.", e);
										// getSession() here is the Wicket session, not the
										// persistence session, so the error shows up as a feedback
										// message for the user.
										getSession().error("Failed to delete selected resources. Check server log for details.");
									}
								} finally {
									SessionManager.closeSession();
								}
							}

						}.add(new ConfirmBehavior("Do you really want to delete selected resources?"));
					}
				});

				items.add(new MenuItem() {
					
					@Override
					public Component render(String componentId) {
						return new TextLink<Void>(componentId, Model.of("Delete All Resources")) {

							@Override
							public void onClick() {
								Session session = SessionManager.openSession();
								try {
									Transaction transaction = session.beginTransaction();
									try {								
										// Every resource is deleted inside one transaction. Only a
										// single audit entry is written for the whole batch, not
										// one per resource.
										for (Resource resource: ResourceManager.instance.getAll()) {
											ResourceManager.instance.delete(resource);
										}
										AuditManager.instance.audit("Grid::Resources", "All resources were deleted.");
										selectionColumn.getSelections().clear();
										SessionManager.getSession().flush();
										transaction.commit();
									} catch (Throwable e) {
										transaction.rollback();
										logger.error("Error deleting all resources.", e);
										getSession().error("Failed to delete all resources. Check server log for details.");
									}
								} finally {
									SessionManager.closeSession();
								}
							}

						}.add(new ConfirmBehavior("Do you really want to delete all resources?"));
					}
				});
				
				return items;
			}
			
		});
		
		List<IColumn<Long>> columns = new ArrayList<IColumn<Long>>();
		
		// The selection column is only present for users who may manage the grid, which matches
		// the visibility of the actions menu.
		if (SecurityHelper.canManageBuildGrid())
			columns.add(selectionColumn);
		
		columns.add(new EntityColumn(Resource.class, "name", true) {
			
			@Override
			public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId, final IModel<Long> rowModel) {
				// The resource is loaded once when the cell is built. The edit link captures this
				// instance, but the copy link loads it again when clicked.
				final Resource resource = ResourceManager.instance.load(rowModel.getObject());
				Fragment fragment = new Fragment(componentId, "resourceFrag", GridResourcesPanel.this);
				fragment.add(new Label("name", resource.getName()));
				fragment.add(new Link<Void>("edit") {

					@Override
					public void onClick() {
						setResponsePage(new ResourceEdit(resource));
					}

					@Override
					protected void onConfigure() {
						super.onConfigure();
						// The permission is checked in onConfigure, so it is evaluated on every
						// render rather than only once when the cell is built.
						setVisible(SecurityHelper.canManageBuildGrid());
					}
				});
				fragment.add(new Link<Void>("copy") {

					@Override
					public void onClick() {
						// The copy link loads a fresh instance and sets its id to null before
						// opening the edit page, so the instance captured by the edit link stays
						// untouched.
						Resource newResource = ResourceManager.instance.load(rowModel.getObject());
						newResource.setId(null);
						setResponsePage(new ResourceEdit(newResource));
					}

					@Override
					protected void onConfigure() {
						super.onConfigure();
						setVisible(SecurityHelper.canManageBuildGrid());
					}
				});
				cellItem.add(fragment);
			}
			
		});
		columns.add(new EntityColumn(Resource.class, "description", false));

		columns.add(new AbstractColumn<Long>(new Model<String>("Providers")) {

			@Override
			public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId,
					final IModel<Long> rowModel) {
				Resource resource = ResourceManager.instance.load(rowModel.getObject());
				ViewContext context = new ViewContext(resource);
				// The providers property is shown with the generic property viewer, using the bean
				// class and property metadata from a ViewContext built around the loaded resource.
				cellItem.add(new PropertyViewer(componentId, context.getBeanClass(), context.getProperty("providers")));
			}
			
		});
		
		// Maps a resource id to the units currently in use. The #Available cell fills this map as
		// a side effect, and the #Used cell in the same row reads it. Columns are populated left
		// to right, so #Available must stay ahead of #Used.
		final Map<Long, Integer> usedResourceCounts = new HashMap<Long, Integer>();
		
		columns.add(new AbstractColumn<Long>(new Model<String>("#Available")) {

			@Override
			public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId, final IModel<Long> rowModel) {
				try {
					Resource resource = ResourceManager.instance.load(rowModel.getObject());
					
					// Sum of the configured counts of this resource over all grid nodes
					int totalDefined = 0;
					// Every grid node contributes its configured count for this resource to the
					// total defined.
					for (GridNode node: Grid.instance.getAllNodes()) {
						totalDefined += resource.getCount(node);
					}
					
					int totalUsed = 0;
					// Only steps whose status is RUNNING count toward usage. Each one adds the
					// amount of this resource, found by name in its resources map. Steps that do
					// not list the resource add nothing.
					for (BuildRequest request: getBuildRequests().values()) {
						Build build = request.getBuild();
						for (StepRuntime stepRuntime: build.getStepRuntimes().values()) {
							if (stepRuntime.getStatus() == StepRuntime.Status.RUNNING) {
								Integer count = stepRuntime.getResources().get(resource.getName());
								if (count != null) {
									totalUsed += count;
								}
							}
						}
					}
					
					// The count is stored before the available value is clamped, so #Used shows
					// the raw total even when it exceeds the defined capacity.
					usedResourceCounts.put(resource.getId(), totalUsed);

					// For example, if 5 units are defined and running steps hold 7, the difference
					// is -2, and the clamp below turns it into 0.
					int totalAvailable = totalDefined-totalUsed;
					
					if (totalAvailable < 0)
						totalAvailable = 0;

					final String resourceName = resource.getName();

					Fragment fragment = new Fragment(componentId, "availableColumn", GridResourcesPanel.this);
					Link<?> link = new Link<Void>("countLink") {

						@Override
						public void onClick() {
							// The link opens the grid page's active-nodes overview filtered to
							// this resource by name.
							PageParameters params = GridPage.params4(new String[]{"active_nodes", "overview"});
							params.add("resource", String.valueOf(resourceName));
							setResponsePage(GridPage.class, params);
						}
						
					};
					fragment.add(link);
					link.add(new Label("count", String.valueOf(totalAvailable)));
					fragment.add(new WebMarkupContainer("popupTrigger").add(new PopupBehavior() {

						@Override
						protected Component getPopup(String componentId) {
							// Maps a node address to the count still free on that node. Node
							// addresses are the keys, so a node that appears twice just overwrites
							// its own entry.
							final Map<String, Integer> nodeCounts = new HashMap<String, Integer>();
							
							Fragment fragment = new Fragment(componentId, "availablePopup", GridResourcesPanel.this);
							
							List<IColumn<Pair<String, Integer>>> columns = new ArrayList<IColumn<Pair<String, Integer>>>();
							
							columns.add(new AbstractColumn<Pair<String, Integer>>(new Model<String>("Node")) {

								@Override
								public void populateItem(Item<ICellPopulator<Pair<String, Integer>>> cellItem,
										String componentId, IModel<Pair<String, Integer>> rowModel) {
									Fragment fragment = new Fragment(componentId, "nodeLinkFrag", GridResourcesPanel.this);
									Pair<String, Integer> pair = rowModel.getObject();
									Link<?> link = new BookmarkablePageLink<Void>("link", GridPage.class, GridPage.params4(pair.getFirst()));
									link.add(new Label("label", pair.getFirst()));
									fragment.add(link);
									
									cellItem.add(fragment);
								}
								
							});

							columns.add(new AbstractColumn<Pair<String, Integer>>(new Model<String>("Count")) {

								@Override
								public void populateItem(Item<ICellPopulator<Pair<String, Integer>>> cellItem,
										String componentId, IModel<Pair<String, Integer>> rowModel) {
									Pair<String, Integer> pair = rowModel.getObject();
									cellItem.add(new Label(componentId, pair.getSecond().toString()));
								}
								
							});
							
							// The popup reloads the resource from the row id when it opens, so it
							// reflects the current configuration, not the one captured when the
							// cell was built.
							final Resource resource = ResourceManager.instance.load(rowModel.getObject());
							for (GridNode node: Grid.instance.getAllNodes()) {
								nodeCounts.put(node.getAddress(), resource.getCount(node));
							}
							
							for (BuildRequest request: getBuildRequests().values()) {
								Build build = request.getBuild();
								for (StepRuntime stepRuntime: build.getStepRuntimes().values()) {
									if (stepRuntime.getStatus() == StepRuntime.Status.RUNNING) {
										// A running step on an address that is not among the grid
										// nodes starts from 0 here. Its entry can therefore go
										// negative, for example 0 - 2 = -2.
										Integer count = nodeCounts.get(stepRuntime.getNodeAddress());
										if (count == null)
											count = 0;
										Integer usedCount = stepRuntime.getResources().get(resource.getName());
										if (usedCount != null)
											count -= usedCount;
										// For example, node A defines 4 units and has two running
										// steps that use 1 and 2. The entry then goes 4 → 3 → 1,
										// and the popup shows 1.
										nodeCounts.put(stepRuntime.getNodeAddress(), count);
									}
								}
							}
							
							// Nodes with exactly zero left are dropped from the popup. Negative
							// entries are not equal to zero, so they remain.
							for (Iterator<Map.Entry<String, Integer>> it = nodeCounts.entrySet().iterator(); it.hasNext();) {
								Map.Entry<String, Integer> entry = it.next();
								if (entry.getValue() == 0)
									it.remove();
							}
							
							DataProvider<Pair<String, Integer>> dataProvider = new DataProvider<Pair<String, Integer>>() {
								
								@Override
								public Iterator<? extends Pair<String, Integer>> iterator(int first, int count) {
									// The pairs are rebuilt from the HashMap on every call, so
									// rows follow the map's hash iteration order, not any sort
									// order.
									List<Pair<String, Integer>> pairs = new ArrayList<Pair<String,Integer>>();
									for (Map.Entry<String, Integer> entry: nodeCounts.entrySet()) {
										pairs.add(new Pair<String, Integer>(entry.getKey(), entry.getValue()));
									}
									
									// Returns the page window [first, first + count) that the
									// table requests, out of the full list of pairs.
									return pairs.subList(first, first+count).iterator();
								}
								
								@Override
								public int size() {
									return nodeCounts.size();
								}
								
							};
							// Pages of 25 rows, with Ajax paging when the browser supports it.
							fragment.add(new AjaxFallbackDefaultDataTable<Pair<String, Integer>>("instances", columns, dataProvider, 25));
							return fragment;
						}
						
					}.hoverMode(true)));
					cellItem.add(fragment);
				} catch (Exception e) {
					// Any failure while building this cell is logged and replaced by an error
					// label. Escaping is turned off so the span markup renders as HTML.
					cellItem.add(new Label(componentId, "<span class='red'>Error calcuating. Check server log for details.</span>").setEscapeModelStrings(false));
					logger.error("Error calculating available resources.", e);
				}
			}
			
		});
		
		columns.add(new AbstractColumn<Long>(new Model<String>("#Used")) {

			@Override
			public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId, final IModel<Long> rowModel) {
				Fragment fragment = new Fragment(componentId, "usedColumn", GridResourcesPanel.this);
				// Reads the total stored by the #Available cell for this id. String.valueOf prints
				// whatever Integer is found there.
				Label label = new Label("count", String.valueOf(usedResourceCounts.get(rowModel.getObject())));
				fragment.add(label);
				WebMarkupContainer popupTrigger = new WebMarkupContainer("popupTrigger");
				popupTrigger.add(new PopupBehavior() {

					@Override
					protected Component getPopup(String componentId) {
						// The usage list is built when the popup opens, from the request snapshot
						// of the current cycle.
						Resource resource = ResourceManager.instance.load(rowModel.getObject());
						
						final List<ResourceUsage> usages = new ArrayList<ResourceUsage>();
						
						for (BuildRequest request: getBuildRequests().values()) {
							Build build = request.getBuild();
							for (Map.Entry<String, StepRuntime> entry: build.getStepRuntimes().entrySet()) {
								StepRuntime stepRuntime = entry.getValue();
								if (stepRuntime.getStatus() == StepRuntime.Status.RUNNING) {
									String nodeAddress = stepRuntime.getNodeAddress();
									// Validate.notNull throws IllegalArgumentException if a
									// running step has no node address, so the popup cannot be
									// built in that case.
									Validate.notNull(nodeAddress);
									Integer count = stepRuntime.getResources().get(resource.getName());
									// Steps that do not use this resource, or use zero units of
									// it, get no row.
									if (count != null && count != 0) {
										ResourceUsage usage = new ResourceUsage();
										usage.setNodeAddress(nodeAddress);
										usage.setRequestId(request.getId());
										usage.setResourceCount(count);
										// The key of the step runtime map is parsed back into a
										// StepPath for the Step column.
										usage.setStepPath(StepPath.fromString(entry.getKey()));
										usages.add(usage);
									}
								}
							}
						}
						
						Fragment fragment = new Fragment(componentId, "usedPopup", GridResourcesPanel.this);
						List<IColumn<ResourceUsage>> columns = new ArrayList<IColumn<ResourceUsage>>();
						columns.add(new AbstractColumn<ResourceUsage>(new Model<String>("Configuration")) {

							@Override
							public void populateItem(Item<ICellPopulator<ResourceUsage>> cellItem, String componentId,
									final IModel<ResourceUsage> rowModel) {
								// The request is looked up by id again because the map may have
								// been reloaded since the usage was recorded. A request that has
								// finished since then gets the italic placeholder instead of a
								// link.
								BuildRequest current = getBuildRequests().get(rowModel.getObject().getRequestId());
								if (current == null) {
									cellItem.add(new Label(componentId, "<i>No longer running</i>").setEscapeModelStrings(false));
									return;
								}
								cellItem.add(new ConfigurationLink(componentId, new AbstractReadOnlyModel<Configuration>() {

									@Override
									public Configuration getObject() {
										// The model resolves the configuration lazily each time
										// the link reads it, going through the current request
										// map.
										BuildRequest request = getBuildRequests().get(rowModel.getObject().getRequestId());
										return request.getBuild().getConfiguration();
									}
									
								}));
							}
							
						});

						columns.add(new AbstractColumn<ResourceUsage>(new Model<String>("Build")) {

							@Override
							public void populateItem(Item<ICellPopulator<ResourceUsage>> cellItem, String componentId,
									final IModel<ResourceUsage> rowModel) {
								ResourceUsage usage = rowModel.getObject();
								BuildRequest request = getBuildRequests().get(usage.getRequestId());
								if (request == null) {
									cellItem.add(new Label(componentId, "<i>No longer running</i>").setEscapeModelStrings(false));
									return;
								}
								// A build that has no id yet gets a placeholder instead of a link.
								// BuildLink receives a detachable model that fetches the Build
								// through the request map again when it loads.
								if (request.getBuild().getId() != null) {
									cellItem.add(new BuildLink(componentId, new LoadableDetachableModel<Build>() {

										@Override
										protected Build load() {
											ResourceUsage usage = rowModel.getObject();
											BuildRequest request = getBuildRequests().get(usage.getRequestId());
											return request.getBuild();
										}
										
									}));
								} else {
									cellItem.add(new Label(componentId, "<i>Not generated yet</i>").setEscapeModelStrings(false));
								}
							}
							
						});

						columns.add(new AbstractColumn<ResourceUsage>(new Model<String>("Step")) {

							@Override
							public void populateItem(Item<ICellPopulator<ResourceUsage>> cellItem, String componentId,
									IModel<ResourceUsage> rowModel) {
								ResourceUsage usage = rowModel.getObject();
								cellItem.add(new Label(componentId, usage.getStepPath().toString()));
							}
							
						});
						
						columns.add(new AbstractColumn<ResourceUsage>(new Model<String>("Node")) {

							@Override
							public void populateItem(Item<ICellPopulator<ResourceUsage>> cellItem, String componentId,
									IModel<ResourceUsage> rowModel) {

								Fragment fragment = new Fragment(componentId, "nodeLinkFrag", GridResourcesPanel.this);
								ResourceUsage usage = rowModel.getObject();
								Link<?> link = new BookmarkablePageLink<Void>("link", GridPage.class, 
										GridPage.params4(usage.getNodeAddress()));
								link.add(new Label("label", usage.getNodeAddress()));
								fragment.add(link);
								
								cellItem.add(fragment);
							}
							
						});

						columns.add(new AbstractColumn<ResourceUsage>(new Model<String>("Count")) {

							@Override
							public void populateItem(Item<ICellPopulator<ResourceUsage>> cellItem, String componentId,
									IModel<ResourceUsage> rowModel) {
								ResourceUsage usage = rowModel.getObject();
								cellItem.add(new Label(componentId, String.valueOf(usage.getResourceCount())));
							}
							
						});
						
						DataProvider<ResourceUsage> dataProvider = new DataProvider<ResourceUsage>() {
							
							@Override
							public Iterator<? extends ResourceUsage> iterator(int first, int count) {
								// Pages over the list built when the popup opened. The list is not
								// rebuilt on paging.
								return usages.subList(first, first+count).iterator();
							}
							
							@Override
							public int size() {
								return usages.size();
							}
							
						};
						
						fragment.add(new AjaxFallbackDefaultDataTable<ResourceUsage>("steps", columns, dataProvider, 25));
						
						return fragment;
					}
					
				}.hoverMode(true));
				fragment.add(popupTrigger);
				cellItem.add(fragment);
			}
			
		});
		
		columns.add(new AbstractColumn<Long>(new Model<String>("Access Info")) {

			@Override
			public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId, final IModel<Long> rowModel) {
				Fragment fragment = new Fragment(componentId, "accessColumn", GridResourcesPanel.this);
				Long resourceId = rowModel.getObject();
				// The last access time comes from CacheManager. A null date means the resource has
				// never been accessed, and no access popup is offered.
				Date date = CacheManager.instance.getLastAccessTimeOfResource(resourceId);
				if (date != null) {
					fragment.add(new Label("date", "Last Access " + DateUtils.formatDate(date)));
					WebMarkupContainer popupTrigger = new WebMarkupContainer("popupTrigger");
					popupTrigger.add(new PopupBehavior() {

						@Override
						protected Component getPopup(String componentId) {
							// The loaded resource is captured by the EntityProvider below and used
							// as the equality restriction on ResourceAccess rows.
							final Resource resource = ResourceManager.instance.load(rowModel.getObject());
							
							List<IColumn<Long>> columns = new ArrayList<IColumn<Long>>();
							
							columns.add(new EntityColumn(ResourceAccess.class, "configuration", true) {

								@Override
								public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId,
										IModel<Long> rowModel) {
									// Each row is a ResourceAccess id. The configuration id is
									// captured so that the link's detachable model can reload the
									// Configuration by id.
									ResourceAccess access = ResourceAccessManager.instance.load(rowModel.getObject());
									final Long configurationId = access.getConfiguration().getId();
									cellItem.add(new ConfigurationLink(componentId, new LoadableDetachableModel<Configuration>() {

										@Override
										protected Configuration load() {
											return ConfigurationManager.instance.load(configurationId);
										}
										
									}));
								}
								
							});
							
							columns.add(new EntityColumn(ResourceAccess.class, "steps", false) {

								@Override
								public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId,
										IModel<Long> rowModel) {
									ResourceAccess access = ResourceAccessManager.instance.load(rowModel.getObject());
									// The steps of the access are shown as a single
									// comma-separated string.
									cellItem.add(new Label(componentId, StringUtils.join(access.getSteps(), ", ")));
								}
								
							});
							
							columns.add(new EntityColumn(ResourceAccess.class, "when", true) {

								@Override
								public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId,
										IModel<Long> rowModel) {
									ResourceAccess access = ResourceAccessManager.instance.load(rowModel.getObject());
									cellItem.add(new Label(componentId, DateUtils.formatDate(access.getWhen())));
								}
								
							});

							columns.add(new EntityColumn(ResourceAccess.class, "duration", true) {

								@Override
								public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId,
										IModel<Long> rowModel) {
									ResourceAccess access = ResourceAccessManager.instance.load(rowModel.getObject());
									cellItem.add(new Label(componentId, DateUtils.formatDuration(access.getDuration())));
								}
								
							});
							
							// Accesses are ordered by "when", with the ascending flag set to false
							// so that the newest come first. The table shows 25 per page and is
							// restricted to this resource.
							AjaxFallbackDefaultDataTable<Long> dataTable = new AjaxFallbackDefaultDataTable<Long>("accesses", 
									columns, 
									new EntityProvider<ResourceAccess>(ResourceAccess.class, new SortParam("when", false)) {

										@Override
										protected Criterion[] getCriterions() {
											return new Criterion[] {Restrictions.eq("resource", resource)};
										}
										
									}, 25);
							Fragment fragment = new Fragment(componentId, "accessPopup", GridResourcesPanel.this);
							fragment.add(dataTable);
							return fragment;
						}
						
					}.hoverMode(true));
					fragment.add(popupTrigger);
				} else {
					// The popupTrigger component is still added, but made invisible, so the
					// fragment always gets the same child ids as in the accessed branch.
					fragment.add(new Label("date", "<i>Not Accessed Yet</i>").setEscapeModelStrings(false));
					fragment.add(new WebMarkupContainer("popupTrigger").setVisible(false));
				}
				cellItem.add(fragment);
			}
			
		});
		
		// The main table sorts by name ascending and shows 25 rows per page. Its rows are Resource
		// ids supplied by EntityProvider.
		DefaultDataTable<Long> dataTable = new DefaultDataTable<Long>("resources", 
				columns, 
				new EntityProvider<Resource>(Resource.class, new SortParam("name", true)) {

			@Override
			protected Criterion[] getCriterions() {
				// For example, a filter of "lin" becomes the pattern "%lin%", which matches names
				// that contain it in any letter case.
				if (filter != null)
					return new Criterion[]{Restrictions.ilike("name", "%" + filter + "%")};
				else
					return new Criterion[0];
			}
			
		}, 25);
		// The navigation toolbar lets the user page through results beyond the first 25.
		dataTable.addBottomToolbar(new NavigationToolbar(dataTable));
		add(dataTable);
		// An output markup id is needed so that onSearch can add this table to the Ajax target and
		// re-render it in place.
		dataTable.setOutputMarkupId(true);
	}
	
    // Casts the default model object back to the request map built in the constructor. Within one
    // request cycle, all callers share that map.
    private Map<String, BuildRequest> getBuildRequests() {
    	return (Map<String, BuildRequest>) getDefaultModelObject();
    }
    
	@Override
	public void onEvent(IEvent<?> event) {
		// Only SearchTextChanged payloads are handled; other events are ignored.
		if (event.getPayload() instanceof SearchTextChanged) {
			SearchTextChanged payload = (SearchTextChanged) event.getPayload();
			onSearch(payload);
		}
	}

	private void onSearch(SearchTextChanged payload) {
		// The new filter takes effect the next time the table's provider builds its criteria
		// during the re-render that the next line triggers.
		filter = payload.getSearchText();
		// The table is found by its component id and repainted through the event's Ajax target.
		payload.getTarget().add(get("resources"));
	}

	// Holds one row of the usage popup: a running step's request, step path, node and unit count.
	// It is Serializable because the popup's data provider keeps a list of these rows.
	private static class ResourceUsage implements Serializable {
		private String requestId;
		
		private StepPath stepPath;
		
		private String nodeAddress;
		
		private int resourceCount;

		public String getRequestId() {
			return requestId;
		}

		public void setRequestId(String requestId) {
			this.requestId = requestId;
		}

		public StepPath getStepPath() {
			return stepPath;
		}

		public void setStepPath(StepPath stepPath) {
			this.stepPath = stepPath;
		}

		public String getNodeAddress() {
			return nodeAddress;
		}

		public void setNodeAddress(String nodeAddress) {
			this.nodeAddress = nodeAddress;
		}

		public int getResourceCount() {
			return resourceCount;
		}

		public void setResourceCount(int resourceCount) {
			this.resourceCount = resourceCount;
		}
		
	}
	
}
