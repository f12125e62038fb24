/*
 * Shows which composite steps in the current configuration and its descendant configurations list
 * a given step among their children. A lazily loaded model walks the configuration tree once per
 * request and collects one entry for each configuration that has matches. The title label and the
 * list view both read that model, and onDetach discards the cached result. Each row links to that
 * configuration's steps tab, enabled only when the user has permission, and lists the matching
 * step names.
 */
package com.welremex.quickbuild.web.page.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.stepsupport.CompositeStep;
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
public class StepUsagesPanel extends Panel {
	
	private final String stepName;
	
	/**
	 * Reads stepName only inside load(), which runs after the constructor has assigned it. The
	 * field initializer itself runs before the constructor body, so reading stepName eagerly here
	 * would see null.
	 */
	private IModel<List<StepUsage>> usagesModel = new LoadableDetachableModel<List<StepUsage>>() {

		@Override
		protected List<StepUsage> load() {
			return findUsages(Context.getConfiguration());
		}
		
		// Depth-first walk. Example: when looking for "compile", if the root's composite step
		// "build" lists "compile" as a child, the root yields one entry with ["build"]. A child
		// configuration whose step DOMs contain "compile" is skipped along with all its
		// descendants.
		List<StepUsage> findUsages(Configuration configuration) {
			List<StepUsage> usages = new ArrayList<>();
			
			// One entry gathers all matching composite steps of this configuration. It is kept
			// only if at least one step matched, so configurations without matches add nothing.
			StepUsage usage = new StepUsage();
			usage.setConfiguration(configuration);
			
			for (Step step: configuration.getSteps().values()) {
				if (step instanceof CompositeStep) {
					CompositeStep compositeStep = (CompositeStep) step;
					if (compositeStep.getChildStepNames().contains(stepName))
						usage.getStepNames().add(step.getName());
				}
			}
			if (!usage.getStepNames().isEmpty())
				usages.add(usage);
			
			for (Configuration child: configuration.getChildren()) {
				if (!child.getStepDOMs().containsKey(stepName))
					usages.addAll(findUsages(child));
			}
			
			return usages;
		}
		
	};
	
	public StepUsagesPanel(String id, String stepName) {
		super(id);
		
		this.stepName = stepName;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		add(new Label("title", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				if (usagesModel.getObject().isEmpty())
					return "Found no other steps using step '" + stepName + "'";
				else
					return "Other steps using step '" + stepName + "'";
			}
			
		}));
		
		add(new ListView<StepUsage>("usages", usagesModel) {

			@Override
			protected void populateItem(final ListItem<StepUsage> item) {
				Link<?> link = new BookmarkablePageLink<Void>("link", 
						ConfigurationSettingPage.class, 
						ConfigurationSettingPage.params4(item.getModelObject().getConfiguration().getId(), 
								"steps")) {

							@Override
							protected void onConfigure() {
								super.onConfigure();
								// Evaluated on every render, so permission is checked again on
								// each request; without permission the row still shows, but the
								// link is disabled.
								setEnabled(SecurityHelper.hasPermission(item.getModelObject().getConfiguration()));
							}
					
				};
				Label label = new Label("label", item.getModelObject().getConfiguration().getPathName());
				// Renders without its own tag, so only the path text appears inside the link.
				label.setRenderBodyOnly(true);
				link.add(label);
				item.add(link);
				
				item.add(new Label("steps", StringUtils.join(item.getModelObject().getStepNames())));
			}
			
		});
		
	}

	/**
	 * Drops the cached usages at the end of the request so the next request recomputes them from
	 * the current configuration.
	 */
	@Override
	protected void onDetach() {
		usagesModel.detach();
		
		super.onDetach();
	}

	/**
	 * Pairs a configuration with the names of its composite steps that use the searched step;
	 * stepNames starts empty and is never null.
	 */
	private static class StepUsage {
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
