/*
 * Finds the steps that reference a given repository and groups them by configuration, each group
 * linked to that configuration's step settings. The search covers the current configuration and
 * the descendants that do not define the repository themselves. A detachable model runs the search
 * once per request and shares the result between the title and the list view. onDetach releases
 * that result.
 */
package com.welremex.quickbuild.web.page.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.stepsupport.RepositoryStep;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.StringUtils;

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
public class RepositoryUsagesPanel extends Panel {

	private final String repositoryName;
	
	/**
	 * Cached after the first read in a request and shared by the title label and the ListView
	 * until onDetach.
	 */
	private IModel<List<RepositoryUsage>> usagesModel = new LoadableDetachableModel<List<RepositoryUsage>>() {

		@Override
		protected List<RepositoryUsage> load() {
			return findUsages(Context.getConfiguration());
		}
		
		// Unlike the override search, this checks the start configuration too. One RepositoryUsage
		// per configuration collects every matching step name. It is kept only if at least one
		// step matched, so configurations without matches produce no empty rows.
		List<RepositoryUsage> findUsages(Configuration configuration) {
			List<RepositoryUsage> usages = new ArrayList<>();
			
			RepositoryUsage usage = new RepositoryUsage();
			usage.setConfiguration(configuration);
			
			for (Step step: configuration.getSteps().values()) {
				if (step instanceof RepositoryStep) {
					RepositoryStep repositoryStep = (RepositoryStep) step;
					// Comparing from the repositoryName side means a step whose repository name is
					// null simply does not match.
					if (repositoryName.equals(repositoryStep.getRepositoryName()))
						usage.getStepNames().add(step.getName());
				}
			}
			if (!usage.getStepNames().isEmpty())
				usages.add(usage);

			// A child that defines a repository of this name is skipped together with its whole
			// subtree. For example, root(uses) > A(defines, uses) > B(uses) reports only root.
			for (Configuration child: configuration.getChildren()) {
				if (!child.getRepositoryDOMs().containsKey(repositoryName))
					usages.addAll(findUsages(child));
			}
			
			return usages;
		}
		
	};
	
	public RepositoryUsagesPanel(String id, String repositoryName) {
		super(id);
		this.repositoryName = repositoryName;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();

		add(new Label("title", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				// Uses the same cached list as the ListView below.
				if (usagesModel.getObject().isEmpty()) 
					return "No any steps using repository '" + repositoryName + "'";
				else
					return "Steps using repository '" + repositoryName + "'";
			}
			
		}));
		
		add(new ListView<RepositoryUsage>("usages", usagesModel) {

			@Override
			protected void populateItem(final ListItem<RepositoryUsage> item) {
				Link<?> link = new BookmarkablePageLink<Void>("link", ConfigurationSettingPage.class, 
						ConfigurationSettingPage.params4(
								item.getModelObject().getConfiguration().getId(), "steps")) {

					@Override
					protected void onConfigure() {
						super.onConfigure();
						
						// Evaluated on each render; a configuration without permission is still
						// listed, but its link is disabled.
						setEnabled(SecurityHelper.hasPermission(item.getModelObject().getConfiguration()));
					}
					
				};
				Label label = new Label("label", item.getModelObject().getConfiguration().getPathName());
				label.setRenderBodyOnly(true);
				link.add(label);
				
				item.add(link);
				// All matching step names of one configuration are shown together in a single
				// label.
				item.add(new Label("steps", StringUtils.join(item.getModelObject().getStepNames())));
			}
			
		});
	}

	@Override
	protected void onDetach() {
		// Releases the cached usages so the next request recomputes them.
		usagesModel.detach();
		super.onDetach();
	}

	/**
	 * Pairs one configuration with the names of its steps that use the repository. stepNames is
	 * mutable and filled in place through getStepNames.
	 */
	private static class RepositoryUsage {
		private Configuration configuration;
		
		private List<String> stepNames = new ArrayList<>();

		public Configuration getConfiguration() {
			return configuration;
		}

		public void setConfiguration(Configuration configuration) {
			this.configuration = configuration;
		}

		public List<String> getStepNames() {
			return stepNames;
		}
		
	}
}
