/*
 * Lists the configurations below the current one that override a given repository, each linked to
 * that configuration's repository settings. A detachable model walks the configuration tree when
 * it is first read in a request. The title label and the list view both read that same cached
 * result. onDetach releases the result so the next request walks the tree again.
 */
package com.welremex.quickbuild.web.page.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.SecurityHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

@SuppressWarnings("serial")
public class RepositoryOverridesPanel extends Panel {

	private final String repositoryName;
	
	/**
	 * Loaded lazily and cached until detached, so the title and the list share one tree walk per
	 * request.
	 */
	private IModel<List<Configuration>> overridesModel = new LoadableDetachableModel<List<Configuration>>() {

		@Override
		protected List<Configuration> load() {
			return findOverrides(Context.getConfiguration());
		}
		
		// Depth-first walk over descendants that excludes the start configuration itself. A child
		// that defines the repository is added and its subtree is not searched, so each branch
		// reports only its nearest override. For example, root > A(defines) > B(defines) yields
		// just [A].
		List<Configuration> findOverrides(Configuration configuration) {
			List<Configuration> overrides = new ArrayList<Configuration>();
			for (Configuration child: configuration.getChildren()) {
				if (child.getRepositoryDOMs().containsKey(repositoryName))
					overrides.add(child);
				else 
					overrides.addAll(findOverrides(child));
			}
			return overrides;
		}
		
	};
	
	public RepositoryOverridesPanel(String id, String repositoryName) {
		super(id);
		this.repositoryName = repositoryName;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();

		add(new Label("title", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				// Reads the same cached list the ListView renders, so the title and the rows
				// always agree.
				if (overridesModel.getObject().isEmpty()) 
					return "Found no overrides of repository '" + repositoryName + "'";
				else
					return "Configurations overriding repository '" + repositoryName + "'";
			}
			
		}));
		
		add(new ListView<Configuration>("overrides", overridesModel) {

			@Override
			protected void populateItem(final ListItem<Configuration> item) {
				Link<?> link = new BookmarkablePageLink<Void>("link", ConfigurationSettingPage.class, 
						ConfigurationSettingPage.params4(item.getModelObject().getId(), "repositories")) {

					@Override
					protected void onConfigure() {
						super.onConfigure();
						
						// Checked on each render: a configuration the user may not access still
						// appears, but as a disabled link.
						setEnabled(SecurityHelper.hasPermission(item.getModelObject()));
					}
					
				};
				Label label = new Label("label", item.getModelObject().getPathName());
				label.setRenderBodyOnly(true);
				link.add(label);
				
				item.add(link);
			}
			
		});
	}

	@Override
	protected void onDetach() {
		// Drops the cached list so a later request reloads it from the current configuration tree.
		overridesModel.detach();
		super.onDetach();
	}

}
