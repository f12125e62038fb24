/*
 * Drop-down panel listing the changesets linked to one issue row and, under each, the files it
 * touched with View and Diff links. The panel's model is the row's ItemContext. getChanges reads
 * issueKey and buildId from it and asks TrackerHelper for the changesets, while the repositories
 * of the row's configuration are loaded into repositoriesModel. Both lists sit in
 * LoadableDetachableModels, so they load on first use in a request and are dropped on detach.
 */
package com.welremex.quickbuild.plugin.tracker.core.renderer;

import com.google.common.base.Strings;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.changes.ChangesHelper;
import com.welremex.quickbuild.plugin.report.changes.extensionpoint.ChangeFormatterSupport;
import com.welremex.quickbuild.plugin.report.changes.rest.RawChangeset;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.util.MapHelper;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.plugin.tracker.core.utils.TrackerHelper;
import com.welremex.quickbuild.repositorysupport.Modification;
import com.welremex.quickbuild.repositorysupport.Repository;

import java.util.List;
import java.util.Map;

import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

public class IssueModificationPanel extends Panel {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Maps repository name to repository for the row's configuration; both the changeset rows and
	 * the nested ModificationListView use it to format change ids and to decide whether links are
	 * enabled.
	 */
	final IModel<Map<String, Repository<?>>> repositoriesModel;
	
	/**
	 * The drop-down item that opened this panel; getChanges takes the report category from it.
	 */
	final IssueModificationDropDownItem item;

	public IssueModificationPanel(
			String id, 
			final IssueModificationDropDownItem item,
			final IModel<ItemContext> model) {
		super(id, model);
		this.item = item;
		
		repositoriesModel = new LoadableDetachableModel<Map<String, Repository<?>>>() {

			private static final long serialVersionUID = 1L;

			@Override
			protected Map<String, Repository<?>> load() {
				ItemContext ic = model.getObject();				
				Configuration configuration = ic.getConfiguration();
				return configuration.findRepositories();
			}
			
		};
		
		add(new ListView<RawChangeset>("changesets", new LoadableDetachableModel<List<RawChangeset>>() {

			private static final long serialVersionUID = 1L;

			@Override
			protected List<RawChangeset> load() {
				return getChanges();
			}

		}) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(ListItem<RawChangeset> item) {
				RawChangeset commit = item.getModelObject();
				// The comment is escaped, so commit text is shown literally rather than
				// interpreted as markup.
				item.add(new Label("comment", commit.getComment()).setEscapeModelStrings(true));
				
				String user = commit.getUser();
				if (Strings.isNullOrEmpty(user)) {
					user = "anonymous";
				}
				item.add(new Label("committer", user));
				
				item.add(new Label("commitDate", DataTypes.DATE.asString(commit.getDate(), "age")));
				item.add(new Label("repository", commit.getRepositoryName()));

				Map<String, Repository<?>> repositories = getRepositories();
				Repository<?> repository = repositories.get(commit.getRepositoryName());
				
				String id = commit.getId();
				
				// Repositories that support change formatting render the id through the CHANGEID
				// format, using the commit's bean properties plus changeId; other repositories,
				// and commits whose repository is not in the configuration, show the raw id.
				if (repository != null && repository instanceof ChangeFormatterSupport) {
					id = ((ChangeFormatterSupport)repository).format("CHANGEID", commitToMap(commit));
				}
				
				item.add(new Label("changeId", id));
				
				List<Modification> modifications = commit.getModifications();
				item.add(new Label("totals", String.valueOf(modifications.size())));
				// The file list is hidden when the changeset has no modifications, leaving only
				// the total of 0.
				item.add(new ModificationListView("modifications", 
						commit.getBuildId(),
						commit.getRepositoryName(),
						commit.getModifications())
						.setVisible(modifications.size() > 0));
			}
		});
	}

	/**
	 * Lists the modifications of one changeset and remembers the build and repository, so each
	 * file can get source view and diff URLs.
	 */
	class ModificationListView extends ListView<Modification> {
	
		private static final long serialVersionUID = 1L;
		
		final Long buildId;
		
		final String repositoryName;
	
		public ModificationListView(String id, Long buildId, String repositoryName, List<? extends Modification> list) {
			super(id, list);
			this.buildId = buildId;
			this.repositoryName = repositoryName;
		}
	
		@Override
		protected void populateItem(ListItem<Modification> item) {
			Modification modification = item.getModelObject();
			Label c = new Label("action", modification.getAction().name());
			c.add(new AttributeAppender("class", Model.of(modification.getAction().name().toLowerCase()), " "));
			item.add(c);
			item.add(new Label("fileName", modification.getPath()));
			item.add(new Label("view", formatViewLink(modification)).setEscapeModelStrings(false));
			item.add(new Label("diff", formatDiffLink(modification)).setEscapeModelStrings(false));
		}
	
		/**
		 * Returns an enabled link only when the modification allows viewing, its repository is
		 * still configured and the build is valid; each failed check yields the same disabled
		 * span.
		 */
		String formatViewLink(Modification modification) {
			if (!ChangesHelper.canViewSource(modification)) {
				return "<span class='disabled-link'>View</span>";
			}
			
			Map<String, Repository<?>> repositories = getRepositories();
			if (!repositories.containsKey(repositoryName)) {
				return "<span class='disabled-link'>View</span>";
			}
			
			if (!ReportUtils.isValidBuild(buildId)) {
				return "<span class='disabled-link'>View</span>";
			}
			
			return "<a target='_blank' href='" + ChangesHelper.getViewSourceUrl(buildId, repositoryName, modification) + "'>View</a>";
		}
		
		/**
		 * Applies the same three checks as formatViewLink, in the same order, but tests diff
		 * support and produces the diff URL.
		 */
		String formatDiffLink(Modification modification) {
			if (!ChangesHelper.canDiffSource(modification)) {
				return "<span class='disabled-link'>Diff</span>";
			}
			
			Map<String, Repository<?>> repositories = getRepositories();
			if (!repositories.containsKey(repositoryName)) {
				return "<span class='disabled-link'>Diff</span>";
			}
	
			if (!ReportUtils.isValidBuild(buildId)) {
				return "<span class='disabled-link'>Diff</span>";
			}

			return "<a target='_blank' href='" + ChangesHelper.getDiffSourceUrl(buildId, repositoryName, modification) + "'>Diff</a>";
		}
	}
	
	/**
	 * Holds the commit's bean properties plus a changeId entry with its id, used as the parameters
	 * for the CHANGEID format.
	 */
	static Map<String, Object> commitToMap(RawChangeset commit) {
		Map<String, Object> map = MapHelper.beanToMap(commit);
		map.put("changeId", commit.getId());
		return map;
	}
	
	Map<String, Repository<?>> getRepositories() {
		return repositoriesModel.getObject();
	}

	private List<RawChangeset> getChanges() {
		// The default model is the ItemContext passed to the constructor.
		ItemContext context = (ItemContext) getDefaultModelObject();
		DataRow row = context.getDataRow();
		// issueKey and buildId come from the row, while the configuration comes from the thread's
		// Context rather than from the row's ItemContext.
		return TrackerHelper.getIssueChanges(item.getCategory(), 
				Context.getConfiguration(), 
				row.getString("issueKey"),
				row.getLong("buildId"),
				row.getLong("buildId"),
				0,
				0,
				false);
	}
	
	@Override
	public void onDetach() {
		// repositoriesModel is held in a field rather than as a component model, so it is detached
		// here to drop the loaded map at the end of each request.
		repositoriesModel.detach();
	
		super.onDetach();
	}

}
