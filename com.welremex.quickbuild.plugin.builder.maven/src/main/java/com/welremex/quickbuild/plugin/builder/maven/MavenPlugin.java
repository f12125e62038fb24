/*
 * Plugs the Maven step into the host and links builds through Maven coordinates. MavenBuildStep
 * writes the GAVS and DEPENDENCY_GAVS sets into build reports. The data populator copies a build's
 * GAVS into its configuration data. The trigger contribution compares a build's SNAPSHOT
 * dependency GAVs with that stored data in other configurations and returns the ids of those that
 * share at least one coordinate.
 */
package com.welremex.quickbuild.plugin.builder.maven;

import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.extensionpoint.ConfigurationDataPopulator;
import com.welremex.quickbuild.extensionpoint.StepProvider;
import com.welremex.quickbuild.extensionpoint.TriggerDependencyContribution;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.stepsupport.Step;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class MavenPlugin extends AbstractPlugin {
	
	/**
	 * Report and configuration-data key for the GAVs of a build's own non-pom modules.
	 */
	public static final String GAVS = "mavenGavs";
	
	/**
	 * Report key for the dependency GAVs declared by those modules.
	 */
	public static final String DEPENDENCY_GAVS = "mavenDependencyGavs";

	@Override
	public Object[] getExtensions() {
		return new Object[] {
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return MavenBuildStep.class;
					}
				},
				new TriggerDependencyContribution() {

					@Override
					public Set<Long> getTriggerDependencies(Build build) {
						// Stays empty when the build has no dependency report.
						Set<Long> dependencies = new HashSet<Long>();
						
						@SuppressWarnings("unchecked")
						Set<Gav> dependencyGavs = (Set<Gav>) build.getReports().get(DEPENDENCY_GAVS);
						if (dependencyGavs != null) {
							// Only SNAPSHOT dependency versions are kept, so released versions
							// never create a trigger dependency.
							// A copy is filtered, so the build's stored report keeps all its GAVs.
							dependencyGavs = new HashSet<Gav>(dependencyGavs);
							Iterator<Gav> it = dependencyGavs.iterator(); 
							while (it.hasNext()) {
								Gav dependencyGav = it.next();
								if (!dependencyGav.getVersion().endsWith("SNAPSHOT"))
									it.remove();
							}
							
							// Every cached configuration except the build's own is checked. One
							// qualifies when its stored GAVS set intersects the SNAPSHOT
							// dependencies by equality, for example when it stores
							// a:b:1.0-SNAPSHOT and the build depends on a:b:1.0-SNAPSHOT.
							for (Configuration each: CacheManager.instance.getConfigurations().values()) {
								if (!each.getId().equals(build.getConfiguration().getId())) {
									@SuppressWarnings("unchecked")
									Set<Gav> gavs = (Set<Gav>) each.getData().get(GAVS);
									if (gavs != null && !CollectionUtils.intersection(gavs, dependencyGavs).isEmpty())
										dependencies.add(each.getId());
								}
							}
						}
						
						return dependencies;
					}
				},
				
				new ConfigurationDataPopulator() {

					@SuppressWarnings("unchecked")
					@Override
					public void populate(Build build, Map<String, Serializable> data) {
						// Only project GAVs are stored in configuration data; dependency GAVs stay
						// in the build report.
						Set<Gav> gavs = (Set<Gav>) build.getReports().get(GAVS);
						// The data gets its own set copied from the report.
						if (gavs != null)
							data.put(GAVS, new LinkedHashSet<Gav>(gavs));
					}
					
				}
		};
	}

	@Override
	public Class<?> getSettingClass() {
		// run casts getSetting's result to this class, so the setting type must match.
		return MavenSetting.class;
	}

	@Override
	public PluginCategory getCategory() {
		return PluginCategory.BUILDER;
	}

}
