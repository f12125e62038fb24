package com.welremex.quickbuild.entitymanager;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.entitymanager.impl.DefaultConfigurationManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.repositorysupport.ShortBranch;
import com.welremex.quickbuild.stepsupport.Step;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Configurations can be looked up two ways: by parent and name, or by a path from the root.
 */
@ScriptApi("This interface provides configuration management functionalities.")
@ImplementedBy(DefaultConfigurationManager.class)
public interface ConfigurationManager extends EntityManager<Configuration> {
	
	/**
	 * Resolved once, when the interface is initialized.
	 */
	ConfigurationManager instance = Quickbuild.getInstance(ConfigurationManager.class);

	/**
	 * Get configuration with specified name under specified parent.
	 * 
	 * @param parent
	 * 			to search for the configuration
	 * @param name
	 * 			name of the configuration
	 * @return
	 * 			configuration with specified name under specified parent, null 
	 * 			will be returned if no such configuration found
	 */
	@ScriptApi("Get configuration by parent and name. Null will be returned if not found.")
	Configuration get(Configuration parent, String name);
	
	/**
	 * Get configuration with specified path from the root of hierarchical configurations
	 * 
	 * @param path
	 * 			to search for configuration
	 * @return
	 * 			configuration corresponds to specified path, null will 
	 * 			be returned if no such configuration found
	 */
	@ScriptApi("Get configuration by path name. Null will be returned if not found.")
	Configuration get(String path);
	
	/**
	 * Get id of configuration corresponds to specified path from the root of hierarchical configurations
	 * @param configurationPath
	 * 			path of the configuration
	 * @return
	 *			id of the configuration
	 */
	Long getId(String configurationPath);
	
	/**
	 * Save build status of specified configuration.
	 * 
	 * @param configuration
	 * 			to save status
	 * @param buildStatus
	 * 			build status name
	 * @param buildDate
	 * 			build date
	 */
	void saveStatus(Configuration configuration, String buildStatus, Date buildDate);
	
	/**
	 * Save data of specified configuration.
	 * 
	 * @param configuration
	 * 			to save data
	 * @param data
	 * 			data used by configuration editors
	 */
	void saveData(Configuration configuration, LinkedHashMap<String, Serializable> data);
	
	/**
	 * The parameter is typed as ArrayList, so callers must pass that concrete type and not just
	 * any List.
	 */
	void saveShortBranches(Configuration configuration, ArrayList<ShortBranch> shortBranches);
	
	void saveVersionManager(Configuration configuration, VersionedDocument versionManager);
	
	/**
	 * Separate from saveVersionManager because it takes only the configuration.
	 */
	void refreshVersionManager(Configuration configuration);
	
	/**
	 * This and the save methods below take no data argument. The changes must therefore be applied
	 * to the configuration object before the call.
	 */
	void saveVariables(Configuration configuration);
	
	/**
	 * Writes a single named variable, whereas saveVariables writes whatever the configuration
	 * holds.
	 */
	void saveVariable(Configuration configuration, String name, String value);
	
	void saveNotifications(Configuration configuration);
	
	void savePromotions(Configuration configuration);
	
	/**
	 * The only one of these partial saves that scripts can call.
	 */
	@ScriptApi("Save schedule of the configuration.")
	void saveSchedule(Configuration configuration);

	void saveActiveRepository(Configuration configuration);
	
	/**
	 * Make a copy of specified configuration, which will share settings as the original one.
	 * 
	 * @param origin
	 * 			configuration to copy from
	 * @param copyChidren
	 * 			whether or not to copy the child configurations as well
	 * @return
	 * 			copy of specified configuration
	 */
	Configuration copyAsNew(Configuration origin, boolean copyChidren);

	/**
	 * Make a copy of specified configuration, which will share settings as the original one.
	 * 
	 * @param origin
	 * 			configuration to copy from
	 * @param copyChidren
	 * 			whether or not to copy the child configurations as well
	 * @param copyBuilds
	 * 			whether or not to copy completed builds as well
	 * @return
	 * 			copy of specified configuration
	 */
	Configuration copyAsNew(Configuration origin, boolean copyChidren, boolean copyBuilds);

	/**
	 * Save specified configuration
	 * 
	 * @param configuration
	 * 			configuration to save
	 * @param restart
	 * 			whether or not to restart configuration
	 */
	void save(Configuration configuration, boolean restart);

	/**
	 * Copy all children from one configuration to another configuration
	 * 
	 * @param source source configuration 
	 * @param target target configuration
	 */
	void copyChildren(Configuration source, Configuration target);

	/**
	 * Copy children from one configuration to another configuration
	 * 
	 * @param source 
	 * 			source configuration 
	 * @param target 
	 * 			target configuration
	 * @param recursive
	 * 			whether or not to recursively copy configurations in sub folders
	 */
	void copyChildren(Configuration source, Configuration target, boolean recursive);

	/**
	 * Delete step with specified name in specified configuration. 
	 * 
	 * @param configuration
	 * 			the configuration to delete step
	 * @param name
	 * 			name of the step to delete
	 */
	void deleteStep(Configuration configuration, String name);
	
	/**
	 * Delete repository with specified name from specified configuration.
	 * 
	 * @param configuration
	 * 			the configuration to delete repository
	 * @param name
	 * 			name of the repository to delete
	 */
	void deleteRepository(Configuration configuration, String name);
	
	/**
	 * Delete aggregation with specified name from specified configuration.
	 * 
	 * @param configuration
	 * 			the configuration to delete aggregation
	 * @param name
	 * 			name of the aggregation to delete
	 */
	void deleteAggregation(Configuration configuration, String name);
	
	/**
	 * Save specified step into specified configuration.
	 * 
	 * @param configuration 
	 * 			configuration to save
	 * @param step
	 * 			step to save
	 * @param oldName
	 * 			old name of the step
	 */
	void saveStep(Configuration configuration, Step step, String oldName);
	
	/**
	 * Save specified repository into specified configuration.
	 * 
	 * @param configuration
	 * 			configuration to save
	 * @param repository
	 * 			repository to save
	 * @param oldName
	 * 			old name of the repository
	 */
	void saveRepository(Configuration configuration, Repository<?> repository, String oldName);
	
	/**
	 * Save specified aggregation into specified configuration.
	 * 
	 * @param configuration 
	 * 			configuration to save
	 * @param aggregation
	 * 			aggregation to save
	 * @param oldName
	 * 			old name of the aggregation
	 */
	void saveAggregation(Configuration configuration, Aggregation aggregation, String oldName);
	
	/**
	 * Save specified repository into specified configuration.
	 * 
	 * @param configurationId
	 * 			id of the configuration to save
	 * @param repository
	 * 			repository to save
	 */
	void saveRepository(Long configurationId, Repository<?> repository);
	
	/**
	 * Save specified aggregation into specified configuration.
	 * 
	 * @param configurationId
	 * 			id of the configuration to save
	 * @param aggregation
	 * 			aggregation object to save
	 */
	void saveAggregation(Long configurationId, Aggregation aggregation);
	
	/**
	 * Save specified step into specified configuration.
	 * 
	 * @param configurationId
	 * 			id of the configuration to save
	 * @param step
	 * 			step object to save
	 */
	void saveStep(Long configurationId, Step step);

	/**
	 * Calculates the success rate of the builds under the configuration in the date range.
	 * @param from 
	 * 			The beginning of the date range to calculate success rate.
	 * @param to 
	 * 			The end of the date range to calculate success rate.
	 */
	int getSuccessRate(Long configurationId, Date from, Date to);

	/**
	 * Calculates the average duration of the builds under the configuration in the date range.
	 * @param from 
	 * 			The beginning of the date range to calculate average duration.
	 * @param to 
	 * 			The end of the date range to calculate average duration.
	 */
	int getAverageDuration(Long configurationId, Date from, Date to);
	
	/**
	 * Returns direct children only. For a tree a/b/c, getChildren(a) gives b.
	 */
	@ScriptApi("Get direct child configurations of specified configuration.")
	Collection<Configuration> getChildren(Configuration configuration);
	
	/**
	 * Covers all levels. For a tree a/b/c, getDescendents(a) gives both b and c.
	 */
	@ScriptApi("Get all descendent configurations of specified configuration.")
	Collection<Configuration> getDescendents(Configuration configuration);
}
