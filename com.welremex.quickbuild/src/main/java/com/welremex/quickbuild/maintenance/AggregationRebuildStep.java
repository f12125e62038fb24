/*
 * Maintenance step that wipes aggregation data for a configuration and recomputes it from the
 * latest finished build of that configuration and of every descendant. The selected type names are
 * matched against the installed AggregationSupport extensions. Each matching support cleans its
 * data, then the enabled aggregations of those classes are replayed over the builds. In recursive
 * mode every configuration in the subtree is cleaned and receives builds from itself and its
 * descendants. Otherwise only the root is cleaned, and it receives builds from the whole subtree.
 */
package com.welremex.quickbuild.maintenance;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.ConfigurationPath;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.extensionpoint.AggregationSupport;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.setting.step.nodematcher.NodeMatcher;
import com.welremex.quickbuild.setting.step.nodematcher.ServerNodeMatcher;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.web.component.editor.EditorHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Rebuild Aggregations", category="Maintenance", description=""
		+ "This step will rebuild specified aggregations for specified configurations. When request to rebuild "
		+ "an aggregation for a configuration, the aggregation data will be cleared first, and then QuickBuild "
		+ "will re-aggregate relevant metrics from child configurations. You will need to rebuild aggregations in below "
		+ "cases:"
		+ "<ul class='square'>"
		+ "<li>The aggregation database happens to be corrupted due to power failure.</li>"
		+ "<li>When child configurations are added/removed, history data in the aggregation will not be updated unless it is rebuilt.</li>"
		+ "</ul>"
		+ "<b>NOTE:</b><ul class='square'>"
		+ "\t<li>This step always runs on server node, hence the node matcher can not be specified.</li>"
		+ "\t<li>History aggregation statistics will be discarded for performance considerations.</li>"
		+ "</ul>")
public class AggregationRebuildStep extends Step {

	private static final long serialVersionUID = 1L;
	
	private String configurationPath;
	
	private boolean recursive;
	
	/**
	 * Display names of aggregation classes, as built by EditorHelper.getName; run compares against
	 * these same names.
	 */
	private Set<String> aggregationTypes;

	@Editable(name="Configuration", order=100, description="Specify the configuration to rebuild aggregations for.")
	@ConfigurationPath
	@Scriptable
	@NotEmpty
	public String getConfigurationPath() {
		return configurationPath;
	}

	public void setConfigurationPath(String configurationPath) {
		this.configurationPath = configurationPath;
	}
	
	@Editable(name="Recursive", order=150, description="Whether or not to rebuild aggregations for specified configurations "
			+ "recursively. If set to yes, aggregations of all descendent configurations will also be rebuilt.")
	public boolean isRecursive() {
		return recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	@Editable(name="Aggregations to Rebuild", order=200, description="Select aggregations to rebuild.")
	@Size(min=1)
	@ChoiceProvider("getAvailableAggregationTypes")
	public Set<String> getAggregationTypes() {
		return aggregationTypes;
	}

	public void setAggregationTypes(Set<String> aggregationTypes) {
		this.aggregationTypes = aggregationTypes;
	}
	
	@SuppressWarnings("unused")
	private static List<String> getAvailableAggregationTypes() {
		List<String> aggregationTypes = new ArrayList<>();	
		for (AggregationSupport provider: PluginManager.instance.getExtensions(AggregationSupport.class))
			aggregationTypes.add(EditorHelper.getName(provider.getAggregationClass()));
		Collections.sort(aggregationTypes);
		return aggregationTypes;
	}

	@Override
	public NodeMatcher getNodeMatcher() {
		// Ignores any configured matcher: the step always runs on the server node.
		return new ServerNodeMatcher();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		Configuration configuration = ConfigurationManager.instance.get(getConfigurationPath());
		if (configuration == null)
			throw new QuickbuildException("Unable to find configuration '" + getConfigurationPath() + "'.");
		// In both modes, configurations ends up as the root plus every descendant; the add
		// modifies the collection that getDescendents returned.
		Collection<Configuration> configurations = ConfigurationManager.instance.getDescendents(configuration);
		
		configurations.add(configuration);

		List<AggregationSupport> supports = new ArrayList<>();
		// Keeps only the supports whose class name was selected. With no match, both cleanup and
		// aggregation do nothing.
		for (AggregationSupport each: PluginManager.instance.getExtensions(AggregationSupport.class)) {
			if (getAggregationTypes().contains(EditorHelper.getName(each.getAggregationClass())))
				supports.add(each);
		}
		
		if (isRecursive()) {
			Map<Long, List<Aggregation>> aggregations = new HashMap<>();
			// All cleanups and collection finish before any aggregating starts, so data pushed
			// into an ancestor is not wiped by a later cleanup of that ancestor.
			for (Configuration eachConf: configurations) {
				for (AggregationSupport eachSupport: supports) {
					Context.getLogger().info("Cleaning up aggregation type '{}' for configuration '{}'...", 
							EditorHelper.getName(eachSupport.getAggregationClass()), eachConf.getPathName());
					eachSupport.cleanupAggregations(eachConf);
				}
				
				List<Aggregation> eachAggregations = new ArrayList<>();
				for (Aggregation eachAggregation: eachConf.findAggregations()) {
					if (eachAggregation.isEnabled()) {
						boolean found = false;
						for (AggregationSupport eachSupport: supports) {
							// Uses exact class identity, so a subclass of a supported aggregation
							// class is not rebuilt.
							if (eachSupport.getAggregationClass() == eachAggregation.getClass()) {
								found = true;
								break;
							}
						}
						if (found) 
							eachAggregations.add(ScriptEngine.instance.installInterpolator(eachAggregation));
					}
				}
				// Keyed by id. Every configuration in the subtree gets an entry, possibly empty,
				// so the lookup below always finds one for each destination.
				aggregations.put(eachConf.getId(), eachAggregations);
			}
			
			for (Configuration eachConf: configurations) {
				List<Configuration> aggregateDestinations = new ArrayList<>();
				Configuration current = eachConf;
				// Walks up through parents to the root, inclusive. Example: with root R, child C
				// and grandchild G, G gives [G, C, R] and R gives just [R], so each build reaches
				// every aggregation on its path to the root.
				while (!current.getId().equals(configuration.getId())) {	
					aggregateDestinations.add(current);
					current = current.getParent();
				}
				aggregateDestinations.add(configuration);

				// Only the latest finished build of each configuration is replayed; older history
				// is not re-aggregated.
				Build build = BuildManager.instance.getLatestFinished(eachConf);
				if (build != null) {
					for (Configuration eachDest: aggregateDestinations) {
						for (Aggregation eachAggregation: aggregations.get(eachDest.getId())) {  
							// Thread.interrupted clears the flag, and rethrowing it wrapped lets a
							// cancelled step stop between aggregations.
							if (Thread.interrupted())
								throw new RuntimeException(new InterruptedException());

							// Each aggregation's build matcher decides, per destination, whether
							// this build counts.
							if (eachAggregation.getBuildMatcher().matches(eachDest, build)) {
								Context.getLogger().info("Aggregating metrics (aggregation: {}, from: {}:{}, to: {})...", 
										new Object[]{eachAggregation.getName(), build.getConfiguration().getPathName(), 
										build.getVersion(), eachDest.getPathName()});
								eachAggregation.aggregate(eachDest, build);
							} 
						}
					}
				}
			}
		} else {
			// Non-recursive mode: only the root's data is cleaned, and only the root's enabled
			// aggregations are rebuilt.
			for (AggregationSupport eachSupport: supports) {
				Context.getLogger().info("Cleaning up aggregation type '{}' for configuration '{}'...", 
						EditorHelper.getName(eachSupport.getAggregationClass()), configuration.getPathName());
				eachSupport.cleanupAggregations(configuration);
			}
			
			List<Aggregation> aggregations = new ArrayList<>();
			for (Aggregation eachAggregation: configuration.findAggregations()) {
				if (eachAggregation.isEnabled()) {
					boolean found = false;
					for (AggregationSupport eachSupport: supports) {
						if (eachSupport.getAggregationClass() == eachAggregation.getClass()) {
							found = true;
							break;
						}
					}
					
					if (found) 
						aggregations.add(ScriptEngine.instance.installInterpolator(eachAggregation));
				}
			}
			
			// The sources are still the root and all its descendants, and each one's latest
			// finished build feeds the root's aggregations.
			for (Configuration eachConf: configurations) {
				Build build = BuildManager.instance.getLatestFinished(eachConf);
				if (build != null) {
					for (Aggregation eachAggregation: aggregations) {  
						if (Thread.interrupted())
							throw new RuntimeException(new InterruptedException());

						if (eachAggregation.getBuildMatcher().matches(configuration, build)) {
							Context.getLogger().info("Aggregating metrics (aggregation: {}, from: {}:{}, to: {})...", 
									new Object[]{eachAggregation.getName(), build.getConfiguration().getPathName(), 
									build.getVersion(), configuration.getPathName()});
							eachAggregation.aggregate(configuration, build);
						} 
					}
				}
			}
		}
	}
	
}
