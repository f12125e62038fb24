package com.welremex.quickbuild.entitymanager;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.SearchCriteria;
import com.welremex.quickbuild.entitymanager.impl.DefaultDataManager;
import com.welremex.quickbuild.model.AbstractEntity;
import com.welremex.quickbuild.util.ConfigurationExportOption;
import com.welremex.quickbuild.util.ConfigurationImportOption;
import com.welremex.quickbuild.web.component.wizard.WizardStep;

import java.io.File;
import java.util.List;

/**
 * Typed on AbstractEntity, so it also offers overloads that take the entity class explicitly.
 */
@ImplementedBy(DefaultDataManager.class)
public interface DataManager extends EntityManager<AbstractEntity> {
	
	/**
	 * Resolved once, when the interface is initialized.
	 */
	DataManager instance = Quickbuild.getInstance(DataManager.class);

	/**
	 * Initialize database.
	 * 
	 * @return wizard steps
	 */
	List<WizardStep> initialize();	
	
	<T extends AbstractEntity> int count(Class<T> entityClass, SearchCriteria criteria);
	
	<T extends AbstractEntity> List<T> search(Class<T> entityClass, SearchCriteria criteria, 
			int firstResult, int maxResults);
	
	<T extends AbstractEntity> List<Long> searchIds(Class<T> entityClass, SearchCriteria criteria, 
			int firstResult, int maxResults);
	
	<T extends AbstractEntity> T load(Class<T> entityClass, Long id);
	
	<T extends AbstractEntity> T get(Class<T> entityClass, Long id);
	
	/**
	 * Use this when the class is known only at runtime. The result is AbstractEntity and must be
	 * cast.
	 */
	AbstractEntity getEntity(Class<? extends AbstractEntity> entityClass, Long id);
	
	/**
	 * Runtime-class counterpart of the generic load, returning AbstractEntity.
	 */
	AbstractEntity loadEntity(Class<? extends AbstractEntity> entityClass, Long id);
	
	/**
	 * Export quickbuild data to specified file.
	 * 
	 * @param includeConfigurations
	 * 			indicate export configurations
	 * @param includeBuilds
	 * 			indicate export builds
	 * @param file
	 * 			file to save the data
	 */
	void exportData(File file, boolean includeConfigurations, boolean includeBuilds,
			boolean includeUsers, boolean includeSettings);
	
	/**
	 * Import a previous exported file into the system. 
	 *  
	 * @param file
	 * 			source data file
	 */
	void importData(File file);
	
	/**
	 * Clear all data in database.
	 */
	void clearDatabase();
	
	void scheduleBackup();
	
	void exportConfigurations(ConfigurationExportOption option, File destFile);
	
	/**
	 * Counterpart of exportConfigurations, driven by its own option type.
	 */
	void importConfigurations(ConfigurationImportOption option, File sourceFile);
}
