/*
 * Lists the steps currently running on the grid node held in the panel's model. Each row shows the
 * step path, its reserved resources, a link to its configuration and, once the build has an id, a
 * link to the build. Running steps are found by scanning the steps of every build request from
 * BuildEngine and keeping those whose node address equals the node's address. Configurations come
 * from a map cloned from CacheManager at most once per request and dropped in detachModels.
 */
package com.welremex.quickbuild.web.page.grid;

import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.web.component.build.BuildLink;
import com.welremex.quickbuild.web.component.configuration.ConfigurationLink;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

public class RunningStepsPanel extends Panel {

	/**
	 * Shared by all rows, so the configuration map is cloned once per request rather than once per
	 * row.
	 */
	private IModel<Map<Long, Configuration>> configurationsModel = new LoadableDetachableModel<Map<Long, Configuration>>() {

		@Override
		protected Map<Long, Configuration> load() {
			return CacheManager.instance.cloneConfigurations();
		}
		
	};
	
	public RunningStepsPanel(String id, IModel<GridNode> model) {
		super(id, model);
		
		ListView<Step> listView = new ListView<Step>("steps", new LoadableDetachableModel<List<Step>>() {

			@Override
			protected List<Step> load() {
				List<Step> steps = new ArrayList<>();
				for (BuildRequest request: BuildEngine.instance.getBuildRequests(null)) {
					Build build = request.getBuild();
					for (Step step: build.getSteps()) {
						// A step belongs to this node when its node address string equals the
						// node's address.
						if (step.isRunning() && getNode().getAddress().equals(step.getNodeAddress()))
							steps.add(step);
					}
				}
				return steps;
			}
			
		}) {

			@Override
			protected void populateItem(final ListItem<Step> item) {
				Step step = item.getModelObject();
				item.add(new Label("stepPath", step.getPath().toString()));
				
				// Builds text such as "cpu:2, mem:1, " and strips the trailing separator to give
				// "cpu:2, mem:1"; an empty resource map shows an italic placeholder instead.
				StringBuffer buffer = new StringBuffer();
				for (Map.Entry<String, Integer> entry: step.getResources().entrySet()) {
					buffer.append(entry.getKey() + ":" + entry.getValue()+ ", ");
				}
				if (buffer.length() != 0) {
					item.add(new Label("resources", StringUtils.stripEnd(buffer.toString(), ", ")));
				} else {
					item.add(new Label("resources", "<i>No reserved resources</i>").setEscapeModelStrings(false));
				}
				
				item.add(new ConfigurationLink("configurationLink", new LoadableDetachableModel<Configuration>() {

					@Override
					protected Configuration load() {
						// Looks up the configuration by id in the cloned map rather than using the
						// build's own configuration reference.
						return getConfigurations().get(item.getModelObject().getBuild().getConfiguration().getId());
					}
					
				}));
				// A build without an id gets a placeholder label instead of a link.
				if (step.getBuild().getId() != null) {
					item.add(new BuildLink("buildLink", new LoadableDetachableModel<Build>() {

						@Override
						protected Build load() {
							return item.getModelObject().getBuild();
						}
						
					}));
				} else {
					item.add(new Label("buildLink", "<i>Not determined</i>").setEscapeModelStrings(false));
				}
			}
			
		};
		add(listView);
	}

	private GridNode getNode() {
		return (GridNode) getDefaultModelObject();
	}

	private Map<Long, Configuration> getConfigurations() {
		return configurationsModel.getObject();
	}
	
	@Override
	public void detachModels() {
		// Releases the cloned configuration map so the next request clones a fresh one.
		configurationsModel.detach();
		
		super.detachModels();
	}
}
