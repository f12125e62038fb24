/*
 * A search page for builds: the user fills in search options in a form, and the page lists
 * matching builds in a sorted table split into pages, with bulk recommend, unrecommend and delete
 * actions for admins. The findOption field is the shared state behind all of it. While it is null,
 * the title asks for input and both the table and the operations are hidden. Submitting the form
 * replaces it with a freshly populated option, which the data provider and the delete-all action
 * then turn into criteria. Table rows carry only build ids, and each cell loads its build through
 * BuildManager.
 */
package com.welremex.quickbuild.web.page.find;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.SearchCriteria;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.extensionpoint.BuildListener;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.DateUtils;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.component.BookmarkableTextLink;
import com.welremex.quickbuild.web.component.build.BuildDurationPanel;
import com.welremex.quickbuild.web.component.build.BuildInfoPanel;
import com.welremex.quickbuild.web.component.configuration.ConfigurationLink;
import com.welremex.quickbuild.web.component.datatablesupport.EntityColumn;
import com.welremex.quickbuild.web.component.datatablesupport.EntityProvider;
import com.welremex.quickbuild.web.component.datatablesupport.SelectionColumn;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.component.icon.OctIcon;
import com.welremex.quickbuild.web.component.icon.SvgIcon;
import com.welremex.quickbuild.web.page.MainPage;
import com.welremex.quickbuild.web.page.grid.GridPage;

import java.util.ArrayList;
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
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

@SuppressWarnings("serial")
public class SearchBuildsPage extends MainPage {

	/**
	 * Null until a valid search is submitted, unless the constructor was given one; the title,
	 * operations, table visibility and provider criteria all read it on every request.
	 */
	private SearchBuildsOption findOption;
	
	/**
	 * Assigned only for admins; the operation links read it, and they are only reachable through
	 * the operations container, which is visible only to admins.
	 */
	private SelectionColumn<Long> selectionColumn;
	
	public SearchBuildsPage(SearchBuildsOption findOption) {
		this.findOption = findOption;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();

		// When no option was passed in, a blank option is edited so the form has something to
		// bind, while findOption itself stays null and nothing is listed.
		final EditContext editContext = new EditContext(findOption!=null?findOption:new SearchBuildsOption());
		
		Form<?> form = new Form<Void>("optionForm") {
			@Override
			protected void onSubmit() {
				// On success a new option object is populated rather than the edited one being
				// reused, and assigning it to findOption changes the criteria the provider and
				// title see on the next render.
				editContext.validate(false);
				if (!editContext.hasError()) {
					findOption = new SearchBuildsOption();
					editContext.update(findOption);
				} else {
					// On errors findOption is left as it was, so any previous results stay on
					// screen.
					getSession().error("Fix errors below.");
				}
			}
		};
		add(form);

		form.add(new BeanEditor("editor", editContext));

		add(new Label("title", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				// Evaluated on every render, so the title switches as soon as a search has been
				// submitted.
				if (findOption == null)
					return "Please Specify Find Option and Hit the Find Button";
				else
					return "Found Builds";
			}
			
		}));
		
		WebMarkupContainer operations = new WebMarkupContainer("operations") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				// Recomputed on each request in onConfigure, so the operations appear right after
				// the first valid search.
				setVisible(SecurityHelper.isAdmin() && findOption!=null);
			}
			
		};
		add(operations);

		Link<?> link = new Link<Void>("recommendSelected") {

			@Override
			public void onClick() {
				// An empty selection only produces a warning; nothing is loaded or saved.
				if (!selectionColumn.getSelections().isEmpty()) {
					boolean nonSuccessfulFound = false;
					for (Long buildId: selectionColumn.getSelections()) {
						Build build = BuildManager.instance.load(buildId);
						// Only successful builds are promoted; anything else sets the flag for one
						// combined warning after the loop.
						if (build.isSuccessful()) {
							build.setStatus(Build.Status.RECOMMENDED);
							build.setStatusDate(new Date());
							BuildManager.instance.save(build);
							AuditManager.instance.audit(build.getConfiguration(), "Build " + build.getVersion() + " (#" + build.getId() + ") was recommended.");
							// The build is pushed before listeners and the post-recommend script
							// run, and popped in finally so the context stack stays balanced even
							// if a listener or script throws.
							Context.push(build);
							try {
								for (BuildListener buildListener: PluginManager.instance.getExtensions(BuildListener.class)) {
									buildListener.buildRecommended();
								}
								String script = build.getConfiguration().findPostRecommendScript();
								if (StringUtils.isNotBlank(script)) {
									Map<String, Object> evalContext = Context.buildEvalContext(build, null);
									// The script text is first interpolated against the evaluation
									// context and then evaluated with that same context.
									ScriptEngine.instance.evaluate(ScriptEngine.instance.interpolate(script, evalContext), evalContext);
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
					// Clearing after processing stops the same ids from being acted on again by
					// the next operation.
					selectionColumn.getSelections().clear();
				} else {
					getSession().warn("Please select successful builds to recommend.");
				}
			}
			
		};
		link.add(new SvgIcon("icon", OctIcon.thumbsup_16));
		link.add(new ConfirmBehavior("Do you really want to recommend selected builds?"));
		operations.add(link);

		link = new Link<Void>("unrecommendSelected") {

			@Override
			public void onClick() {
				if (!selectionColumn.getSelections().isEmpty()) {
					boolean nonRecommendFound = false;
					for (Long buildId: selectionColumn.getSelections()) {
						Build build = BuildManager.instance.load(buildId);
						// Reverses the recommend action: only recommended builds return to
						// SUCCESSFUL, with matching audit, listener and script steps.
						if (build.isRecommended()) {
							build.setStatus(Build.Status.SUCCESSFUL);
							build.setStatusDate(new Date());
							BuildManager.instance.save(build);
							AuditManager.instance.audit(build.getConfiguration(), "Build " + build.getVersion() + " (#" + build.getId() + ") was unrecommended.");
							
							Context.push(build);
							try {
								for (BuildListener buildListener: PluginManager.instance.getExtensions(BuildListener.class)) {
									buildListener.buildUnRecommended();
								}
								String script = build.getConfiguration().findPostUnrecommendScript();
								if (StringUtils.isNotBlank(script)) {
									Map<String, Object> evalContext = Context.buildEvalContext(build, null);
									ScriptEngine.instance.evaluate(ScriptEngine.instance.interpolate(script, evalContext), evalContext);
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
			
		};
		link.add(new SvgIcon("icon", OctIcon.thumbsdown_16));
		link.add(new ConfirmBehavior("Do you really want to unrecommend selected builds?"));
		operations.add(link);
		
		link = new Link<Void>("deleteSelected") {

			@Override
			public void onClick() {
				if (!selectionColumn.getSelections().isEmpty()) {
					boolean runningsFound = false;
					for (Long buildId: selectionColumn.getSelections()) {
						Build build = BuildManager.instance.load(buildId);
						// Running builds are skipped and flagged; every other selected build is
						// deleted and audited.
						if (build.isRunning()) {
							runningsFound = true;
						} else {
							BuildManager.instance.delete(build);
							AuditManager.instance.audit(build.getConfiguration(), "Build " + build.getVersion() + " (#" + build.getId() + ") was deleted.");
						}
						// Every loaded build is evicted, deleted or not, so the persistence
						// session does not accumulate entities over a large selection;
						// Thread.yield lets other threads run between builds.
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
			
		};
		link.add(new SvgIcon("icon", OctIcon.x_16));
		link.add(new ConfirmBehavior("Do you really want to delete selected builds?"));
		operations.add(link);

		operations.add(link = new Link<Void>("deleteAll") {

			@Override
			public void onClick() {
				boolean runningsFound = false;
				// Acts on every build matching the current search, not on the selection;
				// findOption is non-null here because the link lives inside the operations
				// container.
				SearchCriteria criteria = new SearchCriteria(findOption.getCriterions());
				for (Long buildId: BuildManager.instance.searchIds(criteria, 0, 0)) {
					Build build = BuildManager.instance.load(buildId);
					if (build.isRunning()) {
						runningsFound = true;
					} else {
						BuildManager.instance.delete(build);
						AuditManager.instance.audit(build.getConfiguration(), "Build " + build.getVersion() + " (#" + build.getId() + ") was deleted.");
					}
					SessionManager.getSession().evict(build);
					Thread.yield();
				}
				if (runningsFound)
					getSession().warn("Running builds can only be deleted after they are stopped.");
			}
			
		});
		link.add(new ConfirmBehavior("Do you really want to delete all finished builds?"));
		
		List<IColumn<Long>> columns = new ArrayList<>();
		
		// Admins get a checkbox column first, which the operation links read selections from.
		if (SecurityHelper.isAdmin()) {
			selectionColumn = new SelectionColumn<>();
			columns.add(selectionColumn);
		}
		columns.add(new EntityColumn(Build.class, "id", true));
		columns.add(new EntityColumn(Build.class, "version", true) {
			
			@Override
			public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId,
					final IModel<Long> rowModel) {
				final Long buildId = rowModel.getObject();
				// The panel's model reloads the build on every getObject, so status changes show
				// without rebuilding the row; progress, stop button, age and duration are turned
				// off.
				cellItem.add(new BuildInfoPanel(componentId, new AbstractReadOnlyModel<Build>() {

					@Override
					public Build getObject() {
						return BuildManager.instance.load(buildId);
					}
					
				}).showProgress(false).showStopButton(false).showAge(false).showDuration(false));
			}
			
		});
		columns.add(new AbstractColumn<Long>(new Model<String>("Master Node")) {

			@Override
			public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId, IModel<Long> rowModel) {
				// The build is loaded once when the cell is populated, and the link text is the
				// node address of its master step.
				Build build = BuildManager.instance.load(rowModel.getObject());
				String masterNode = build.getMasterStep().getNodeAddress();
				// Links to GridPage with parameters built for that node address.
				cellItem.add(new BookmarkableTextLink(componentId, masterNode, GridPage.class, GridPage.params4(masterNode)).add(new AttributeModifier("class", "link")));
			}
			
		});
		columns.add(new EntityColumn(Build.class, "duration", true) {

			@Override
			public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId, final IModel<Long> rowModel) {
				final Long buildId = rowModel.getObject();
				cellItem.add(new BuildDurationPanel(componentId, new AbstractReadOnlyModel<Build>() {

					@Override
					public Build getObject() {
						return BuildManager.instance.load(buildId);
					}
					
				}));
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
						return DateUtils.formatDateTime(BuildManager.instance.load(buildId).getBeginDate());
					}
					
				}));
			}
			
		});
		columns.add(new AbstractColumn<Long>(new Model<String>("Triggered By")) {

			@Override
			public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId, IModel<Long> rowModel) {
				Build build = BuildManager.instance.load(rowModel.getObject());
				// The requester name is read once at populate time into a plain label.
				cellItem.add(new Label(componentId, build.getRequesterName()));
			}
			
		});
		columns.add(new AbstractColumn<Long>(new Model<String>("Configuration")) {

			@Override
			public void populateItem(Item<ICellPopulator<Long>> cellItem, String componentId, final IModel<Long> rowModel) {
				// Unlike the read-only models above, this detachable model loads the configuration
				// at most once per request and drops it on detach.
				cellItem.add(new ConfigurationLink(componentId, new LoadableDetachableModel<Configuration>() {

					@Override
					protected Configuration load() {
						return BuildManager.instance.load(rowModel.getObject()).getConfiguration();
					}
					
				}));
			}
			
		});
		
		// Sorted by id descending by default (ascending is false), with 25 rows per page.
		DefaultDataTable<?> table = new DefaultDataTable<Long>("builds", columns, 
				new EntityProvider(Build.class, new SortParam("id", false)) {

					@Override
					protected Criterion[] getCriterions() {
						// Without an option, the query is restricted to id 0 instead of returning
						// every build.
						if (findOption != null)
							return findOption.getCriterions();
						else
							return new Criterion[] {Restrictions.eq("id", 0L)};
					}
			
		}, 25) {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				// The table is hidden until a search exists, in addition to the id 0 restriction.
				setVisible(findOption != null);
			}
			
		};
		
		add(table);
	}

}
