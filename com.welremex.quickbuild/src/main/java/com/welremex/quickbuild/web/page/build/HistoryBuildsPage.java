/*
 * Shows the build history of one configuration as a paged, sortable table of build ids, narrowed
 * by an optional status taken from the URL and by a filter form. The constructor only stores the
 * page parameters. onInitialize parses the status and builds the form, the bulk-operation links,
 * the RSS link, the columns and the table. The table query and the delete-all link both use
 * getCriterions, which reads the status and filterOption fields. The bulk links act on the ids
 * held by selectionColumn and clear them afterwards, and each row loads its Build by id when
 * rendered.
 */
package com.welremex.quickbuild.web.page.build;

import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.SearchCriteria;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.extensionpoint.BuildListener;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Build.Status;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.setting.configuration.customcolumn.CustomColumnConfig;
import com.welremex.quickbuild.setting.configuration.customcolumn.build.BuildCustomColumn;
import com.welremex.quickbuild.util.DateUtils;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.behavior.RefreshBehavior;
import com.welremex.quickbuild.web.component.BookmarkableTextLink;
import com.welremex.quickbuild.web.component.MultilineText;
import com.welremex.quickbuild.web.component.build.BuildDurationPanel;
import com.welremex.quickbuild.web.component.build.BuildInfoPanel;
import com.welremex.quickbuild.web.component.datatablesupport.EntityColumn;
import com.welremex.quickbuild.web.component.datatablesupport.EntityProvider;
import com.welremex.quickbuild.web.component.datatablesupport.SelectionColumn;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.component.icon.FontAwesomeIcon;
import com.welremex.quickbuild.web.component.icon.OctIcon;
import com.welremex.quickbuild.web.component.icon.SvgIcon;
import com.welremex.quickbuild.web.page.BuildsTabState;
import com.welremex.quickbuild.web.page.configuration.ConfigurationPage;
import com.welremex.quickbuild.web.page.grid.GridPage;
import com.welremex.quickbuild.web.page.util.NodeSelectionBean;
import com.welremex.quickbuild.web.page.util.UserSelectionBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DefaultDataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.util.SortParam;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.util.visit.IVisit;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

@SuppressWarnings("serial")
public class HistoryBuildsPage extends ConfigurationPage {
	
	/**
	 * Null until the filter form is first submitted without errors; each valid submit then
	 * replaces it with a fresh instance, so the query and the RSS visibility follow the last valid
	 * submission.
	 */
	private FilterOption filterOption;
	
	/**
	 * Parsed from the second URL segment in onInitialize; null means builds of every status are
	 * listed and the RSS feed covers all builds.
	 */
	private Status status;
	
	/**
	 * Created only when the user holds at least one of the stop, delete or recommend permissions;
	 * the operation links read and clear its selections in onClick.
	 */
	private SelectionColumn<Long> selectionColumn;
	
	/**
	 * Kept from the constructor so the status segment can be parsed in onInitialize, after the
	 * parent page has initialized.
	 */
	private PageParameters params;

	/**
	 * Segment 0 is the configuration id; segment 1 is set only for a non-null status and holds its
	 * name in lower case, e.g. FAILED becomes "failed", which onInitialize upper-cases back into
	 * the enum.
	 */
	public static PageParameters params4(Long configurationId, Status status) {
		PageParameters params = new PageParameters();
		params.set(0, configurationId);
		if (status != null)
			params.set(1, status.name().toLowerCase());
		return params;
	}
	
	public HistoryBuildsPage(PageParameters params) {
		// Segment 0 must be present and numeric, because toLong is applied to it directly.
		super(params.get(0).toLong());
		
		this.params = params;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();

		// A segment that is not a Status name after upper-casing makes valueOf throw
		// IllegalArgumentException, e.g. "failed" maps to FAILED but an unknown word does not.
		if (params.get(1).toString() != null) {
			status = Status.valueOf(params.get(1).toString().toUpperCase());
			// The tab state stores "all_" plus the raw segment, e.g. "all_failed", or plain "all"
			// when no status is given.
			setBuildsTabState(new BuildsTabState(getConfigurationId(),
					"all_" + params.get(1)));
		} else {
			status = null;
			setBuildsTabState(new BuildsTabState(getConfigurationId(),
					"all"));
		}

		// The editor works on a scratch FilterOption, so a submission with errors leaves the
		// filter already in effect untouched.
		EditContext editContext = new EditContext(new FilterOption());
		Form<?> form = new Form<Void>("optionForm") {

			@Override
			protected void onSubmit() {
				editContext.validate(false);
				if (!editContext.hasError()) {
					// Values are copied into a new object instead of reusing the old one, which
					// keeps the active filter and the edited bean separate.
					filterOption = new FilterOption();
					editContext.update(filterOption);
				} else {
					getSession().error("Fix errors below.");
				}
			}
			
		};
		add(form);
		
		form.add(new BeanEditor("editor", editContext));
		
		WebMarkupContainer operations = new WebMarkupContainer("operations") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				// The whole toolbar is hidden when the user holds none of the three permissions;
				// each link inside also checks its own permission.
				boolean hasOperations = SecurityHelper.hasPermission(ConfigurationPermission.STOP_BUILD.name()) 
						|| SecurityHelper.hasPermission(ConfigurationPermission.DELETE_BUILD.name())
						|| SecurityHelper.hasPermission(ConfigurationPermission.RECOMMEND_BUILD.name());
				setVisible(hasOperations);
			}
			
		};
		add(operations);
		
		Link<?> stopLink = new Link<Void>("stopSelected") {

			@Override
			public void onClick() {
				// An empty selection only posts a warning and changes nothing.
				if (!selectionColumn.getSelections().isEmpty()) {
					boolean finishedFound = false;
					boolean runningsFound = false;
					// Running builds get a stop request and an audit entry; finished builds only
					// set a flag, so a mixed selection posts both warnings.
					for (Long buildId: selectionColumn.getSelections()) {
						Build build = BuildManager.instance.load(buildId);
						if (build.isRunning()) {
							runningsFound = true;
							BuildEngine.instance.stopBuild(build.getId());
							AuditManager.instance.audit(build.getConfiguration(), 
									"Build " + build.getVersion() + " (#" + build.getId() + ") was stopped.");
						} else {
							finishedFound = true;
						}
					}
					if (runningsFound)
						getSession().warn("Stop command issued. The build may take a while to be stopped.");
					if (finishedFound)
						getSession().warn("Stop command ignored for finished builds.");
					// Selections are cleared after acting, so the next operation starts from an
					// empty selection.
					selectionColumn.getSelections().clear();
				} else {
					getSession().warn("Please select running builds to stop.");
				}				
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();

				setVisible(SecurityHelper.hasPermission(ConfigurationPermission.STOP_BUILD.name()));
			}
			
		};
		stopLink.add(new ConfirmBehavior("Do you really want to stop selected builds?"));
		stopLink.add(new SvgIcon("icon", FontAwesomeIcon.far_stop_circle));
		operations.add(stopLink);
		
		Link<?> recommendLink = new Link<Void>("recommendSelected") {

			@Override
			public void onClick() {
				if (!selectionColumn.getSelections().isEmpty()) {
					boolean nonSuccessfulFound = false;
					for (Long buildId: selectionColumn.getSelections()) {
						Build build = BuildManager.instance.load(buildId);
						// Only builds reporting successful are promoted; every other build is
						// skipped and reported once through the warning below.
						if (build.isSuccessful()) {
							build.setStatus(Status.RECOMMENDED);
							build.setStatusDate(new Date());
							
							// The new status and status date are saved and audited before the
							// listeners and the post-recommend script run.
							BuildManager.instance.save(build);
							AuditManager.instance.audit(build.getConfiguration(), 
									"Build " + build.getVersion() + " (#" + build.getId() + ") was recommended.");
							// The build is pushed as the current context for the listeners and the
							// script; the pop in finally keeps the stack balanced even if a
							// listener or the script throws.
							Context.push(build);
							try {
								for (BuildListener listener: PluginManager.instance.getExtensions(BuildListener.class)) {
									listener.buildRecommended();
								}
								
								String script = build.getConfiguration().findPostRecommendScript();
								// A null or blank post-recommend script is skipped.
								if (StringUtils.isNotBlank(script)) {
									// The same evaluation context is used first to interpolate the
									// script text and then to evaluate the interpolated result.
									Map<String, Object> evalContext = Context.buildEvalContext(build, null);
									ScriptEngine.instance.evaluate(
											ScriptEngine.instance.interpolate(script, evalContext), evalContext);
								}
							} finally {
								Context.pop();
							}
						} else {
							nonSuccessfulFound = true;
						}
					}
					if (nonSuccessfulFound)
						getSession().warn("Builds not in successsful state are ignored.");
					selectionColumn.getSelections().clear();
				} else {
					getSession().warn("Please select successful builds to recommend.");
				}				
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();

				setVisible(SecurityHelper.hasPermission(ConfigurationPermission.RECOMMEND_BUILD.name()));
			}
			
		};
		recommendLink.add(new ConfirmBehavior("Do you really want to recommend selected builds?"));
		recommendLink.add(new SvgIcon("icon", OctIcon.thumbsup_16));
		operations.add(recommendLink);

		Link<?> unrecommendLink = new Link<Void>("unrecommendSelected") {

			@Override
			public void onClick() {
				if (!selectionColumn.getSelections().isEmpty()) {
					boolean nonRecommendFound = false;
					for (Long buildId: selectionColumn.getSelections()) {
						Build build = BuildManager.instance.load(buildId);
						if (build.isRecommended()) {
							// Unrecommending returns the build to SUCCESSFUL, mirroring the
							// recommend link, and follows the same save, audit, listener and
							// script order.
							build.setStatus(Status.SUCCESSFUL);
							build.setStatusDate(new Date());
							
							BuildManager.instance.save(build);
							AuditManager.instance.audit(build.getConfiguration(), 
									"Build " + build.getVersion() + " (#" + build.getId() + ") was unrecommended.");
							
							Context.push(build);
							try {
								for (BuildListener listener: PluginManager.instance.getExtensions(BuildListener.class)) {
									listener.buildUnRecommended();
								}
								
								// This script lookup uses the post-unrecommend setting, the
								// counterpart of the recommend link's post-recommend script.
								String script = build.getConfiguration().findPostUnrecommendScript();
								if (StringUtils.isNotBlank(script)) {
									Map<String, Object> evalContext = Context.buildEvalContext(build, null);
									ScriptEngine.instance.evaluate(
											ScriptEngine.instance.interpolate(script, evalContext), evalContext);
								}
							} finally {
								Context.pop();
							}
						} else {
							nonRecommendFound = true;
						}
					}
					if (nonRecommendFound)
						getSession().warn("Builds not in recommended state are ignored.");
					selectionColumn.getSelections().clear();
				} else {
					getSession().warn("Please select recommended builds to unrecommend.");
				}				
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();

				setVisible(SecurityHelper.hasPermission(ConfigurationPermission.RECOMMEND_BUILD.name()));
			}
			
		};
		unrecommendLink.add(new ConfirmBehavior("Do you really want to unrecommend selected builds?"));
		unrecommendLink.add(new SvgIcon("icon", OctIcon.thumbsdown_16));
		operations.add(unrecommendLink);

		Link<?> deleteLink = new Link<Void>("deleteSelected") {

			@Override
			public void onClick() {
				if (!selectionColumn.getSelections().isEmpty()) {
					boolean runningsFound = false;
					for (Long buildId: selectionColumn.getSelections()) {
						Build build = BuildManager.instance.load(buildId);
						// Running builds are never deleted here; they only trigger the warning
						// after the loop.
						if (build.isRunning()) {
							runningsFound = true;
						} else {
							BuildManager.instance.delete(build);
							AuditManager.instance.audit(build.getConfiguration(), 
									"Build " + build.getVersion() + " (#" + build.getId() + ") was deleted.");
						}
						
						// Evicting each build from the Hibernate session, whether deleted or
						// skipped, keeps loaded entities from piling up in the session over a long
						// selection.
						SessionManager.getSession().evict(build);
						Thread.yield();
					}
					if (runningsFound)
						getSession().warn("Builds can only be deleted after they are stopped.");
					selectionColumn.getSelections().clear();
				} else {
					getSession().warn("Please select finished builds to delete.");
				}				
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();

				setVisible(SecurityHelper.hasPermission(ConfigurationPermission.DELETE_BUILD.name()));
			}
			
		};
		deleteLink.add(new ConfirmBehavior("Do you really want to delete selected builds?"));
		deleteLink.add(new SvgIcon("icon", OctIcon.x_16));
		operations.add(deleteLink);

		Link<?> deleteAllLink = new Link<Void>("deleteAll") {

			@Override
			public void onClick() {
				boolean runningsFound = false;
				// Built from the same criterions as the table, so this covers every build matching
				// the current status and filter, not just the visible page.
				SearchCriteria criteria = new SearchCriteria(getCriterions());
				for (Long buildId: BuildManager.instance.searchIds(criteria, 0, 0)) {
					Build build = BuildManager.instance.load(buildId);
					if (build.isRunning()) {
						runningsFound = true;
					} else {
						BuildManager.instance.delete(build);
					} 
					// Running builds are left in place, but like deleted ones they are evicted
					// from the session after being checked.
					SessionManager.getSession().evict(build);
					Thread.yield();
				}
				// The audit entry is written once, after the loop, rather than once per build.
				AuditManager.instance.audit(getConfiguration(), "All finished builds were deleted.");
				if (runningsFound) 
					getSession().warn("Running builds can only be deleted after they are stopped.");
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();

				setVisible(SecurityHelper.hasPermission(ConfigurationPermission.DELETE_BUILD.name()));
			}
			
		};
		deleteAllLink.add(new ConfirmBehavior("Do you really want to delete all finished builds?"));
		operations.add(deleteAllLink);
		
		WebMarkupContainer rss = new WebMarkupContainer("rss") {
			
			@Override
			protected void onComponentTag(ComponentTag tag) {
				super.onComponentTag(tag);
				
				if (status != null) {				
					// For example, configuration 42 with status FAILED gets the server URL
					// followed by "/rss_feed/42/failed"; the title names the same lower-case
					// status.
					tag.put("href", Quickbuild.getInstance().getUrl() + "/rss_feed" + "/" + getConfigurationId() 
							+ "/" + status.name().toLowerCase());
					tag.put("title", "RSS feed for " + status.name().toLowerCase() + " builds");
				} else {
					tag.put("href", Quickbuild.getInstance().getUrl() + "/rss_feed" + "/" + getConfigurationId());		
					tag.put("title", "RSS feed for all builds");
				}
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();

				// Shown only while no filter field is set, because the feed URL carries only the
				// configuration and the status.
				setVisible(filterOption == null 
						|| (filterOption.getVersions() == null 
						&& filterOption.getUserSelections().isEmpty()
						&& filterOption.getFromDate() == null
						&& filterOption.getToDate() == null
						&& filterOption.getMasterNodeSelections().isEmpty()));
			}
			
		};
		rss.add(new SvgIcon("icon", OctIcon.rss_16));
		add(rss);
		
		List<IColumn<Long>> columns = new ArrayList<>();
		
		// Uses the same three permissions as the operations toolbar, so the selection column
		// exists exactly when that toolbar can be visible.
		if (SecurityHelper.hasPermission(ConfigurationPermission.DELETE_BUILD.name()) 
				|| SecurityHelper.hasPermission(ConfigurationPermission.STOP_BUILD.name())
				|| SecurityHelper.hasPermission(ConfigurationPermission.RECOMMEND_BUILD.name())) {
			columns.add(selectionColumn = new SelectionColumn<Long>());
		}
	
		// Each row model is a build id; every column loads the Build itself from that id.
		columns.add(new EntityColumn(Build.class, "id", true));
		columns.add(new EntityColumn(Build.class, "version", true) {

			@Override
			public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId, final IModel<Long> rowModel) {
				final Long buildId = rowModel.getObject();
				// The model reloads the build on every getObject call, so a re-rendered panel
				// shows the build's current state instead of one captured when the cell was built.
				cellItem.add(new BuildInfoPanel(componentId, new AbstractReadOnlyModel<Build>() {

					@Override
					public Build getObject() {
						return BuildManager.instance.load(buildId);
					}
					
				}).showAge(false).showDuration(false));
			}
		});

		// The branch column is added only if the configuration's latest cached build has a short
		// branch; this is decided once, when the page initializes.
		Build latestBuild = CacheManager.instance.getLatestBuild(getConfigurationId());
		if (latestBuild != null && latestBuild.getShortBranch() != null) {
			columns.add(new AbstractColumn<Long>(new Model<String>("Branch")) {
	
				@Override
				public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId, IModel<Long> rowModel) {
					Build build = BuildManager.instance.load(rowModel.getObject());
					cellItem.add(new Label(componentId, build.getShortBranch()));
				}
				
			});
		}			
		
		columns.add(new AbstractColumn<Long>(new Model<String>("Master Node")) {

			@Override
			public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId, IModel<Long> rowModel) {
				Build build = BuildManager.instance.load(rowModel.getObject());
				// The node address is both the link text and the parameter for the grid page link.
				String masterNode = build.getMasterStep().getNodeAddress();
				cellItem.add(new BookmarkableTextLink(componentId, masterNode, GridPage.class, 
						GridPage.params4(masterNode)).add(new AttributeModifier("class", "link")));
			}
			
		});
		columns.add(new EntityColumn(Build.class, "beginDate", true) {

			@Override
			public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId, 
					final IModel<Long> rowModel) {
				final Long buildId = rowModel.getObject();
				cellItem.add(new Label(componentId, new AbstractReadOnlyModel<String>() {

					@Override
					public String getObject() {
						// The begin date is formatted each time the label renders, using a fresh
						// load of the build.
						return DateUtils.formatDateTime(
								BuildManager.instance.load(buildId).getBeginDate());
					}
					
				}));
			}
		});
		
		columns.add(new EntityColumn(Build.class, "duration", true) {

			@Override
			public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId, 
					final IModel<Long> rowModel) {
				final Long buildId = rowModel.getObject();
				cellItem.add(new BuildDurationPanel(componentId, new AbstractReadOnlyModel<Build>() {

					@Override
					public Build getObject() {
						return BuildManager.instance.load(buildId);
					}
					
				}));
			}
			
		});
		
		// The requester name is read from a build loaded when the cell is populated.
		columns.add(new AbstractColumn<Long>(new Model<String>("Triggered By")) {

			@Override
			public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId, IModel<Long> rowModel) {
				Build build = BuildManager.instance.load(rowModel.getObject());
				cellItem.add(new Label(componentId, build.getRequesterName()));
			}
			
		});
		
		// Custom columns come from the current context configuration; each is included only if its
		// condition script evaluates to true.
		CustomColumnConfig customColumnConfig = Context.getConfiguration().findCustomColumnConfig();
		if (customColumnConfig != null && customColumnConfig.getBuildCustomColumns() != null) {
			for (final BuildCustomColumn customField: customColumnConfig.getBuildCustomColumns()) {
				// The condition is evaluated once per column at initialization, against the column
				// definition itself, not per build.
				if ((boolean) ScriptEngine.instance.evaluate(
						customField.getCondition(), 
						Context.buildEvalContext(customField, null))) {
					columns.add(new AbstractColumn<Long>(new Model<String>(customField.getName())) {

						@Override
						public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId, IModel<Long> rowModel) {
							Build build = BuildManager.instance.load(rowModel.getObject());
							// The value provider computes each cell's text from that row's build.
							cellItem.add(new MultilineText(componentId, 
									customField.getValueProvider().getValue(build)).setEscapeModelStrings(false));
						}
						
					});					
				}
			}				
		}

		// The provider sorts by id with ascending set to false, so the newest ids come first, and
		// the table shows 25 rows per page.
		DefaultDataTable<Long> dataTable = new DefaultDataTable<>("builds", 
				columns, new EntityProvider<Build>(Build.class, new SortParam("id", false)) {

					@Override
					protected Criterion[] getCriterions() {
						// Delegates to the page, so the table and the delete-all link filter
						// builds the same way.
						return HistoryBuildsPage.this.getCriterions();
					}
			
		}, 25);
		
		dataTable.add(new RefreshBehavior() {
			
			@Override
			public boolean needRefresh(IVisit<Void> visit, Date lastRefreshDate) {
				Build latestBuild = CacheManager.instance.getLatestBuild(getConfigurationId());
				// A refresh is needed only when the latest cached build began after the last
				// refresh; with no build yet, the table is never refreshed.
				return latestBuild != null && latestBuild.getBeginDate().after(lastRefreshDate);
			}
			
		});
		
		add(dataTable);
	}
	
	@Override
	protected PageParameters getPageParameters(Long configurationId) {
		// Converts the tab state back into page parameters, so that a configuration switch keeps
		// the chosen status tab.
		String allWhich = getBuildsTabState().getAllWhich();
		if (allWhich == null)
			allWhich = "";
		
		// A null or empty value selects the parameters without a status; any other value is
		// upper-cased and must match a Status name.
		if (allWhich.length() == 0) {
			return params4(configurationId);
		} else {
			return params4(configurationId, Status.valueOf(allWhich.toUpperCase()));
		}
	}
	
	/**
	 * Always restricts to the current configuration, then adds one entry for the status and one
	 * for each filter field that is set; the alternatives within a field are joined with or.
	 */
	private Criterion[] getCriterions() {
		List<Criterion> criterions = new ArrayList<>();
		criterions.add(Restrictions.eq("configuration", getConfiguration()));
		if (status != null) {
			// A SUCCESSFUL filter also matches RECOMMENDED builds, since recommend only promotes
			// successful builds; any other status matches exactly.
			if (status != Status.SUCCESSFUL) {
				criterions.add(Restrictions.eq("status", status));
			} else {
				criterions.add(Restrictions.or(Restrictions.eq("status", Status.SUCCESSFUL), 
						Restrictions.eq("status", Status.RECOMMENDED)));
			}
		}
		if (filterOption != null) {
			if (filterOption.getVersions() != null) {
				List<Criterion> versionCriterions = new ArrayList<>();
				// The input is split on any run of carriage-return and line-feed characters, with
				// empty tokens dropped; e.g. "1.0.*" and "2.0" on two lines give like "1.0.%" or
				// equal "2.0".
				for (String version: StringUtils.split(filterOption.getVersions(), "\r\n")) { 
					// '*' acts as a wildcard in version patterns
					if (version.indexOf('*') != -1)
						versionCriterions.add(Restrictions.like("version", version.replace('*', '%')));
					else
						versionCriterions.add(Restrictions.eq("version", version));
				}
				criterions.add(Restrictions.or(versionCriterions.toArray(new Criterion[0])));				
			}
			// Selected users become alternatives on the requester property, so a build matches if
			// any one selected user requested it.
			if (filterOption.getUserSelections() != null && !filterOption.getUserSelections().isEmpty()) {
				List<Criterion> userCriterions = new ArrayList<>();
				for (UserSelectionBean userSelection: filterOption.getUserSelections()) {
					userCriterions.add(Restrictions.eq("requester", userSelection.getUser()));
				}
				criterions.add(Restrictions.or(userCriterions.toArray(new Criterion[0])));			
			}
			if (filterOption.getFromDate() != null) {
				// The from-date is an inclusive lower bound on the begin date.
				criterions.add(Restrictions.ge("beginDate", filterOption.getFromDate()));
			}
			if (filterOption.getToDate() != null) {
				// A to-date without time of day covers that whole day.
				Date toDate = filterOption.getToDate();
				// Example: a to-date at exactly midnight of day D becomes beginDate before
				// midnight of D plus one, while a to-date carrying a time such as 14:30 stays an
				// inclusive bound at that instant.
				if (toDate.equals(org.apache.commons.lang.time.DateUtils.truncate(toDate, Calendar.DATE)))
					criterions.add(Restrictions.lt("beginDate", org.apache.commons.lang.time.DateUtils.addDays(toDate, 1)));
				else
					criterions.add(Restrictions.le("beginDate", toDate));
			}
			if (filterOption.getMasterNodeSelections() != null && !filterOption.getMasterNodeSelections().isEmpty()) {
				List<Criterion> masterNodeCriterions = new ArrayList<>();
				for (NodeSelectionBean masterNodeSelection: filterOption.getMasterNodeSelections()) {
					// Node selections match on the build's master node address by equality, any
					// one selected node sufficing.
					masterNodeCriterions.add(Restrictions.eq("masterNodeAddress", masterNodeSelection.getNode()));
				}
				criterions.add(Restrictions.or(masterNodeCriterions.toArray(new Criterion[0])));			
			}
		}
		// The array is sized to the list, so no trailing null slots reach the provider.
		return criterions.toArray(new Criterion[criterions.size()]);
	}

}
