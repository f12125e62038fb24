/*
 * Renders the overview page for one configuration. The page shows a summary (success rate, next
 * version, effective schedule, average duration), an error panel, a table of queued build
 * requests, a table of the newest builds, and panels supplied by plugins. Everything is assembled
 * once in onInitialize, and changing values are read through LoadableDetachableModels, so each
 * render reads them again. The request table's provider, the container visibility and both cancel
 * links share one id-keyed request map through getBuildRequests; onDetach clears it so the next
 * request cycle reloads the queue. RefreshBehaviors compare engine and cache dates with the last
 * refresh to decide when a section must re-render, and permission checks decide which columns and
 * links exist.
 */
package com.welremex.quickbuild.web.page.configuration;

import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.SearchCriteria;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.extensionpoint.ConfigurationOverviewContribution;
import com.welremex.quickbuild.extensionpoint.support.PanelCreator;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.AbstractEntity;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.setting.configuration.customcolumn.CustomColumnConfig;
import com.welremex.quickbuild.setting.configuration.customcolumn.build.BuildCustomColumn;
import com.welremex.quickbuild.setting.configuration.customcolumn.buildrequest.BuildRequestCustomColumn;
import com.welremex.quickbuild.taskschedule.schedule.NoSchedule;
import com.welremex.quickbuild.taskschedule.schedule.Schedule;
import com.welremex.quickbuild.util.DateUtils;
import com.welremex.quickbuild.util.HibernateUtils;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.behavior.PopupBehavior;
import com.welremex.quickbuild.web.behavior.RefreshBehavior;
import com.welremex.quickbuild.web.behavior.SortBehavior;
import com.welremex.quickbuild.web.behavior.SortPosition;
import com.welremex.quickbuild.web.component.BookmarkableTextLink;
import com.welremex.quickbuild.web.component.MultilineText;
import com.welremex.quickbuild.web.component.ProgressBar;
import com.welremex.quickbuild.web.component.build.BuildDurationPanel;
import com.welremex.quickbuild.web.component.build.BuildErrorMessage;
import com.welremex.quickbuild.web.component.build.BuildInfoPanel;
import com.welremex.quickbuild.web.component.build.BuildLink;
import com.welremex.quickbuild.web.component.configuration.InheritIndicator;
import com.welremex.quickbuild.web.component.datatablesupport.DataProvider;
import com.welremex.quickbuild.web.component.datatablesupport.SelectionColumn;
import com.welremex.quickbuild.web.component.icon.GrommetIcon;
import com.welremex.quickbuild.web.component.icon.SvgIcon;
import com.welremex.quickbuild.web.component.inlinedatepicker.InlineDatePicker;
import com.welremex.quickbuild.web.page.build.HistoryBuildsPage;
import com.welremex.quickbuild.web.page.grid.GridPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;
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
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.util.visit.IVisit;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A page is built either from a configuration id or from page parameters whose first indexed value
 * is that id; all components are added in onInitialize rather than in the constructors.
 */
@SuppressWarnings("serial")
public class ConfigurationOverview extends ConfigurationPage {

	/**
	 * Upper bound on the recent builds table: the provider asks BuildManager for at most this many
	 * builds and reports it as the table size.
	 */
	private static final int RECENT_BUILDS_COUNT = 10;
	
	private static final Logger logger = LoggerFactory.getLogger(ConfigurationOverview.class);
	
	/**
	 * Maps request id to request, in the order BuildEngine returned them. It is loaded at most
	 * once per request cycle and detached in onDetach. It stays null until onInitialize runs,
	 * which is why onDetach checks it.
	 */
	private IModel<Map<String, BuildRequest>> buildRequestsModel;
	
	/**
	 * Assigned only when the user has STOP_BUILD. The cancelSelected link is visible only under
	 * the same permission, so this column exists whenever that link can be clicked.
	 */
	private SelectionColumn<BuildRequest> selectionColumn;
	
	/**
	 * Kept as a field so the date picker's onSave and the sort handler, both created before this
	 * table, can refer to it once it is assigned.
	 */
	DataTable<BuildRequest> requestsTable;
	
	public ConfigurationOverview(Long configurationId) {
		super(configurationId);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();

		String description = getConfiguration().getDescription();
		// The description is interpolated by the script engine against the configuration's
		// evaluation context. If that throws, the raw description is kept and the error is logged,
		// so the page still renders.
		try {
			description = Quickbuild.getInstance(ScriptEngine.class).interpolate(description, 
					Context.buildEvalContext(getConfiguration(), null));
		} catch (Exception e) {
			logger.error("Error evaluating description", e);
		}
		
		Label descriptionLabel = new Label("description", description);
		// Escaping is off so HTML produced by the description or by interpolation is rendered as
		// markup.
		descriptionLabel.setEscapeModelStrings(false);
		// Visibility is tested on the raw description, not on the interpolated text.
		descriptionLabel.setVisible(getConfiguration().getDescription() != null);
		add(descriptionLabel);
		
		WebMarkupContainer summary = new WebMarkupContainer("summary") {

			@Override
			protected void onBeforeRender() {
				// Recomputed on every render. A negative rate means there is no data, and the
				// fallback shows N/A.
				int successRate = ConfigurationManager.instance.getSuccessRate(getConfigurationId(), null, null);
				if (successRate >= 0) {
					// addOrReplace is needed because the same child id "successRate" is filled
					// again on each render and may switch between a ProgressBar and a Label.
					addOrReplace(new ProgressBar("successRate", new Model<Integer>(successRate)));
				} else {
					Label label = new Label("successRate", "<i>N/A</i>");
					label.setEscapeModelStrings(false);
					addOrReplace(label);
				}
				// The child is swapped in before calling super, because super.onBeforeRender is
				// where children get their own onBeforeRender; the new component is therefore
				// prepared in this same render.
				super.onBeforeRender();
			}
			
		};
		add(summary);

		summary.add(new Label("id", String.valueOf(getConfigurationId())));
		
		Label nextBuildVersionLabel;
		// Disabled configurations show N/A without computing a version. Otherwise a null version
		// shows "Can not be determined", and an exception is logged and shown as a red error text.
		if (!getConfiguration().isDisabled()) {
			try {
				String nextBuildVersion = getConfiguration().getNextVersion(true);
				if (nextBuildVersion != null)
					nextBuildVersionLabel = new Label("nextBuildVersion", StringUtils.formatAsHtml(nextBuildVersion));
				else
					nextBuildVersionLabel = new Label("nextBuildVersion", "<i>Can not be determined</i>");
			} catch (Exception e) {
				logger.error("Error calculating next build version.", e);
				nextBuildVersionLabel = new Label("nextBuildVersion", 
						"<i class='red'>Error calculating. Check server log for details</i>");
			}
		} else {
			nextBuildVersionLabel = new Label("nextBuildVersion", "<i>N/A</i>");
		}
		// Every branch above yields HTML (formatted version or italic text), so escaping is turned
		// off for whichever label was built.
		nextBuildVersionLabel.setEscapeModelStrings(false);
		summary.add(nextBuildVersionLabel);
		
		// Walks from this configuration up through its parents and stops at the first one that
		// defines a schedule. configWithSchedule ends on that owner, or on null if no
		// configuration in the chain has one.
		Schedule schedule = null;
		Configuration configWithSchedule = getConfiguration();
		do {
			schedule = configWithSchedule.getSchedule();
			if (schedule != null)
				break;
			else
				configWithSchedule = configWithSchedule.getParent();
		} while (configWithSchedule != null);
		
		// Throws IllegalArgumentException if no configuration in the chain defines a schedule; the
		// code below relies on schedule being non-null.
		Validate.notNull(schedule);
		
		// Unlike the loop above, this search starts at the parent. The result is the nearest
		// ancestor with a schedule, i.e. what this configuration would inherit, and null if there
		// is none.
		Configuration configScheduledFrom = getConfiguration().getParent();
		while (configScheduledFrom != null && configScheduledFrom.getSchedule() == null)
			configScheduledFrom = configScheduledFrom.getParent();
		
		summary.add(new InheritIndicator("scheduleInheritLink", configWithSchedule, configScheduledFrom, null));
		
		// The pause/resume link appears only when the schedule is defined on this configuration
		// itself, is not a NoSchedule, and the user may pause or resume schedules.
		if (configWithSchedule == getConfiguration() 
				&& !(schedule instanceof NoSchedule) 
				&& SecurityHelper.isPauseResumeScheduleAllowed()) {
			summary.add(new Link<Void>("scheduleLink") {

				@Override
				public void onClick() {
					// The schedule is serialized before the toggle so the audit entry can record
					// both the new and the previous XML. Moving this after setPaused would make
					// both copies identical.
					String previousContent = VersionedDocument.fromBean(getConfiguration().getSchedule()).toXML();
					
					getConfiguration().getSchedule().setPaused(!getConfiguration().getSchedule().isPaused());
					
					AuditManager.instance.audit(getConfiguration(), "Schedule status is changed.", 
							VersionedDocument.fromBean(getConfiguration().getSchedule()).toXML(), 
							previousContent);
							
					// The toggled schedule is saved after the audit entry is written.
					ConfigurationManager.instance.saveSchedule(getConfiguration());
				}
			}.add(new WebMarkupContainer("icon") {

				@Override
				protected void onComponentTag(ComponentTag tag) {
					super.onComponentTag(tag);
					// The icon and tooltip are picked at tag time from the current paused flag, so
					// after a click they show the opposite action: play when paused, pause when
					// running.
					if (getConfiguration().getSchedule().isPaused()) {
						tag.put("src", "/images/play.gif");		
						tag.put("title", "Schedule paused, click to resume");
					} else {
						tag.put("src", "/images/pause.gif");	
						tag.put("title", "Scheduled, click to pause");
					}
				}
				
			}));
		} else {
			// An invisible container with the same ids ("scheduleLink" holding "icon") keeps the
			// markup hierarchy complete when no real link is added.
			WebMarkupContainer link;
			summary.add(link = new WebMarkupContainer("scheduleLink"));
			link.setVisible(false);
			link.add(new WebMarkupContainer("icon"));
		}
		
		if (schedule instanceof NoSchedule) {
			summary.add(new Label("scheduleInfo", "No schedule"));
		} else {
			// The text is loaded per render from findSchedule, so pausing or resuming shows up as
			// the " (paused)" suffix without rebuilding the page.
			summary.add(new Label("scheduleInfo", new LoadableDetachableModel<String>() {
	
				@Override
				public String load() {
					Schedule schedule = getConfiguration().findSchedule();
					if (schedule.isPaused())
						return schedule.toString() + " (paused)";
					else
						return schedule.toString();
				}
				
			}) {

				@Override
				protected void onComponentTag(ComponentTag tag) {
					super.onComponentTag(tag);

					// Paused schedules get the "red" class and active ones "green", using the same
					// lookup as the text above.
					Schedule schedule = getConfiguration().findSchedule();
					if (schedule.isPaused()) {
						tag.put("class", "red");
					} else {
						tag.put("class", "green");
					}
				}
				
			});
		}
		
		Label averageDuration = new Label("averageDuration", new LoadableDetachableModel<String>() {

			@Override
			protected String load() {
				// A result of -1 means no duration is available and gives N/A; any other value is
				// formatted by DateUtils.formatDuration.
				int duration = ConfigurationManager.instance.getAverageDuration(getConfigurationId(), null, null);
				if (duration != -1) 
					return DateUtils.formatDuration(duration);
				else 
					return "<i>N/A</i>";
			}
			
		});
		averageDuration.setEscapeModelStrings(false);
		summary.add(averageDuration);
		
		WebMarkupContainer errorContainer = new WebMarkupContainer("errorContainer") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				// The error panel needs both a message and a status date, because the message line
				// below formats the status date.
				setVisible(getConfiguration().getErrorMessage() != null && getConfiguration().getStatusDate() != null);
			}
			
		};
		add(errorContainer);
		
		Label errorMessage = new BuildErrorMessage("errorMessage", new LoadableDetachableModel<String>() {

			@Override
			public String load() {
				return DateUtils.formatDateTime(getConfiguration().getStatusDate()) + " - " 
						+ getConfiguration().getErrorMessage();
			}
			
		});
		errorContainer.add(errorMessage);
		
		errorContainer.add(new Link<Void>("errorDetail") {

			@Override
			public void onClick() {
				// Opens the grid page on the local node's log, positioned by the status date in
				// epoch milliseconds.
				PageParameters params = GridPage.params4(Grid.instance.getLocalNode().getAddress(), "log", 
						String.valueOf(getConfiguration().getStatusDate().getTime()));
				setResponsePage(GridPage.class, params);
			}
			
			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				setVisible(SecurityHelper.isSystemLogAllowed() && getConfiguration().getErrorMessage() != null);
			}
			
		});
		errorContainer.add(new Link<Void>("clearError") {

			@Override
			public void onClick() {
				// Saves a null status message with the current time as the status date, which
				// removes the error shown above.
				ConfigurationManager.instance.saveStatus(getConfiguration(), null, new Date());
			}
			
			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				// Shown only to users who may edit settings, and only while the configuration
				// reports being in error.
				setVisible(SecurityHelper.isEditSettingAllowed() && getConfiguration().isInError());
			}
			
		});
		errorContainer.add(new RefreshBehavior() {
			
			@Override
			public boolean needRefresh(IVisit<Void> iv, Date lastRefreshDate) {
				// Reads the cached configuration instead of the page's own. It asks for a
				// re-render when the cached status date is later than the last refresh, e.g. a
				// status set one second after the last refresh.
				Configuration cached = CacheManager.instance.getConfiguration(getConfigurationId());
				return cached != null && cached.getStatusDate() != null 
						&& cached.getStatusDate().after(lastRefreshDate);
			}
			
		});
		
		buildRequestsModel = new LoadableDetachableModel<Map<String, BuildRequest>>() {

			@Override
			protected Map<String, BuildRequest> load() {
				// A LinkedHashMap keeps the engine's queue order. That order is the row order of
				// the table, and the sort handler's indices depend on it.
				Map<String, BuildRequest> requests = new LinkedHashMap<>();
				for (BuildRequest request: BuildEngine.instance.getBuildRequests(getConfigurationId()))
					requests.put(request.getId(), request);
				return requests;
			}
			
		};
		
		WebMarkupContainer buildRequestsContainer = new WebMarkupContainer("buildRequestsContainer") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// Hidden when the queue is empty. This call loads the shared request map if it is
				// not loaded yet in this cycle.
				setVisible(!getBuildRequests().isEmpty());
			}
			
		};
		add(buildRequestsContainer);
		
		buildRequestsContainer.add(new RefreshBehavior() {
			
			@Override
			public boolean needRefresh(IVisit<Void> iv, Date lastRefreshDate) {
				// Re-renders the request section whenever BuildEngine reports activity for this
				// configuration after the last refresh.
				return BuildEngine.instance.getActivityDate(getConfigurationId())
						.after(lastRefreshDate);
			}
			
		});

		List<IColumn<BuildRequest>> buildRequestColumns = new ArrayList<>();
		// The checkbox column is the first column and exists only for users with STOP_BUILD.
		if (SecurityHelper.hasPermission(ConfigurationPermission.STOP_BUILD.name())) {
			buildRequestColumns.add(selectionColumn = new SelectionColumn<BuildRequest>());
		}

		buildRequestColumns.add(new AbstractColumn<BuildRequest>(Model.of("Requested By")) {

			@Override
			public void populateItem(Item<ICellPopulator<BuildRequest>> cellItem,
					String componentId, final IModel<BuildRequest> rowModel) {
				Fragment fragment = new Fragment(componentId, "requestRequesterFrag", ConfigurationOverview.this);
				cellItem.add(fragment);
				
				fragment.add(new Label("requesterName", rowModel.getObject().getRequesterName()));
				
				WebMarkupContainer dragHandle = new WebMarkupContainer("dragHandle");
				dragHandle.add(new SvgIcon("icon", GrommetIcon.drag));
				// The drag handle is shown under the same REORDER_BUILD_REQUESTS permission that
				// adds the SortBehavior to the table.
				dragHandle.setVisible(SecurityHelper.hasPermission(ConfigurationPermission.REORDER_BUILD_REQUESTS.name()));
				fragment.add(dragHandle);
			}
			
		});

		// Changing a request's schedule date requires both RUN_BUILD and STOP_BUILD.
		final boolean canChangeRequestDate = SecurityHelper.hasPermission(ConfigurationPermission.RUN_BUILD.name()) 
				&& SecurityHelper.hasPermission(ConfigurationPermission.STOP_BUILD.name());
		buildRequestColumns.add(new AbstractColumn<BuildRequest>(Model.of("Schedule Date")) {

			@Override
			public void populateItem(Item<ICellPopulator<BuildRequest>> cellItem,
					String componentId, final IModel<BuildRequest> rowModel) {
				Fragment fragment = new Fragment(componentId, "requestDateFrag", ConfigurationOverview.this);
				fragment.add(new Label("label", DateUtils.formatDateTime(rowModel.getObject().getRequestDate())));
				
				// The id and date are copied into finals so the popup's callbacks use plain values
				// instead of the row model.
				final String requestId = rowModel.getObject().getId();
				final Date requestDate = rowModel.getObject().getRequestDate();
				
				fragment.add(new WebMarkupContainer("change")
						.add(new PopupBehavior() {
							
							@Override
							protected Component getPopup(String componentId) {
								// Kept as self because inside the anonymous InlineDatePicker, this
								// refers to the picker and not to the behavior.
								final PopupBehavior self = this;
								return new InlineDatePicker(componentId, requestDate) {

									@Override
									protected void onSave(AjaxRequestTarget target, Date date) {
										self.closePopup(target);
										// The engine is updated first, and then the whole request
										// table is re-rendered over Ajax; that relies on
										// setOutputMarkupId being set on requestsTable.
										BuildEngine.instance.updateBuildRequestDate(requestId, date);
										target.add(requestsTable);
									}

									@Override
									protected void onCancel(AjaxRequestTarget target) {
										self.closePopup(target);
									}
									
								};
							}
						}).setVisible(canChangeRequestDate));
				cellItem.add(fragment);
			}
			
		});
		
		buildRequestColumns.add(new AbstractColumn<BuildRequest>(Model.of("Priority")) {

			@Override
			public void populateItem(Item<ICellPopulator<BuildRequest>> cellItem,
					String componentId, final IModel<BuildRequest> rowModel) {
				cellItem.add(new Label(componentId, String.valueOf(rowModel.getObject().getPriority())));
			}
			
		});
		
		buildRequestColumns.add(new AbstractColumn<BuildRequest>(Model.of("Process Status")) {

			@Override
			public void populateItem(Item<ICellPopulator<BuildRequest>> cellItem, 
					String componentId, final IModel<BuildRequest> rowModel) {
				BuildRequest request = rowModel.getObject(); 
				Fragment fragment = new Fragment(componentId, "requestStatusFrag", ConfigurationOverview.this);
				fragment.add(new Label("statusName", request.getStatus().name()));
				fragment.add(new BuildRequestWaitingReasonPanel("waitingReason", rowModel));
				cellItem.add(fragment);
			}
			
		});
		
		final boolean gridAccessAllowed = SecurityHelper.isGridAccessAllowed(Context.getUser()); 
		buildRequestColumns.add(new AbstractColumn<BuildRequest>(Model.of("Master Node")) {

			@Override
			public void populateItem(Item<ICellPopulator<BuildRequest>> cellItem, 
					String componentId, IModel<BuildRequest> rowModel) {
				// Address of the node running the build's master step. With it, a link to that
				// grid node is shown (body text only if the user lacks grid access); without it,
				// "Not determined".
				String masterNode = rowModel.getObject().getBuild().getMasterStep().getNodeAddress(); 
				if (masterNode != null) {
					cellItem.add(new BookmarkableTextLink(componentId, masterNode, 
							GridPage.class, GridPage.params4(masterNode)).setRenderBodyOnly(!gridAccessAllowed)
							.add(new AttributeModifier("class", "link")));
				} else {
					cellItem.add(new Label(componentId, "<i>Not determined</i>").setEscapeModelStrings(false));
				}
			}
			
		});

		buildRequestColumns.add(new AbstractColumn<BuildRequest>(Model.of("Build Version")) {

			@Override
			public void populateItem(Item<ICellPopulator<BuildRequest>> cellItem, String componentId,
					final IModel<BuildRequest> rowModel) {
				BuildRequest request = rowModel.getObject();
				// A build without an id shows "Not determined". Otherwise the link's model uses
				// the request's build while the request is still in the map, and loads the build
				// by id through BuildManager when the row model yields null.
				if (request.getBuild().getId() != null) {
					final Long buildId = request.getBuild().getId();
					cellItem.add(new BuildLink(componentId, new LoadableDetachableModel<Build>() {

						@Override
						protected Build load() {
							if (rowModel.getObject() == null) 
								return BuildManager.instance.load(buildId);
							else 
								return rowModel.getObject().getBuild();
						}
						
					})); 
				} else {
					Label label = new Label(componentId, "<i>Not determined</i>");
					label.setEscapeModelStrings(false);
					cellItem.add(label);
				}
			}
			
		});
		
		// The custom column settings are looked up through findCustomColumnConfig and are used for
		// both tables below.
		CustomColumnConfig customColumnConfig = getConfiguration().findCustomColumnConfig();
		
		if (customColumnConfig != null && customColumnConfig.getBuildRequestCustomColumns() != null) {
			for (final BuildRequestCustomColumn customField: customColumnConfig.getBuildRequestCustomColumns()) {
				// Each column's condition is evaluated once, here at page construction, and
				// unboxed to a primitive boolean. The script result must therefore be a non-null
				// Boolean.
				boolean shouldDisplay = (boolean) ScriptEngine.instance.evaluate(
						customField.getCondition(), 
						Context.buildEvalContext(customField, null));
				if (shouldDisplay) {
					buildRequestColumns.add(new AbstractColumn<BuildRequest>(Model.of(customField.getName())) {

						@Override
						public void populateItem(Item<ICellPopulator<BuildRequest>> cellItem, String componentId,
								IModel<BuildRequest> rowModel) {
							BuildRequest request = rowModel.getObject();
							// The value provider's output is shown as unescaped multiline text,
							// one cell per request.
							cellItem.add(new MultilineText(componentId, customField.getValueProvider().getValue(request)) 
									.setEscapeModelStrings(false));
						}
						
					});
				}
			}
		}
		
		buildRequestsContainer.add(requestsTable = new DefaultDataTable<BuildRequest>("buildRequests", buildRequestColumns, 
				new DataProvider<BuildRequest>() {

					@Override
					public IModel<BuildRequest> model(final BuildRequest object) {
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
						// Copies the map values in queue order and returns the slice from first to
						// first+count.
						List<BuildRequest> requests = new ArrayList<>(getBuildRequests().values()).subList(first, first+count);
						return requests.iterator();
					}

					@Override
					public int size() {
						return getBuildRequests().size();
					}
		
		}, Integer.MAX_VALUE) {

			@Override
			protected Item<BuildRequest> newRowItem(String id, int index, IModel<BuildRequest> model) {
				Item<BuildRequest> rowItem = super.newRowItem(id, index, model);
				// The "sortable" class is what the SortBehavior's "tr.sortable" item selector
				// matches.
				rowItem.add(AttributeAppender.append("class", "sortable"));
				return rowItem;
			}
			
		});
		
		requestsTable.setOutputMarkupId(true);
		
		if (SecurityHelper.hasPermission(ConfigurationPermission.REORDER_BUILD_REQUESTS.name())) {
			requestsTable.add(new SortBehavior() {

				@Override
				public void onSort(AjaxRequestTarget target, SortPosition from, SortPosition to) {
					// Converts row positions on the page into queue indices. With one page,
					// pageStart is 0, so dragging the third row to the top calls sortQueue(id, 2,
					// 0).
					int pageStart = requestsTable.getItemsPerPage() * requestsTable.getCurrentPage();
					BuildEngine.instance.sortQueue(Context.getConfiguration().getId(), pageStart + from.getItemIndex(), pageStart + to.getItemIndex());
				}
				
			}.sortable(">tbody").handle(".ui-draggable").items("tr.sortable"));
		}
		
		buildRequestsContainer.add(new Link<Void>("cancelSelected") {
			
			@Override
			public void onClick() {
				// Null selections, such as rows whose request is gone from the map, are skipped
				// when cancelling. The audit count uses the size of all selections.
				if (!selectionColumn.getSelections().isEmpty()) {
					for (BuildRequest request: selectionColumn.getSelections()) {
						if (request != null) 
							BuildEngine.instance.cancelRequest(request.getId());
					}
					AuditManager.instance.audit(getConfiguration(), 
							selectionColumn.getSelections().size() + " build requests were cancelled.");
					
					getSession().warn("Cancel command issued. The request may take a while to be cancelled.");
				} else {
					getSession().warn("Please select build requests to cancel.");
				}
				// Redirects to a fresh page for this configuration so the queue is reloaded and
				// the session warning is shown.
				setResponsePage(ConfigurationOverview.class, params4(getConfigurationId()));
			}
	
			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(SecurityHelper.hasPermission(ConfigurationPermission.STOP_BUILD.name())); 
			}
			
		}.add(new ConfirmBehavior("Do you really want to cancel selected build requests?")));
		
		buildRequestsContainer.add(new Link<Void>("cancelAll") {
			
			@Override
			public void onClick() {
				// The map stays loaded for the whole request cycle, so the count written to the
				// audit equals the number of requests just cancelled.
				if (!getBuildRequests().isEmpty()) {
					for (BuildRequest request: getBuildRequests().values()) 
						BuildEngine.instance.cancelRequest(request.getId());
					AuditManager.instance.audit(getConfiguration(), 
							getBuildRequests().size() + " build requests were cancelled.");
					
					getSession().warn("Cancel command issued. The build may take a while to be cancelled.");
				}
				setResponsePage(ConfigurationOverview.class, params4(getConfigurationId()));
			}
			
			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(SecurityHelper.hasPermission(ConfigurationPermission.STOP_BUILD.name())); 
			}
			
		}.add(new ConfirmBehavior("Do you really want to cancel all build requests?")));

		final WebMarkupContainer recentBuildsContainer = new WebMarkupContainer("recentBuildsContainer") {
			@Override
			protected void onConfigure() {
				super.onConfigure();
				// Shown only when the cache reports at least one build in the history of this
				// configuration.
				setVisible(CacheManager.instance.getHistoryCount(getConfigurationId()) != 0);
			}
		};
		add(recentBuildsContainer);
		
		recentBuildsContainer.add(new BookmarkablePageLink<Void>("buildHistory", HistoryBuildsPage.class, 
				HistoryBuildsPage.params4(getConfigurationId(), null)));

		recentBuildsContainer.add(new WebMarkupContainer("rss") {

			@Override
			protected void onComponentTag(ComponentTag tag) {
				super.onComponentTag(tag);
				
				// Feed link built from the server URL; for configuration 42 it ends in
				// "/rss_feed/42".
				tag.put("href", Quickbuild.getInstance().getUrl() 
						+ "/rss_feed" 
						+ "/" + getConfigurationId());
			}
			
		});
		
		List<IColumn<Build>> recentBuildColumns = new ArrayList<>();
		
		recentBuildColumns.add(new AbstractColumn<Build>(Model.of("Id")) {

			@Override
			public void populateItem(Item<ICellPopulator<Build>> cellItem, 
					String componentId, IModel<Build> rowModel) {
				cellItem.add(new Label(componentId, String.valueOf(HibernateUtils.getId(rowModel.getObject()))));
			}

			@Override
			public String getCssClass() {
				return "id";
			}
			
		});
		
		recentBuildColumns.add(new AbstractColumn<Build>(Model.of("Version")) {

			@Override
			public void populateItem(Item<ICellPopulator<Build>> cellItem, String componentId, 
					final IModel<Build> rowModel) {
				// The model prefers the live build held by BuildEngine and falls back to the
				// stored one, so a running build shows its current state.
				cellItem.add(new BuildInfoPanel(componentId, new LoadableDetachableModel<Build>() {

					@Override
					public Build load() {
						Long buildId = HibernateUtils.getId(rowModel.getObject());
						Build build = BuildEngine.instance.getBuild(buildId);
						if (build == null)
							build = BuildManager.instance.load(buildId);
						return build;
					}
					
				}).showAge(false).showDuration(false));
			}
			
		});

		// Whether a Branch column exists is decided once, from the latest cached build having a
		// short branch.
		Build latestBuild = CacheManager.instance.getLatestBuild(getConfigurationId());
		if (latestBuild != null && latestBuild.getShortBranch() != null) {
			recentBuildColumns.add(new AbstractColumn<Build>(Model.of("Branch")) {

				@Override
				public void populateItem(Item<ICellPopulator<Build>> cellItem, String componentId,
						IModel<Build> rowModel) {
					cellItem.add(new Label(componentId, rowModel.getObject().getShortBranch()));
				}
				
			});
		}
		
		recentBuildColumns.add(new AbstractColumn<Build>(Model.of("Master Node")) {

			@Override
			public void populateItem(Item<ICellPopulator<Build>> cellItem, String componentId, 
					IModel<Build> rowModel) {
				// Unlike the request table, there is no null check here: the master step's node
				// address is always passed straight to the link.
				String masterNode = rowModel.getObject().getMasterStep().getNodeAddress(); 
				cellItem.add(new BookmarkableTextLink(componentId, masterNode, GridPage.class, 
						GridPage.params4(masterNode)).setRenderBodyOnly(!gridAccessAllowed)
						.add(new AttributeModifier("class", "link")));
			}
			
		});
		
		recentBuildColumns.add(new AbstractColumn<Build>(Model.of("Begin Date")) {

			@Override
			public void populateItem(Item<ICellPopulator<Build>> cellItem, String componentId, final IModel<Build> rowModel) {
				cellItem.add(new Label(componentId, new LoadableDetachableModel<String>() {

					@Override
					public String load() {
						return DateUtils.formatDateTime(rowModel.getObject().getBeginDate());
					}
					
				}));
			}
			
		});
		recentBuildColumns.add(new AbstractColumn<Build>(Model.of("Duration")) {

			@Override
			public void populateItem(Item<ICellPopulator<Build>> cellItem, String componentId, 
					final IModel<Build> rowModel) {
				// Same live-then-stored lookup as the Version column, so the duration of a running
				// build is taken from the engine.
				cellItem.add(new BuildDurationPanel(componentId, new LoadableDetachableModel<Build>() {

					@Override
					public Build load() {
						Long buildId = HibernateUtils.getId(rowModel.getObject());
						Build build = BuildEngine.instance.getBuild(buildId);
						if (build == null)
							build = BuildManager.instance.load(buildId);
						return build;
					}
					
				}));
			}
			
		});
		
		recentBuildColumns.add(new AbstractColumn<Build>(Model.of("Triggered By")) {

			@Override
			public void populateItem(Item<ICellPopulator<Build>> cellItem, String componentId, IModel<Build> rowModel) {
				cellItem.add(new Label(componentId, rowModel.getObject().getRequesterName()));
			}
			
		});
		
		if (customColumnConfig != null && customColumnConfig.getBuildCustomColumns() != null) {
			for (final BuildCustomColumn customField: customColumnConfig.getBuildCustomColumns()) {
				// Same once-per-construction condition check as the request columns, with values
				// rendered as unescaped labels.
				boolean shouldDisplay = (boolean) ScriptEngine.instance.evaluate(
						customField.getCondition(), 
						Context.buildEvalContext(customField, null));
				if (shouldDisplay) {
					recentBuildColumns.add(new AbstractColumn<Build>(Model.of(customField.getName())) {

						@Override
						public void populateItem(Item<ICellPopulator<Build>> cellItem, String componentId,
								IModel<Build> rowModel) {
							Build build = rowModel.getObject();
							cellItem.add(new Label(componentId, customField.getValueProvider().getValue(build)) 
									.setEscapeModelStrings(false));
						}
						
					});
				}
			}
		}
		
		recentBuildsContainer.add(new DefaultDataTable<Build>("recentBuilds", recentBuildColumns, 
				new DataProvider<Build>() {

					@Override
					public IModel<Build> model(Build build) {
						// Rows store only the build id and reload the build from BuildManager in
						// each request cycle.
						final Long buildId = build.getId();
						return new LoadableDetachableModel<Build>() {

							@Override
							protected Build load() {
								return BuildManager.instance.load(buildId);
							}
							
						};
					}

					@Override
					public Iterator<? extends Build> iterator(int first, int count) {
						// Ignores first and count: it always returns the newest builds of this
						// configuration by descending id, capped at RECENT_BUILDS_COUNT.
						SearchCriteria criteria = new SearchCriteria(
								new Criterion[]{Restrictions.eq("configuration", getConfiguration())}, 
								new Order[]{Order.desc("id")});
						return BuildManager.instance.search(criteria, 0, RECENT_BUILDS_COUNT).iterator();
					}

					@Override
					public int size() {
						return RECENT_BUILDS_COUNT;
					}
		
		}, Integer.MAX_VALUE));
		
		recentBuildsContainer.add(new RefreshBehavior() {
			
			@Override
			public boolean needRefresh(IVisit<Void> iv, Date lastRefreshDate) {
				Build latestBuild = CacheManager.instance.getLatestBuild(getConfigurationId());
				// Refreshes when the latest cached build began after the last refresh. It also
				// makes the container visible, because it may have been hidden when the
				// configuration had no history.
				if (latestBuild != null && latestBuild.getBeginDate().after(lastRefreshDate)) {
					recentBuildsContainer.setVisible(true);
					return true;
				} else {
					return false;
				}
			}
			
		});

		add(new ListView<PanelCreator>("contributions", new LoadableDetachableModel<List<PanelCreator>>() {

			@Override
			protected List<PanelCreator> load() {
				// Plugin contributions are sorted ascending by getOrder, and their panel creators
				// are concatenated in that order. Contributions returning null creators are
				// skipped, and the list is rebuilt each time the model loads.
				List<ConfigurationOverviewContribution> contributions = PluginManager.instance.getExtensions(ConfigurationOverviewContribution.class);
				
				Collections.sort(contributions, new Comparator<ConfigurationOverviewContribution>() {

					@Override
					public int compare(ConfigurationOverviewContribution contrib1, 
							ConfigurationOverviewContribution contrib2) {
						return contrib1.getOrder()- contrib2.getOrder();
					}
					
				});
				List<PanelCreator> creators = new ArrayList<>();
				for (ConfigurationOverviewContribution contrib: contributions) {
					List<PanelCreator> contribCreators = contrib.getPanelCreators();
					if (contribCreators != null)	
						creators.addAll(contribCreators);
				}
				return creators;
			}
			
		}) {

			@Override
			protected void populateItem(ListItem<PanelCreator> item) {
				PanelCreator creator = item.getModelObject();
				// The panel is rendered without its own tag, so only the contributed content
				// appears in the list item.
				item.add(creator.newPanel("panel").setRenderBodyOnly(true));
			}
			
		});
	}
	
	public ConfigurationOverview(PageParameters params) {
		// The first indexed page parameter is read as the configuration id; StringValue.toLong
		// throws if it is not a number.
		this(params.get(0).toLong());
	}

	@Override
	protected void onDetach() {
		// Detaching drops the loaded request map so the next request cycle reads the queue again.
		// The null check covers a detach before onInitialize has created the model.
		if (buildRequestsModel != null)
			buildRequestsModel.detach();
		
		super.onDetach();
	}

	private Map<String, BuildRequest> getBuildRequests() {
		// Every request-related component reads the queue through here. Within one request cycle,
		// repeated calls return the same loaded map.
		return buildRequestsModel.getObject();
	}
}
