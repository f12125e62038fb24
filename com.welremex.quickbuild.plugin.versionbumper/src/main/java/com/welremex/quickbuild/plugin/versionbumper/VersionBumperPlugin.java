/*
 * Plugs the version bump step into QuickBuild and adds an Artifact Versions tab to the build
 * pages. getExtensions returns two anonymous contributions: a StepProvider naming BumpVersionStep
 * and a BuildTabContribution whose tab opens ArtifactVersionPanel.
 */
package com.welremex.quickbuild.plugin.versionbumper;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.extensionpoint.BuildTabContribution;
import com.welremex.quickbuild.extensionpoint.StepProvider;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.wicket.markup.html.panel.Panel;

public class VersionBumperPlugin extends AbstractPlugin {

	@Override
	public Object[] getExtensions() {
		return new Object[] {
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return BumpVersionStep.class;
					}
					
				},
				new BuildTabContribution() {

					@Override
					public List<Tab> getTabs() {
						List<Tab> tabs = new ArrayList<Tab>();
						File versionsFile = new File(Context.getBuild().getPublishDir(), "versionbumper");
						// The tab appears only for builds whose publish directory holds the
						// versionbumper file, which is what the step's recordCurrentVersions
						// writes; other builds get an empty tab list.
						if (versionsFile.exists()) {
							String title = "Artifact Versions";
							tabs.add(new Tab(title) {

								@Override
								public Panel getPanel(String panelId, Map<String, String> requestData) {
									return new ArtifactVersionPanel(panelId);
								}
								
							});
						}
						return tabs;
					}

					@Override
					public int getOrder() {
						return 1000;
					}
					
				}
		};
	}

	@Override
	public PluginCategory getCategory() {
		return PluginCategory.MISC;
	}

}
