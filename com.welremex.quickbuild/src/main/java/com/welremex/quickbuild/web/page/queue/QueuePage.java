/*
 * Shows the build queue as a paged, sortable Wicket table and gives admins drag-to-reorder,
 * schedule changes and cancel links. The page's default model is a detachable map from request id
 * to request, refilled from BuildEngine in engine order once per request cycle. Every part of the
 * page reads requests from that map through getBuildRequests: the data provider, the per-row
 * models, the drag handler and both cancel links. Rows hold only request ids, so after detach each
 * one is looked up again in the freshly loaded map.
 */
package com.welremex.quickbuild.web.page.queue;

import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.behavior.SortBehavior;
import com.welremex.quickbuild.web.behavior.SortPosition;
import com.welremex.quickbuild.web.component.BookmarkableTextLink;
import com.welremex.quickbuild.web.component.build.BuildLink;
import com.welremex.quickbuild.web.component.configuration.ConfigurationLink;
import com.welremex.quickbuild.web.component.datatablesupport.DataProvider;
import com.welremex.quickbuild.web.component.datatablesupport.SelectionColumn;
import com.welremex.quickbuild.web.page.MainPage;
import com.welremex.quickbuild.web.page.configuration.BuildRequestWaitingReasonPanel;
import com.welremex.quickbuild.web.page.grid.GridPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DefaultDataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

@SuppressWarnings("serial")
public class QueuePage extends MainPage {

	/**
	 * Package-visible so that SchedulePicker can add it to the Ajax target after a date change;
	 * the drag handler also reads its paging state.
	 */
	DataTable<BuildRequest> table;
	
	/**
	 * Assigned only when the user is an admin, and the cancel-selected link reads its selections.
	 */
	private SelectionColumn<BuildRequest> selectionColumn;
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		// load runs at most once per request cycle and its result is dropped on detach, so each
		// render sees the engine's current queue.
		setDefaultModel(new LoadableDetachableModel<Map<String, BuildRequest>>() {

			@Override
			protected Map<String, BuildRequest> load() {
				// LinkedHashMap keeps the engine's order, which the drag handler depends on when
				// it turns rows back into engine positions with indexOf.
				Map<String, BuildRequest> requests = new LinkedHashMap<String, BuildRequest>();
				// A repeated id would keep its first position in the map but take the later
				// request as its value.
				for (BuildRequest request: BuildEngine.instance.getBuildRequests(null)) 
					requests.put(request.getId(), request);
				return requests;
			}
			
		});
		
		List<IColumn<BuildRequest>> columns = new ArrayList<IColumn<BuildRequest>>();
		
		if (SecurityHelper.isAdmin())
			columns.add(this.selectionColumn = new SelectionColumn<BuildRequest>());
		
		// The second argument is the sort property, and it must match one of the names tested in
		// the data provider's iterator, or sorting throws IllegalStateException.
		columns.add(new AbstractColumn<BuildRequest>(new Model<String>("Configuration"), "configuration") {

			@Override
			public void populateItem(Item<ICellPopulator<BuildRequest>> cellItem,
							String componentId, IModel<BuildRequest> rowModel) {
				// The fragment markup lives in QueuePage's own markup, so QueuePage is passed as
				// the markup provider.
				Fragment fragment = new Fragment(componentId, "configurationFrag", QueuePage.this);
				cellItem.add(fragment);
				// The configuration is reached lazily through the row model, so it is resolved
				// again after detach.
				fragment.add(new ConfigurationLink("configurationLink", new LoadableDetachableModel<Configuration>() {

					@Override
					protected Configuration load() {
						return rowModel.getObject().getBuild().getConfiguration();
					}
					
				}));
				WebMarkupContainer dragHandle = new WebMarkupContainer("dragHandle");
				dragHandle.setVisible(SecurityHelper.isAdmin());
				fragment.add(dragHandle);
			}			
			
		});
		
		columns.add(new AbstractColumn<BuildRequest>(new Model<String>("Requested By"), "requestedBy") {

			@Override
			public void populateItem(Item<ICellPopulator<BuildRequest>> cellItem,
					String componentId, IModel<BuildRequest> rowModel) {
				cellItem.add(new Label(componentId, rowModel.getObject().getRequesterName()));
			}
			
		});
		
		// Read once here and reused by the schedule column, the drag behavior and the visibility
		// of both cancel links.
		boolean isAdmin = SecurityHelper.isAdmin();
		
		columns.add(new ScheduleDateColumn(this, new Model<String>("Schedule Date"), "scheduleDate", isAdmin));
		
		columns.add(new AbstractColumn<BuildRequest>(new Model<String>("Priority"), "priority") {

			@Override
			public void populateItem(Item<ICellPopulator<BuildRequest>> cellItem,
					String componentId, IModel<BuildRequest> rowModel) {
				cellItem.add(new Label(componentId, String.valueOf(rowModel.getObject().getPriority())));
			}
			
		});

		columns.add(new AbstractColumn<BuildRequest>(new Model<String>("Process Status"), "processStatus") {

			@Override
			public void populateItem(Item<ICellPopulator<BuildRequest>> cellItem,
							String componentId, IModel<BuildRequest> rowModel) {
				BuildRequest request = rowModel.getObject();
				Fragment fragment = new Fragment(componentId, "requestStatusFrag", QueuePage.this);
				fragment.add(new Label("statusName", request.getStatus().name()));
				fragment.add(new BuildRequestWaitingReasonPanel("waitingReason", rowModel));
				cellItem.add(fragment);
			}
			
		});
		
		final boolean gridAccessAllowed = SecurityHelper.isGridAccessAllowed(Context.getUser());
		
		// This column is given no sort property, so it cannot be sorted and the iterator never
		// sees it as a sort key.
		columns.add(new AbstractColumn<BuildRequest>(new Model<String>("Master Node")) {

			@Override
			public void populateItem(Item<ICellPopulator<BuildRequest>> cellItem,
					String componentId, IModel<BuildRequest> rowModel) {
				String masterNode = rowModel.getObject().getBuild().getMasterStep().getNodeAddress();
				// Without grid access, render-body-only drops the anchor tag and shows the node
				// address as plain text.
				if (masterNode != null) 
					cellItem.add(new BookmarkableTextLink(componentId, masterNode, GridPage.class, GridPage.params4(masterNode))
							.add(new AttributeModifier("class", "link"))
							.setRenderBodyOnly(!gridAccessAllowed));
				else
					cellItem.add(new Label(componentId, "<i>Not determined</i>").setEscapeModelStrings(false));
			}
			
		});
		
		columns.add(new AbstractColumn<BuildRequest>(new Model<String>("Build Version"), "buildVersion") {

			@Override
			public void populateItem(Item<ICellPopulator<BuildRequest>> cellItem,
							String componentId, final IModel<BuildRequest> rowModel) {
				BuildRequest request = rowModel.getObject();
				// A build without an id gets a "Not determined" placeholder instead of a link.
				if (request.getBuild().getId() != null) 
					cellItem.add(new BuildLink(componentId, new LoadableDetachableModel<Build>() {

						@Override
						protected Build load() {
							return rowModel.getObject().getBuild();
						}
						
					}));
				else {
					Label label = new Label(componentId, "<i>Not determined</i>");
					label.setEscapeModelStrings(false);
					cellItem.add(label);
				}
			}
			
		});
		
		// The number of rows per page comes from the system setting read when the page is
		// initialised.
		add(table = new DefaultDataTable<BuildRequest>("buildRequests", columns, 
				new DataProvider<BuildRequest>() {

					@Override
					public IModel<BuildRequest> model(BuildRequest object) {
						// Only the id is kept, so the model stores a string and looks the request
						// up again in the reloaded map; it yields null if that request has left
						// the queue.
						final String requestId = object.getId();
						return new LoadableDetachableModel<BuildRequest>() {

							@Override
							protected BuildRequest load() {
								return getBuildRequests().get(requestId);
							}
							
						};
					}

					@Override
					public Iterator<? extends BuildRequest> iterator(int first, int count) {
						// The values are copied so that sorting never changes the map's engine
						// order; with no sort set, the rows stay in engine order.
						List<BuildRequest> requests = new ArrayList<BuildRequest>(getBuildRequests().values());
						
						if (getSort() != null) {
							if (getSort().getProperty().equals("configuration")) { 
								Collections.sort(requests, new Comparator<BuildRequest>() {

									@Override
									public int compare(BuildRequest o1, BuildRequest o2) {
										// Configurations are compared by their path name as plain
										// strings.
										return o1.getBuild().getConfiguration().getPathName().compareTo(
												o2.getBuild().getConfiguration().getPathName());
									}
								});
							} else if (getSort().getProperty().equals("requestedBy")) {
								Collections.sort(requests, new Comparator<BuildRequest>() {

									@Override
									public int compare(BuildRequest o1, BuildRequest o2) {
										return o1.getRequesterName().compareTo(o2.getRequesterName());
									}
									
								});
							} else if (getSort().getProperty().equals("scheduleDate")) {
								Collections.sort(requests, new Comparator<BuildRequest>() {

									@Override
									public int compare(BuildRequest o1, BuildRequest o2) {
										// The Schedule Date column sorts by request date, the same
										// value its label shows.
										return o1.getRequestDate().compareTo(o2.getRequestDate());
									}
									
								});
							} else if (getSort().getProperty().equals("priority")) {
								Collections.sort(requests, new Comparator<BuildRequest>() {

									@Override
									public int compare(BuildRequest o1, BuildRequest o2) {
										return o1.getPriority().compareTo(o2.getPriority());
									}
									
								});
							} else if (getSort().getProperty().equals("processStatus")) {
								Collections.sort(requests, new Comparator<BuildRequest>() {

									@Override
									public int compare(BuildRequest o1, BuildRequest o2) {
										// Compares the status names alphabetically, not the enum
										// order.
										return o1.getStatus().name().compareTo(o2.getStatus().name());
									}
									
								});
							} else if (getSort().getProperty().equals("buildVersion")) {
								Collections.sort(requests, new Comparator<BuildRequest>() {

									@Override
									public int compare(BuildRequest o1, BuildRequest o2) {
										// A null version counts as an empty string, so in
										// ascending order builds without a version come before all
										// the others.
										String version1 = o1.getBuild().getVersion();
										if (version1 == null)
											version1 = "";
										String version2 = o2.getBuild().getVersion();
										if (version2 == null)
											version2 = "";
										return version1.compareTo(version2);
									}
								});
							} else {
								throw new IllegalStateException();
							}
							// Descending order is the reverse of the ascending sort, so ties also
							// swap places.
							if (!getSort().isAscending())
								Collections.reverse(requests);
						}
						// Takes one page of rows: with first=20 and count=10 it returns list
						// entries 20 through 29.
						return requests.subList(first, first+count).iterator();
					}

					@Override
					public int size() {
						// The full queue size, which the table uses to work out the number of
						// pages.
						return getBuildRequests().size();
					}
			
				}, CacheManager.instance.getSystemSetting().getQueuePageSize()) {

				@Override
				protected Item<BuildRequest> newRowItem(String id, int index, IModel<BuildRequest> model) {
					// The "sortable" class marks the rows that the drag behavior's
					// items("tr.sortable") selector picks up.
					Item<BuildRequest> rowItem = super.newRowItem(id, index, model);
					rowItem.add(AttributeAppender.append("class", "sortable"));
					return rowItem;
				}

		});
		
		table.setOutputMarkupId(true);
		
		// Drag-and-drop reordering is added only for admins.
		if (isAdmin) {
			table.add(new SortBehavior() {
				
				@Override
				public void onSort(AjaxRequestTarget target, SortPosition from, SortPosition to) {
					// sort positions are relative to the current page
					int pageStart = table.getItemsPerPage()*table.getCurrentPage();
					// Looks up the displayed requests at both positions, which may be in a sorted
					// view, and sends their positions in engine order.
					List<BuildRequest> requests = new ArrayList<BuildRequest>(getBuildRequests().values());
					// Going through the data provider applies the current sort. For example, with
					// 25 rows per page on page index 1, item 2 maps to position 27 in the sorted
					// list.
					BuildRequest fromRequest = table.getDataProvider().iterator(pageStart + from.getItemIndex(), 1).next();
					BuildRequest toRequest = table.getDataProvider().iterator(pageStart + to.getItemIndex(), 1).next();
					// The indexes refer to the unsorted copy, which keeps the engine's order.
					BuildEngine.instance.sortQueue(null, 
							requests.indexOf(fromRequest), 
							requests.indexOf(toRequest));
				}
			}.sortable(">tbody").handle(".ui-draggable").items("tr.sortable"));
		}
		
		Link<?> link;
		
		add(link = new Link<Void>("cancelSelected") {

			@Override
			public void onClick() {
				// With nothing selected, the link only shows a warning and reloads the page.
				if (!selectionColumn.getSelections().isEmpty()) {
					for (BuildRequest request: selectionColumn.getSelections()) {
						// Null entries among the selections are skipped.
						if (request != null) {
							BuildEngine.instance.cancelRequest(request.getId());
							// Each cancelled request is audited against its build's configuration.
							AuditManager.instance.audit(request.getBuild().getConfiguration(), 
									"Build request was cancelled from Queue.");
						}
					}
					getSession().warn("Cancel command issued. The build may take a while to be cancelled.");
				} else {
					getSession().warn("Please select build requests to cancel.");
				}
				// Sends the browser to a fresh QueuePage, so the reloaded queue and the session
				// warning are shown.
				setResponsePage(QueuePage.class);
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				// Visibility is set on each configure from the isAdmin value captured when the
				// page was initialised.
				setVisible(isAdmin);
			}
			
		});
		// The browser asks for confirmation before the click reaches onClick.
		link.add(new ConfirmBehavior("Do you really want to cancel selected build requests?"));
		
		add(link = new Link<Void>("cancelAll") {

			@Override
			public void onClick() {
				// Cancels every request in the map loaded for this request cycle; if the map is
				// empty, no warning is shown and the page just reloads.
				if (!getBuildRequests().isEmpty()) {
					for (BuildRequest request: getBuildRequests().values()) {
						BuildEngine.instance.cancelRequest(request.getId());
						AuditManager.instance.audit(request.getBuild().getConfiguration(), 
								"Build request was cancelled from Queue.");
					}
					getSession().warn("Cancel command issued. The build may take a while to be cancelled.");
				}
				setResponsePage(QueuePage.class);
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				setVisible(isAdmin);
			}
			
		});
		link.add(new ConfirmBehavior("Do you really want to cancel all build requests?"));
	}

	@Override
	protected boolean isAuthorized() {
		// Access needs both the base page authorization and queue access for the current user.
		return super.isAuthorized() && SecurityHelper.isQueueAccessAllowed(Context.getUser());
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, BuildRequest> getBuildRequests() {
		// Reading the default model object triggers load on the first call in a request cycle;
		// later calls in the same cycle reuse that map.
		return (Map<String, BuildRequest>) getDefaultModelObject();
	}
	
}
