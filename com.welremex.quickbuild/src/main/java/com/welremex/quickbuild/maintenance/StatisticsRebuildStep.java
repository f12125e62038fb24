/*
 * Rebuilds chosen statistics for a configuration and, optionally, for all its descendants. run
 * resolves the configuration and keeps only the installed statistics extensions whose names were
 * selected. It passes them to rebuildStatistics, first for the configuration itself and then for
 * each descendant. For each statistic in turn, rebuildStatistics clears that statistic's data for
 * the configuration and then feeds it every finished build of the configuration. The thread's
 * interrupt flag is checked before each build, so a long rebuild can be stopped. Stopping leaves
 * the current statistic cleared and only partly recollected.
 */
package com.welremex.quickbuild.maintenance;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.ConfigurationPath;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.extensionpoint.StatisticsSupport;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.setting.step.nodematcher.NodeMatcher;
import com.welremex.quickbuild.setting.step.nodematcher.ServerNodeMatcher;
import com.welremex.quickbuild.stepsupport.Step;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Rebuild Statistics", category="Maintenance", 
description="This step will rebuild specified statistics for specified configurations. When " 
		+ "request to rebuild a statistics for a configuration, the statistics data will be cleared first, " 
		+ "and then QuickBuild will collect relevant metrics from each build in the configuration to " 
		+ "reconstruct the statistics. You will need to rebuild statistics in below cases:"
		+ "<ul class='square'>"
		+ "<li>The statistics database happens to be corrupted due to power failure.</li>"
		+ "<li>When a build is deleted, the statistics data might still contain metrics contributed "
		+ "by the build, for example, some sum or average values. Rebuilding statistics will make it "
		+ "exactly reflecting metrics of existing builds.</li>"
		+ "</ul>"
		+ "<b>NOTE: </b> This step always runs on server node, hence the node matcher can not be specified.")
public class StatisticsRebuildStep extends Step {

	private static final long serialVersionUID = 1L;
	
	private String configurationPath;
	
	/**
	 * When true, run also rebuilds each descendant returned by the configuration manager, after
	 * the configuration itself.
	 */
	private boolean recursive;
	
	/**
	 * Matched exactly against each extension's statistics name; the Size constraint requires at
	 * least one selection.
	 */
	private Set<String> statisticsNames;
	
	@Editable(name="Configuration", order=100, description="Specify the configuration to rebuild statistics for.")
	@ConfigurationPath
	@Scriptable
	@NotEmpty
	public String getConfigurationPath() {
		return configurationPath;
	}

	public void setConfigurationPath(String configurationPath) {
		this.configurationPath = configurationPath;
	}

	@Editable(name="Recursive", order=150, description="Whether or not to rebuild statistics for specified configuration "
			+ "recursively. If set to yes, statistics of all descendent configurations will also be rebuilt.")
	public boolean isRecursive() {
		return recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	@Editable(name="Statistics to Rebuild", order=200, description="Select statistics to rebuild.")
	@Size(min=1)
	@ChoiceProvider("getAvailableStatisticsNames")
	public Set<String> getStatisticsNames() {
		return statisticsNames;
	}

	public void setStatisticsNames(Set<String> statisticsNames) {
		this.statisticsNames = statisticsNames;
	}

	@SuppressWarnings("unused")
	private static List<String> getAvailableStatisticsNames() {
		List<String> statisticsNames = new ArrayList<>();
		for (StatisticsSupport each: PluginManager.instance.getExtensions(StatisticsSupport.class)) 
			statisticsNames.add(each.getStatisticsName());
		Collections.sort(statisticsNames);
		return statisticsNames;
	}
	
	@Override
	public NodeMatcher getNodeMatcher() {
		return new ServerNodeMatcher();
	}

	@Override
	public void run() {
		Configuration configuration = ConfigurationManager.instance.get(getConfigurationPath());
		if (configuration == null)
			throw new QuickbuildException("Unable to find configuration '" + getConfigurationPath() + "'.");
		
		// Selected names with no matching extension are ignored without a message; if none match,
		// supports is empty and the rebuild only resolves the configuration.
		Collection<StatisticsSupport> supports = new ArrayList<>();
		for (StatisticsSupport each: PluginManager.instance.getExtensions(StatisticsSupport.class)) {
			if (getStatisticsNames().contains(each.getStatisticsName()))
				supports.add(each);
		}
		
		// The configuration itself goes first, so an exception here means no descendant is
		// rebuilt.
		rebuildStatistics(configuration, supports);
		
		if (isRecursive()) {
			for (Configuration each: ConfigurationManager.instance.getDescendents(configuration)) 
				rebuildStatistics(each, supports);
		}
	}
	
	private void rebuildStatistics(Configuration configuration, Collection<StatisticsSupport> supports) {
		for (StatisticsSupport support: supports) {
			Context.getLogger().info("Cleaning up statistics (name:{}, configuration:{})...", 
					support.getStatisticsName(), configuration.getPathName());
			// Clearing is done per statistic just before collecting it. For example, with
			// statistics A and B and three builds, the order is clean A, collect A for three
			// builds, clean B, collect B for three builds.
			support.cleanupStatistics(configuration);
			for (Build build: BuildManager.instance.getBuilds(configuration)) {
				// Thread.interrupted also clears the flag. Wrapping the InterruptedException in a
				// RuntimeException carries the stop out of run, which declares no checked
				// exceptions.
				if (Thread.interrupted()) 
					throw new RuntimeException(new InterruptedException());
				// Builds that have not finished are skipped and add nothing to the rebuilt
				// statistic.
				if (build.isFinished()) {
					Context.getLogger().info("Collecting statistics (name:{}, configuration:{}, build:{})...", 
							new Object[] {support.getStatisticsName(), configuration.getPathName(), build.getVersion()});
					support.collectStatistics(build);
				}
			}
		}
	}

}
