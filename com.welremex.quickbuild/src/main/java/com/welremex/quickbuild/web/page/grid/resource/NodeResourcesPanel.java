/*
 * Shows one grid node's resources as a table with the node's total count, the amount still
 * available and the amount in use for each. The constructor builds the rows once, from the cached
 * resources that have a nonzero count on this node. The #Available and #Used columns each walk the
 * same build-request list on their own. They add up the resource amounts held by running step
 * runtimes whose node address equals this node's address. That list comes from a detachable model,
 * so it is fetched at most once per request cycle and dropped in detachModel.
 */
package com.welremex.quickbuild.web.page.grid.resource;

import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.Resource;
import com.welremex.quickbuild.stepsupport.StepPath;
import com.welremex.quickbuild.stepsupport.StepRuntime;
import com.welremex.quickbuild.web.behavior.PopupBehavior;
import com.welremex.quickbuild.web.component.build.BuildLink;
import com.welremex.quickbuild.web.component.configuration.ConfigurationLink;
import com.welremex.quickbuild.web.component.datatablesupport.DataProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DefaultDataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

@SuppressWarnings("serial")
public class NodeResourcesPanel extends Panel {

	/**
	 * Loaded on the first getObject and cached until detach, so every row of both columns shares
	 * one fetch per request cycle.
	 */
	private IModel<List<BuildRequest>> buildRequestsModel = new LoadableDetachableModel<List<BuildRequest>>() {

		@Override
		protected List<BuildRequest> load() {
			return BuildEngine.instance.getBuildRequests(null);
		}
		
	};
	
	public NodeResourcesPanel(String id, IModel<GridNode> nodeModel) {
		super(id, nodeModel);
		
		// The list is filled only here, so resources added later or counts changed later don't
		// show until the panel is constructed again; a zero count for the node means the resource
		// gets no row.
		List<ResourceCount> resourceCounts = new ArrayList<ResourceCount>();
		for (Resource resource: CacheManager.instance.getResources()) {
			int count = resource.getCount(getNode());
			if (count != 0) {
				ResourceCount resourceCount = new ResourceCount();
				resourceCount.setCount(count);
				resourceCount.setResource(resource);
				resourceCounts.add(resourceCount);
			}
		}
		List<IColumn<ResourceCount>> columns = new ArrayList<IColumn<ResourceCount>>();

		columns.add(new AbstractColumn<ResourceCount>(new Model<String>("Name")) {

			@Override
			public void populateItem(Item<ICellPopulator<ResourceCount>> cellItem,
					String componentId, final IModel<ResourceCount> rowModel) {
				ResourceCount resourceCount = rowModel.getObject();
				cellItem.add(new Label(componentId, resourceCount.getResource().getName()));
			}
			
		});
		
		columns.add(new AbstractColumn<ResourceCount>(new Model<String>("#Available")) {

			@Override
			public void populateItem(Item<ICellPopulator<ResourceCount>> cellItem,
					String componentId, final IModel<ResourceCount> rowModel) {
				ResourceCount resourceCount = rowModel.getObject();
				int usageCount = 0;
				
				// Adds up this resource's amount from every running step runtime whose node address
				// matches this node. A step with no entry for the resource adds nothing.
				for (BuildRequest request: getBuildRequests()) {
					Build build = request.getBuild();
					
					for (Map.Entry<String, StepRuntime> entry: build.getStepRuntimes().entrySet()) {
						String nodeAddress = entry.getValue().getNodeAddress();
						// Calling equals on the node's address lets a runtime with no node address
						// fail the match instead of being dereferenced; runtimes that are not
						// RUNNING never count.
						if (entry.getValue().getStatus() == StepRuntime.Status.RUNNING
								&& getNode().getAddress().equals(nodeAddress)) {
							Integer count = entry.getValue().getResources().get(resourceCount.getResource().getName());
							if (count != null)
								usageCount += count;
						}
					}
				}
				
				// Usage can exceed the configured count, so the result is clamped: with a count of
				// 4 and 6 in use, 4-6 gives -2, shown as 0.
				int availableCount = resourceCount.getCount()-usageCount;
				if (availableCount < 0)
					availableCount = 0;
				
				cellItem.add(new Label(componentId, String.valueOf(availableCount)));
			}
			
		});

		// Repeats the same sum as #Available rather than sharing it, and also records one
		// ResourceUsage per contributing step for the popup.
		columns.add(new AbstractColumn<ResourceCount>(new Model<String>("#Used")) {

			@Override
			public void populateItem(Item<ICellPopulator<ResourceCount>> cellItem,
					String componentId, final IModel<ResourceCount> rowModel) {
				Resource resource = rowModel.getObject().getResource();
				final List<ResourceUsage> usages = new ArrayList<ResourceUsage>();
				int usageCount = 0;
				for (BuildRequest request: getBuildRequests()) {
					Build build = request.getBuild();
					
					for (Map.Entry<String, StepRuntime> entry: build.getStepRuntimes().entrySet()) {
						StepRuntime runtime = entry.getValue();
						
						if (runtime.getStatus() == StepRuntime.Status.RUNNING) {
							String nodeAddress = runtime.getNodeAddress();
							if (getNode().getAddress().equals(nodeAddress)) {
								Integer count = runtime.getResources().get(resource.getName());
								// Steps holding zero of the resource are skipped, so they never
								// appear as popup rows even though they would add nothing to the
								// total.
								if (count != null && count != 0) {
									ResourceUsage usage = new ResourceUsage();
									usage.setRequest(request);
									usage.setResourceCount(count);
									// The map key of the step runtime is parsed into a StepPath
									// for the Step column of the popup.
									usage.setStepPath(StepPath.fromString(entry.getKey()));
									usages.add(usage);
									usageCount += count;
								}
							}
						}
					}
				}
				
				// The "usedColumn" fragment markup belongs to this panel; it holds the total label
				// and the popup trigger.
				Fragment fragment = new Fragment(componentId, "usedColumn", NodeResourcesPanel.this);
				fragment.add(new Label("count", String.valueOf(usageCount)));
				// The popup is built only when getPopup is called, and it reads the final usages
				// list captured when this cell was rendered, not a fresh scan.
				Component popupTrigger = new WebMarkupContainer("popupTrigger").add(new PopupBehavior() {
					
					@Override
					protected Component getPopup(String componentId) {
						Fragment fragment = new Fragment(componentId, "usedPopup", NodeResourcesPanel.this);
						
						List<IColumn<ResourceUsage>> columns = new ArrayList<IColumn<ResourceUsage>>();
						columns.add(new AbstractColumn<ResourceUsage>(new Model<String>("Configuration")) {

							@Override
							public void populateItem(Item<ICellPopulator<ResourceUsage>> cellItem,
									String componentId, final IModel<ResourceUsage> rowModel) {
								// Reads through the row model on each getObject, so the link
								// resolves the configuration from the usage's build request.
								cellItem.add(new ConfigurationLink(componentId, new AbstractReadOnlyModel<Configuration>() {

									@Override
									public Configuration getObject() {
										return rowModel.getObject().getRequest().getBuild().getConfiguration();
									}
									
								}));
							}
							
						});
						
						columns.add(new AbstractColumn<ResourceUsage>(new Model<String>("Build")) {

							@Override
							public void populateItem(Item<ICellPopulator<ResourceUsage>> cellItem,
									String componentId, final IModel<ResourceUsage> rowModel) {
								ResourceUsage usage = rowModel.getObject();
								// A build with no id has not been persisted yet, so no link can
								// point to it and a label is shown instead.
								if (usage.getRequest().getBuild().getId() != null) {
									cellItem.add(new BuildLink(componentId, new LoadableDetachableModel<Build>() {

										@Override
										protected Build load() {
											return rowModel.getObject().getRequest().getBuild();
										}
										
									}));
								} else {
									// Escaping is turned off so that the italic tags render as
									// markup rather than as literal text.
									cellItem.add(new Label(componentId, "<i>Not generated yet</i>").setEscapeModelStrings(false));
								}
							}
							
						});
						
						columns.add(new AbstractColumn<ResourceUsage>(new Model<String>("Step")) {

							@Override
							public void populateItem(Item<ICellPopulator<ResourceUsage>> cellItem,
									String componentId, IModel<ResourceUsage> rowModel) {
								ResourceUsage usage = rowModel.getObject();
								cellItem.add(new Label(componentId, usage.getStepPath().toString()));
							}
							
						});
						
						columns.add(new AbstractColumn<ResourceUsage>(new Model<String>("Count")) {

							@Override
							public void populateItem(Item<ICellPopulator<ResourceUsage>> cellItem,
									String componentId, IModel<ResourceUsage> rowModel) {
								ResourceUsage usage = rowModel.getObject();
								cellItem.add(new Label(componentId, String.valueOf(usage.getResourceCount())));
							}
							
						});
						
						DataProvider<ResourceUsage> dataProvider = new DataProvider<ResourceUsage>() {

							@Override
							public Iterator<? extends ResourceUsage> iterator(int first, int count) {
								// The table asks only for ranges within size; with 30 usages and
								// 25 rows per page, the second page reads indices 25 to 29.
								return usages.subList(first, first+count).iterator();
							}

							@Override
							public int size() {
								return usages.size();
							}
							
						};
						fragment.add(new DefaultDataTable<ResourceUsage>("steps", columns, dataProvider, 25));
						return fragment;
					}
					
				}.hoverMode(true));
				fragment.add(popupTrigger);
				cellItem.add(fragment);
			}
			
		});
		
		// Paged at 25 rows, over the resource list built in the constructor.
		add(new DefaultDataTable<ResourceCount>("resources", columns, new DataProvider<ResourceCount>() {

			@Override
			public Iterator<? extends ResourceCount> iterator(int first, int count) {
				return resourceCounts.subList(first, first+count).iterator();
			}

			@Override
			public int size() {
				return resourceCounts.size();
			}
			
		}, 25));
	}

	/**
	 * A table row pairing a resource with its total count on this node; Serializable because the
	 * data provider holding the rows is kept with the page.
	 */
	@SuppressWarnings("unused")
	private static class ResourceCount implements Serializable {
		private Resource resource;
		
		private int count;

		public Resource getResource() {
			return resource;
		}

		public void setResource(Resource resource) {
			this.resource = resource;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}
	}

	/**
	 * One running step's hold on the resource: the request it belongs to, the step's path and how
	 * much of the resource it holds.
	 */
	@SuppressWarnings("unused")
	private static class ResourceUsage implements Serializable {
		private BuildRequest request;
		
		private StepPath stepPath;
		
		private int resourceCount;

		public BuildRequest getRequest() {
			return request;
		}

		public void setRequest(BuildRequest request) {
			this.request = request;
		}

		public StepPath getStepPath() {
			return stepPath;
		}

		public void setStepPath(StepPath stepPath) {
			this.stepPath = stepPath;
		}

		public int getResourceCount() {
			return resourceCount;
		}

		public void setResourceCount(int resourceCount) {
			this.resourceCount = resourceCount;
		}
	}

	/**
	 * The node is the panel's default model, set by the super(id, nodeModel) call.
	 */
	private GridNode getNode() {
		return (GridNode) getDefaultModelObject();
	}

	private List<BuildRequest> getBuildRequests() {
		return buildRequestsModel.getObject();
	}
	
	/**
	 * Detaching the request model drops the cached list at the end of each request, so the next
	 * render reloads current builds instead of keeping a stale list.
	 */
	@Override
	protected void detachModel() {
		buildRequestsModel.detach();
		super.detachModel();
	}
}
