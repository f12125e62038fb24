package com.welremex.quickbuild.entitymanager;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.entitymanager.impl.DefaultBuildManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Build.Status;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.variable.VariableWrapper;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

@ImplementedBy(DefaultBuildManager.class)
@ScriptApi("This interface handles loading of build object.")
public interface BuildManager extends EntityManager<Build> {
	
	/**
	 * Callback handed to doBatch; each call receives a single build.
	 */
	public static interface BuildRunnable {
		
		void doFor(Build build);
		
	}
	
	/**
	 * Resolved once, when the interface is initialized.
	 */
	BuildManager instance = Quickbuild.getInstance(BuildManager.class);

	@ScriptApi("Get build of specified version in specified configuration. <em>null</em> will be returned if not found.")
	Build get(Configuration configuration, String version);
	
	@ScriptApi("Get latest build of specified status in specified configuration. <em>null</em> will be returned if not found.")
	Build getLatest(Configuration configuration, Status status);
	
	/**
	 * Same as the two-argument form, further narrowed to the given short branch.
	 */
	@ScriptApi("Get latest build of specified status and specified short branch in specified configuration. <em>null</em> will be returned if not found.")
	Build getLatest(Configuration configuration, Status status, String branch);
	
	@ScriptApi("Get latest build in specified configuration. Null will be returned if not found.")
	Build getLatest(Configuration configuration);
	
	/**
	 * Get the build that the specified build has been promoted to. 
	 */
	Build getPromotedTo(Build build);
	
	@ScriptApi("Get latest finished build of specified configuration. Null will be returned if not found.")
	Build getLatestFinished(Configuration configuration);
	
	@ScriptApi("Get first build of specified configuration. Null will be returned if not found.")
	Build getFirst(Configuration configuration);
	
	@ScriptApi("Get next build of specified build. Null will be returned if not found.")
	Build getNext(Build build);
	
	@ScriptApi("Get previous build of specified build. Null will be returned if not found.")
	Build getPrevious(Build build);
	
	/**
	 * Same as getPrevious(Build), restricted to the given short branch.
	 */
	@ScriptApi("Get previous build of specified build and specified short branch. Null will be returned if not found.")
	Build getPrevious(Build build, String branch);
	
	@ScriptApi("Get previous finished build of specified build. Null will be returned if not found.")
	Build getPreviousFinished(Build build);
	
	@ScriptApi("Get previous successful build of specified build. Null will be returned if not found.")
	Build getPreviousSuccessful(Build build);
	
	/**
	 * Passing null as status averages over builds of every status.
	 */
	@ScriptApi("Get average build duration of specified configuration and status. "
			+ "Use null for status param to get average duration for all builds")
	long getAverageDuration(Configuration configuration, @Nullable Status status);

	/**
	 * Passing null as status takes the maximum over builds of every status.
	 */
	@ScriptApi("Get max build duration of specified configuration and status. "
			+ "Use null for status param to get max duration for all builds")
	long getMaxDuration(Configuration configuration, @Nullable Status status);

	List<Build> getBuildsBetween(Build from, Build to);
	
	@ScriptApi("Get previous recommended build of specified build. Null will be returned if not found.")
	Build getPreviousRecommended(Build build);
	
	@ScriptApi("Get next successful build of specified build. Null will be returned if not found.")
	Build getNextSuccessful(Build build);
	
	/**
	 * Remove builds of specified configuration with date before specified date.
	 * 
	 * @param configuration
	 * 			to delete builds
	 * @param date
	 * 			builds older than this date will be deleted
	 */
	void removeBuildsBefore(Configuration configuration, Date date);

	/**
	 * Reserve builds of specified configuration by specified condition. 
	 * @param configuration
	 * 			to reserve builds for
	 * @param criteria
	 * 			used to check if a build should be reserved
	 */
	void reserveBuildsByCondition(Configuration configuration, String criteria);
	
	/**
	 * Reserve builds of specified configuration for given number of builds. 
	 * @param configuration
	 * 			to reserve builds for
	 * @param count
	 * 			the number of builds to reserve for the configuration.
	 */
	void reserveBuildsByCount(Configuration configuration, int count);
	
	/**
	 * Delete build with specified version from specified configuration
	 * 
	 * @param configuration
	 * 			to delete build
	 * @param version
	 * 			version of the build
	 */
	void delete(Configuration configuration, String version);
	
	/**
	 * Move specified builds to specified configuration.
	 * 
	 * @param ids
	 * 			id list of builds to be moved
	 * @param configuration
	 * 			move builds to this configuration 
	 */
	void move(List<Long> ids, Configuration configuration);
	
	/**
	 * Move specified build to specified configuration.
	 * @param build
	 * 			move this build to another configuration
	 * @param toConfiguration
	 * 			move builds to this configuration 
	 */
	void move(Build build, Configuration toConfiguration);

	/**
	 * Get status of specified build
	 */
	Status getStatus(Long buildId);
	
	/**
	 * This overloads the inherited get(Long). A bare null argument therefore matches both and does
	 * not compile, so cast it to the intended type.
	 */
	Build get(String key);

	/**
	 * Save variables of specified build
	 * @param buildId
	 * 			id of the build to save variables 
	 * @param variableWrappers
	 * 			variables to save
	 */
	void saveVariables(Long buildId, Collection<VariableWrapper> variableWrappers);
	
	/**
	 * Extra overload of the inherited delete(T) that also states whether files are cleared.
	 */
	void delete(Build build, boolean clearFiles);

	List<Build> getBuilds(Configuration configuration);
	
	void maintain();
	
	/**
	 * Processes the given build ids of the configuration through the callback, split into the
	 * given number of batches.
	 */
	void doBatch(Configuration configuration, List<Long> buildIdsToProcess, BuildRunnable buildRunnable, int numberOfBatches);
}
