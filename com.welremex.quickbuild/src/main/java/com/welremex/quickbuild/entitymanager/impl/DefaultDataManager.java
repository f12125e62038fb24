/*
 * Keeps the server's persistent data as a whole: it seeds missing settings, the root user, root
 * configuration and sample maintenance configurations, and returns setup wizard steps for values
 * that need user input. It also exports and imports every mapped entity type as batched XML files,
 * drops all tables, schedules zipped auto-backups, and exports or imports configuration subtrees
 * as zip archives. Entity types come from Hibernate's class metadata and are ordered by
 * getEntityTypes so that referencing types come before the types they refer to. exportData and the
 * delete step of importData follow that order, while importData inserts in reverse order.
 * importData fills configurationInfos from the export files before any database change, and then
 * reads it when logging paths and in its second pass over configurations.
 */
package com.welremex.quickbuild.entitymanager.impl;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.SearchCriteria;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.entitymanager.AlertManager;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.entitymanager.DataManager;
import com.welremex.quickbuild.entitymanager.SettingManager;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.maintenance.ConfigurationSyncStep;
import com.welremex.quickbuild.maintenance.CopyPromotionsStep;
import com.welremex.quickbuild.maintenance.CopyRepositoriesStep;
import com.welremex.quickbuild.maintenance.CopyStepsStep;
import com.welremex.quickbuild.maintenance.CopyVariablesStep;
import com.welremex.quickbuild.maintenance.RecursiveSyncOption;
import com.welremex.quickbuild.maintenance.RemoveObsoleteAccountStep;
import com.welremex.quickbuild.migration.MainMigrator;
import com.welremex.quickbuild.migration.MigrationHelper;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.AbstractEntity;
import com.welremex.quickbuild.model.Alert;
import com.welremex.quickbuild.model.Audit;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.BuildDependence;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.model.Setting;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.persistence.PersistenceNamingStrategy;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.setting.configuration.artifactcleanup.DisableAutoCleanupArtifact;
import com.welremex.quickbuild.setting.configuration.artifactstorage.ServerArtifactStorage;
import com.welremex.quickbuild.setting.configuration.buildcleanup.DisableAutoCleanupBuild;
import com.welremex.quickbuild.setting.configuration.buildcondition.AlwaysBuild;
import com.welremex.quickbuild.setting.configuration.loglevel.InfoLogLevel;
import com.welremex.quickbuild.setting.configuration.snapshot.TakeReferencedSnapshots;
import com.welremex.quickbuild.setting.configuration.storage.UseGlobalStorage;
import com.welremex.quickbuild.setting.configuration.workspace.UseNameAsWorkspace;
import com.welremex.quickbuild.setting.system.AlertRetentionSetting;
import com.welremex.quickbuild.setting.system.AutoBackupSetting;
import com.welremex.quickbuild.setting.system.EmailSetting;
import com.welremex.quickbuild.setting.system.SecuritySetting;
import com.welremex.quickbuild.setting.system.SystemSetting;
import com.welremex.quickbuild.stepsupport.SequentialStep;
import com.welremex.quickbuild.stepsupport.StepRuntime;
import com.welremex.quickbuild.taskschedule.SchedulableTask;
import com.welremex.quickbuild.taskschedule.TaskScheduler;
import com.welremex.quickbuild.taskschedule.schedule.CronSchedule;
import com.welremex.quickbuild.taskschedule.schedule.NoSchedule;
import com.welremex.quickbuild.taskschedule.schedule.Schedule;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.ConfigurationExportOption;
import com.welremex.quickbuild.util.ConfigurationImportOption;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.HibernateUtils;
import com.welremex.quickbuild.util.Pair;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.variable.PromptAsCheckbox;
import com.welremex.quickbuild.variable.PromptAsConfigurationPicker;
import com.welremex.quickbuild.variable.PromptAsMultiSelectionBox;
import com.welremex.quickbuild.variable.PromptAsPasswordInput;
import com.welremex.quickbuild.variable.PromptAsTextInput;
import com.welremex.quickbuild.variable.SecretValueProvider;
import com.welremex.quickbuild.variable.Variable;
import com.welremex.quickbuild.web.WebSession;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.component.wizard.WizardStep;
import com.welremex.quickbuild.web.page.AdminAccountBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.persistence.ManyToOne;

import org.apache.commons.io.IOUtils;
import org.dom4j.Element;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.ReplicationMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice keeps one instance per injector, so configurationInfos, configurationPaths and
 * backupTaskId are shared by every caller that gets this manager from that injector.
 */
@Singleton
public class DefaultDataManager extends AbstractEntityManager<AbstractEntity> implements DataManager {

	private static final Logger logger = LoggerFactory.getLogger(DefaultDataManager.class);
	
	/**
	 * Lower bound for the retry in exportData: after an OutOfMemoryError a batch of at least this
	 * many rows is halved and retried, while a smaller batch rethrows the error.
	 */
	private static final int MIN_BATCH_SIZE = 100;
	
	/**
	 * Batch size used for every MeasurementData subtype in exportData, in place of the
	 * BACKUP_BATCH_SIZE system property or the default of 2000 used for other types.
	 */
	private static final int LARGE_BATCH_SIZE = 20000;
	
	@Inject
	private SettingManager settingManager;
	
	@Inject
	private UserManager userManager;
	
	@Inject
	private TaskScheduler taskScheduler;
	
	@Inject
	private ConfigurationManager configurationManager;
	
	/**
	 * Its class metadata names every mapped entity type, and getEntityTypes orders those types.
	 */
	@Inject
	private SessionFactory sessionFactory;
	
	// Used to cache names info for configurations being restored in order to update names and 
	// parents in second run. We need to do this because foreign key constraint checking may cause
	// us to not able to update configuration names and parent in first run
	
	// mapping between configuration id and a pair of configuration name, parent id
	private Map<Long, Pair<String, Long>> configurationInfos = new HashMap<>();
	
	/**
	 * Memo from configuration id to its slash-joined path, built lazily by getConfigurationPath
	 * from configurationInfos. It is cleared together with configurationInfos at the start of each
	 * importData.
	 */
	private Map<Long, String> configurationPaths = new HashMap<>();
	
	/**
	 * Id returned by taskScheduler for the backup task currently scheduled. It is null until
	 * scheduleBackup first schedules one, and is unscheduled before each reschedule.
	 */
	private String backupTaskId;
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	private boolean hasForeignKeyDependency(Class entityType1, Class entityType2) {
		for (Field field: BeanUtils.getFields(entityType1)) {
			if (field.getAnnotation(ManyToOne.class) != null) {
				if (field.getType() == entityType2) 
					return true;
				else if (field.getType() != entityType1 && hasForeignKeyDependency(field.getType(), entityType2))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Get entity types sorted by simple dependence relations, so that for example, if a build history
	 * is dependent on a configuration, the configuration will be placed after the build history so that 
	 * we can delete or save the build history before the configuration. Note that this method does not
	 * take many-to-many relation and foreign key with type of string into consideration.  
	 * 
	 * @return
	 * 			model class list
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private List getEntityTypes() {
		// Loads every class named in the metadata; a class that cannot be loaded is rethrown
		// unchecked because the ordering needs every type.
		List<Class<?>> entityTypes = new ArrayList<>();
		
		Iterator<String> it = sessionFactory.getAllClassMetadata().keySet().iterator();
		while (it.hasNext()) {
			String entityTypeName = it.next();
			try {
				entityTypes.add(Class.forName(entityTypeName));
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		// Each round picks the first remaining type that no other remaining type depends on,
		// appends it and removes it. With Build referencing Configuration, Configuration still has
		// a dependent in the first round, so Build is placed first and Configuration after it.
		List<Class<?>> sorted = new ArrayList<>();
		while (!entityTypes.isEmpty()) {
			Class<?> dependencyLeaf = null;
			for (Class<?> entityType: entityTypes) {
				boolean hasDependents = false;
				for (Class<?> each: entityTypes) {
					if (each != entityType && hasForeignKeyDependency(each, entityType)) {
						hasDependents = true;
						break;
					}
				}
				if (!hasDependents) {
					dependencyLeaf = entityType;
					break;
				}
			}
			
			// No leaf means every remaining type is depended on by another remaining type, so the
			// order cannot be completed.
			if (dependencyLeaf == null)
				throw new RuntimeException("Looped foreigh key dependency found between model classes");
			sorted.add(dependencyLeaf);
			entityTypes.remove(dependencyLeaf);
		}
		return sorted;
	}

	/**
	 * Runs in one transaction. Each missing setting row is created with its fixed id, and the root
	 * configuration tree is created if the root is absent. Every build still in RUNNING status is
	 * set to cancelled. Values that need user input are returned as wizard steps whose finished or
	 * skipped callbacks persist the user's choices.
	 */
	@SessionAware(transactional=true)
	@Override
	public List<WizardStep> initialize() {
		List<WizardStep> serverSetupSteps = new ArrayList<>();
		
		Session session = getSession();
		
		if (settingManager.get(Setting.DATA_VERSION_ID) == null) {
			Setting setting = new Setting();
			setting.setId(Setting.DATA_VERSION_ID);
			setting.setObject(MigrationHelper.getVersion(MainMigrator.class));
			// replicate with OVERWRITE stores the row under the fixed setting id rather than a
			// generated one, and replaces any row already holding that id.
			session.replicate(setting, ReplicationMode.OVERWRITE);
		}
		
		if (settingManager.get(Setting.ALERT_SETTING_ID) == null) {
			Setting setting = new Setting();
			setting.setId(Setting.ALERT_SETTING_ID);
			setting.setObject(new AlertRetentionSetting());
			session.replicate(setting, ReplicationMode.OVERWRITE);
		}
		
		if (settingManager.get(Setting.LICENSE_KEY_ID) == null) {
			Setting setting = new Setting();
			setting.setId(Setting.LICENSE_KEY_ID);
			// A fixed encoded string becomes the initial value of this setting; nothing here
			// interprets it.
			setting.setObject("AAAAuqztAAVzcgAuY29tLnBtZWFzZS5xdWlja2J1aWxkLmxpY2Vuc2UuQ29tbXVuaXR5TGljZW5zZQAAAAAAAAABAgAAeHIAJWNvbS5wbWVhc2UucXVpY2tidWlsZC5saWNlbnNlLkxpY2Vuc2UAAAAAAAAAAQIAAUwABHV1aWR0ABJMamF2YS9sYW5nL1N0cmluZzt4cHQAJDNjOGZhYzhiLWEwNTAtNGY1ZC04NjY1LWNlYzU1MGQyYmU1ZAAAAC8wLQIUEMtKGTvjeLav0SRoLXIHCy2pHqECFQCSG6Q6P9AvQjmiuSbcnbrsHmzodg==");
			session.replicate(setting, ReplicationMode.OVERWRITE);
		}
		
		if (settingManager.get(Setting.SECURITY_SETTING_ID) == null) {
			Setting setting = new Setting();
			setting.setId(Setting.SECURITY_SETTING_ID);
			setting.setObject(new SecuritySetting());
			session.replicate(setting, ReplicationMode.OVERWRITE);
		}
		
		if (settingManager.get(Setting.AUTOBACKUP_SETTING_ID) == null) {
			Setting setting = new Setting();
			setting.setId(Setting.AUTOBACKUP_SETTING_ID);
			// The auto-backup row is created with no object, so this id is no longer seen as
			// missing on later runs.
			setting.setObject(null);
			session.replicate(setting, ReplicationMode.OVERWRITE);
		}
		
		// With no root user, a wizard step collects the administrator account; finished() writes
		// it under User.ROOT_ID in a session and transaction it opens itself, separate from the
		// session of this method.
		if (userManager.get(User.ROOT_ID) == null) {
			final AdminAccountBean administrator = new AdminAccountBean();
			WizardStep serverSetupStep = new WizardStep(administrator, false) {

				@Override
				protected void finished() {
					User user = new User();
					user.setId(User.ROOT_ID);
					user.setName(administrator.getName());
					user.setFullName(administrator.getFullName());
					user.setEmail(administrator.getEmail());
					user.setPassword(administrator.getPassword());
					
					try {
						Session session = SessionManager.openSession();
						session.getTransaction().begin();
						
						session.replicate(user, ReplicationMode.OVERWRITE);
						session.flush();
						session.getTransaction().commit();
						
						// After the commit, the current web session is bound to the newly created
						// root user.
						WebSession.get().setUserId(user.getId());
					} catch (Throwable t) {
						// A failure during rollback is ignored so that the original throwable is
						// the one rethrown.
						try {
							SessionManager.getSession().getTransaction().rollback();
						} catch (Throwable ex) {
							// do nothing
						}
						throw ExceptionUtils.wrapAsUnchecked(t);
					} finally {
						SessionManager.closeSession();
					}
				}
				@Override
				protected void skipped() {
					// Only finishing this step is accepted; skipping it is reported as an illegal
					// state.
					throw new IllegalStateException();
				}
				
			};
			serverSetupSteps.add(serverSetupStep);
		}

		// The stored system setting is used if there is one, otherwise a fresh default. A wizard
		// step is added only when validation reports errors, and the names of the invalid
		// properties are passed to the step.
		Setting setting = settingManager.get(Setting.SYSTEM_SETTING_ID);
		final SystemSetting systemSetting;
		if (setting == null) {
			systemSetting = new SystemSetting();
		} else {
			systemSetting = (SystemSetting) setting.getObject();
		}

		EditContext editContext = new EditContext(systemSetting);
		editContext.validate(false);
		
		if (editContext.hasError()) {
			List<String> invalidProperties = new ArrayList<>();
			for (EditContext.EditableProperty property: editContext.getProperties()) {
				if (property.getError() != null)
					invalidProperties.add(property.getName());
			}
			
			WizardStep serverSetupStep = new WizardStep(systemSetting, false, invalidProperties.toArray(new String[0])) {

				@Override
				protected void finished() {
					settingManager.saveSystemSetting(systemSetting);
				}
				@Override
				protected void skipped() {
					throw new IllegalStateException();
				}
				
			};
			serverSetupSteps.add(serverSetupStep);
		}
		
		// Unlike the administrator and system setting steps, this one can be skipped, in which
		// case saveEmailSetting receives null; the listed names are the SMTP properties passed to
		// the step.
		if (settingManager.get(Setting.EMAIL_SETTING_ID) == null) {
			final EmailSetting emailSetting = new EmailSetting();

			WizardStep serverSetupStep = new WizardStep(emailSetting, true, 
					"smtpHost", "smtpPort", "smtpOverSSL", "smtpUser", "smtpPassword") {

				@Override
				protected void finished() {
					settingManager.saveEmailSetting(emailSetting);
				}

				@Override
				protected void skipped() {
					settingManager.saveEmailSetting(null);
				}
				
			};
			serverSetupSteps.add(serverSetupStep);
		}
		
		// Builds the root configuration with explicit defaults for every setting, a single
		// sequential step named master and no schedule, and then a disabled ~maintenance child
		// holding the sample configurations.
		if (configurationManager.get(Configuration.ROOT_ID) == null) {
			Configuration rootConf = new Configuration(true);
			rootConf.setId(Configuration.ROOT_ID);
			rootConf.setName("root");
			rootConf.setWorkspaceSetting(new UseNameAsWorkspace());
			rootConf.setStorageSetting(new UseGlobalStorage());
			rootConf.setSnapshotTaking(new TakeReferencedSnapshots());
			rootConf.setBuildCondition(new AlwaysBuild());
			rootConf.setPriority("5");
			rootConf.setDisabled(false);
			rootConf.setLegacyCmdMode(false);
			rootConf.setConcurrent(false);
			rootConf.setPauseNotification(false);
			rootConf.setRecordSCMChanges(true);
			rootConf.setQueueChangedBranchesOnly(false);
			rootConf.setValidateVariables(false);
			rootConf.setAuditBuildRequest(true);
			rootConf.setForceKillTimeout("5");
			rootConf.setShowParallelStepsVertically(false);
			rootConf.setShowConfigurationInPipeline(true);
			rootConf.setTriggerDependents(false);			
			rootConf.setArtifactStorageDOM(VersionedDocument.fromBean(new ServerArtifactStorage()));
			// The timeout is stored as a string, here 720.
			rootConf.setTimeout(String.valueOf(720));
			rootConf.setLogLevel(new InfoLogLevel());
			rootConf.setBuildCleanupStrategy(new DisableAutoCleanupBuild());
			rootConf.setArtifactCleanupStrategy(new DisableAutoCleanupArtifact());
			rootConf.setSchedule(new NoSchedule());
			SequentialStep sequentialStep = new SequentialStep();
			sequentialStep.setName("master");
			VersionedDocument dom = VersionedDocument.fromBean(sequentialStep);
			rootConf.getStepDOMs().put(sequentialStep.getName(), dom);

			// The root is replicated under the fixed ROOT_ID and flushed, so its row exists before
			// the children below name it as parent, and is then evicted so the session no longer
			// tracks that instance.
			session.replicate(rootConf, ReplicationMode.OVERWRITE);
			session.flush();
			session.evict(rootConf);
			
			// save lets the id be generated, unlike the replicated root.
			Configuration maintenanceConf = new Configuration(true);
			maintenanceConf.setDisabled(true);
			maintenanceConf.setName("~maintenance");
			maintenanceConf.setParent(rootConf);
			session.save(maintenanceConf);
			
			Configuration syncConf = new Configuration(true);
			syncConf.setName("sync configurations");
			syncConf.setDescription("This configuration is created to demonstrate how to use the \"Maintenance/Sync Configurations\" "
					+ "step to sync configuration settings from remote QuickBuild server. To sync, just run this configuration and "
					+ "fill in necessary information on the build option page.");
			syncConf.setParent(maintenanceConf);
			syncConf.setDisabled(false);
			
			ConfigurationSyncStep syncStep = new ConfigurationSyncStep();
			syncStep.setName("master");
			// Each ${vars.get("...")} expression names one of the variables added to this
			// configuration below, so a step field and its variable must keep the same name.
			syncStep.setServerUrl("${vars.get(\"syncServerUrl\")}");
			syncStep.setUserName("${vars.get(\"syncUserName\")}");
			syncStep.setPassword("${vars.get(\"syncPassword\")}");
			syncStep.setSrcConfigurationPath("${vars.get(\"syncSrcConfiguration\")}");
			syncStep.setDestConfigurationPath("${vars.get(\"syncDestConfiguration\")}");
			syncStep.setRecursiveSyncOption(new RecursiveSyncOption());
			syncConf.getStepDOMs().put(syncStep.getName(), VersionedDocument.fromBean(syncStep));
			
			Variable var = new Variable();
			var.setName("syncServerUrl");
			var.setPromptSetting(new PromptAsTextInput());
			var.getPromptSetting().setDisplayName("Remote QuickBuild Server URL");
			var.getPromptSetting().setDescription("Specify URL of remote QuickBuild server to sync configurations from.\n"
					+ " For example: http://remote-qb-server:8810");
			syncConf.getVariables().add(var);

			var = new Variable();
			var.setName("syncUserName");
			var.setPromptSetting(new PromptAsTextInput());
			var.getPromptSetting().setDisplayName("Remote User Name");
			var.getPromptSetting().setDescription("Specify user name to login to the remote\n"
					+ "QuickBuild server. This user needs to have permission to access\n"
					+ "settings of the configuration and all its descedents specified below.");
			syncConf.getVariables().add(var);
			
			var = new Variable();
			var.setName("syncPassword");
			// The password variable uses a secret value provider and a password prompt, unlike the
			// plain text inputs before it.
			var.setValueProvider(new SecretValueProvider());
			var.setPromptSetting(new PromptAsPasswordInput());
			var.getPromptSetting().setDisplayName("Remote Password");
			var.getPromptSetting().setDescription("Specify password of above user.");
			syncConf.getVariables().add(var);
			
			var = new Variable();
			var.setName("syncSrcConfiguration");
			var.setPromptSetting(new PromptAsConfigurationPicker());
			var.getPromptSetting().setDisplayName("Source Configuration");
			var.getPromptSetting().setDescription("Specify path of the configuration to sync from.\n"
					+ "This configuration should exist on the remote server.");
			syncConf.getVariables().add(var);

			var = new Variable();
			var.setName("syncDestConfiguration");
			var.setPromptSetting(new PromptAsConfigurationPicker());
			var.getPromptSetting().setDisplayName("Destination Configuration");
			var.getPromptSetting().setDescription("Specify path of the destination configuration for\n"
					+ "syncing. This configuration should exist on current server. <b>Each descendent\n"
					+ "configuration will also be synced</b> from descendent with the same name under\n"
					+ "the source configuration specified above.");
			syncConf.getVariables().add(var);

			session.save(syncConf);

			Configuration copyStepsConf = new Configuration(true);
			copyStepsConf.setDisabled(false);
			copyStepsConf.setName("copy steps");
			copyStepsConf.setDescription("This configuration is created to demonstrate how to use the "
					+ "\"Maintenance/Copy Steps\" step to copy steps from one configuration to another. To"
					+ " copy, just run this configuration and fill in necessary information on the build "
					+ "option page.");
			copyStepsConf.setParent(maintenanceConf);
			
			CopyStepsStep copyStepsStep = new CopyStepsStep();
			copyStepsStep.setName("master");
			copyStepsStep.setSrcConfigurationPath("${vars.get(\"srcConf\")}");
			copyStepsStep.setDestConfigurationPath("${vars.get(\"destConf\")}");
			copyStepsStep.setStepNames("${vars.get(\"steps\")}");
			copyStepsStep.setIncludeChildSteps("vars.get(\"includeChildSteps\").asBoolean()");
			copyStepsStep.setIncludeReferencedRepositories("vars.get(\"includeReferencedRepositories\").asBoolean()");
			copyStepsConf.getStepDOMs().put(copyStepsStep.getName(), VersionedDocument.fromBean(copyStepsStep));
			
			var = new Variable();
			var.setName("srcConf");
			var.setPromptSetting(new PromptAsConfigurationPicker());
			var.getPromptSetting().setDisplayName("Source Configuration");
			var.getPromptSetting().setDescription("Specify source configuration to copy steps from.");
			copyStepsConf.getVariables().add(var);
			
			var = new Variable();
			var.setName("steps");
			PromptAsMultiSelectionBox promptAsMultiSelectionBox = new PromptAsMultiSelectionBox();
			var.setPromptSetting(promptAsMultiSelectionBox);
			promptAsMultiSelectionBox.setDisplayName("Steps To Copy");
			promptAsMultiSelectionBox.setDescription("Specify steps to copy.");
			// The choices come from a Groovy script: it returns an empty string when srcConf is
			// unset or names no existing configuration, and otherwise returns the source
			// configuration's step names joined into one string.
			promptAsMultiSelectionBox.setChoices("${groovy:\n"+
				"import com.welremex.quickbuild.util.StringUtils;\n"+
				"def srcConfPath = vars.getValue(\"srcConf\");\n"+
				"if (srcConfPath == null)\n"+
				"  return \"\";\n"+
				"def srcConf = system.configurationManager.get(vars.getValue(\"srcConf\"));\n"+
				"if (srcConf == null)\n"+
				"  return \"\";\n"+
				"else\n"+
				"  return StringUtils.join(srcConf.findStepNames());\n"+
			"}");
			
			var.setPromptSetting(promptAsMultiSelectionBox);
			copyStepsConf.getVariables().add(var);
			
			var = new Variable();
			var.setName("includeChildSteps");
			var.setPromptSetting(new PromptAsCheckbox());
			var.getPromptSetting().setDisplayName("Include Child Steps");
			var.getPromptSetting().setDescription("Whether or not to include child steps when copy.");
			copyStepsConf.getVariables().add(var);
			
			var = new Variable();
			var.setName("includeReferencedRepositories");
			var.setPromptSetting(new PromptAsCheckbox());
			var.getPromptSetting().setDisplayName("Include Referenced Repositories");
			var.getPromptSetting().setDescription("Whether or not to include referenced repositories when copy.");
			copyStepsConf.getVariables().add(var);
			
			var = new Variable();
			var.setName("destConf");
			var.setPromptSetting(new PromptAsConfigurationPicker());
			var.getPromptSetting().setDisplayName("Destination Configuration");
			var.getPromptSetting().setDescription("Specify destination configuration to copy steps to. "
					+ "Steps with same names will be overwritten.");
			copyStepsConf.getVariables().add(var);
			
			session.save(copyStepsConf);

			Configuration copyRepositoriesConf = new Configuration(true);
			copyRepositoriesConf.setDisabled(false);
			copyRepositoriesConf.setName("copy repositories");
			copyRepositoriesConf.setDescription("This configuration is created to demonstrate how to use the "
					+ "\"Maintenance/Copy Repositories\" step to copy repositories from one configuration to another. "
					+ "To copy, just run this configuration and fill in necessary information on the build "
					+ "option page.");
			copyRepositoriesConf.setParent(maintenanceConf);
			
			CopyRepositoriesStep copyRepositoriesStep = new CopyRepositoriesStep();
			copyRepositoriesStep.setName("master");
			copyRepositoriesStep.setSrcConfigurationPath("${vars.get(\"srcConf\")}");
			copyRepositoriesStep.setDestConfigurationPath("${vars.get(\"destConf\")}");
			copyRepositoriesStep.setRepositoryNames("${vars.get(\"repositories\")}");
			copyRepositoriesConf.getStepDOMs().put(copyRepositoriesStep.getName(), VersionedDocument.fromBean(copyRepositoriesStep));
			
			var = new Variable();
			var.setName("srcConf");
			var.setPromptSetting(new PromptAsConfigurationPicker());
			var.getPromptSetting().setDisplayName("Source Configuration");
			var.getPromptSetting().setDescription("Specify source configuration to copy repositories from.");
			copyRepositoriesConf.getVariables().add(var);
			
			var = new Variable();
			var.setName("repositories");
			promptAsMultiSelectionBox = new PromptAsMultiSelectionBox();
			var.setPromptSetting(promptAsMultiSelectionBox);
			promptAsMultiSelectionBox.setDisplayName("Repositories To Copy");
			promptAsMultiSelectionBox.setDescription("Specify repositories to copy.");
			// Same script pattern as the steps picker, but it lists repository names of the chosen
			// source configuration.
			promptAsMultiSelectionBox.setChoices("${groovy:\n"+
				"import com.welremex.quickbuild.util.StringUtils;\n"+
				"def srcConfPath = vars.getValue(\"srcConf\");\n"+
				"if (srcConfPath == null)\n"+
				"  return \"\";\n"+
				"def srcConf = system.configurationManager.get(vars.getValue(\"srcConf\"));\n"+
				"if (srcConf == null)\n"+
				"  return \"\";\n"+
				"else\n"+
				"  return StringUtils.join(srcConf.findRepositoryNames());\n"+
			"}");
			
			var.setPromptSetting(promptAsMultiSelectionBox);
			copyRepositoriesConf.getVariables().add(var);
			
			var = new Variable();
			var.setName("destConf");
			var.setPromptSetting(new PromptAsConfigurationPicker());
			var.getPromptSetting().setDisplayName("Destination Configuration");
			var.getPromptSetting().setDescription("Specify destination configuration to copy repositories to. "
					+ "Repositories with same names will be overwritten.");
			copyRepositoriesConf.getVariables().add(var);
			
			session.save(copyRepositoriesConf);
			
			Configuration copyVariablesConf = new Configuration(true);
			copyVariablesConf.setDisabled(false);
			copyVariablesConf.setName("copy variables");
			copyVariablesConf.setDescription("This configuration is created to demonstrate how to use the "
					+ "\"Maintenance/Copy Variables\" step to copy variables from one configuration to another. "
					+ "To copy, just run this configuration and fill in necessary information on the build "
					+ "option page.");
			copyVariablesConf.setParent(maintenanceConf);
			
			CopyVariablesStep copyVariablesStep = new CopyVariablesStep();
			copyVariablesStep.setName("master");
			copyVariablesStep.setSrcConfigurationPath("${vars.get(\"srcConf\")}");
			copyVariablesStep.setDestConfigurationPath("${vars.get(\"destConf\")}");
			copyVariablesStep.setVariableNames("${vars.get(\"variables\")}");
			copyVariablesConf.getStepDOMs().put(copyVariablesStep.getName(), VersionedDocument.fromBean(copyVariablesStep));
			
			var = new Variable();
			var.setName("srcConf");
			var.setPromptSetting(new PromptAsConfigurationPicker());
			var.getPromptSetting().setDisplayName("Source Configuration");
			var.getPromptSetting().setDescription("Specify source configuration to copy variables from.");
			copyVariablesConf.getVariables().add(var);
			
			var = new Variable();
			var.setName("variables");
			promptAsMultiSelectionBox = new PromptAsMultiSelectionBox();
			var.setPromptSetting(promptAsMultiSelectionBox);
			promptAsMultiSelectionBox.setDisplayName("Variables To Copy");
			promptAsMultiSelectionBox.setDescription("Specify variables to copy.");
			// Same script pattern, listing variable names of the chosen source configuration.
			promptAsMultiSelectionBox.setChoices("${groovy:\n"+
				"import com.welremex.quickbuild.util.StringUtils;\n"+
				"def srcConfPath = vars.getValue(\"srcConf\");\n"+
				"if (srcConfPath == null)\n"+
				"  return \"\";\n"+
				"def srcConf = system.configurationManager.get(vars.getValue(\"srcConf\"));\n"+
				"if (srcConf == null)\n"+
				"  return \"\";\n"+
				"else\n"+
				"  return StringUtils.join(srcConf.findVariableNames());\n"+
			"}");
			
			var.setPromptSetting(promptAsMultiSelectionBox);
			copyVariablesConf.getVariables().add(var);
			
			var = new Variable();
			var.setName("destConf");
			var.setPromptSetting(new PromptAsConfigurationPicker());
			var.getPromptSetting().setDisplayName("Destination Configuration");
			var.getPromptSetting().setDescription("Specify destination configuration to copy variables to. "
					+ "Variables with same names will be overwritten.");
			copyVariablesConf.getVariables().add(var);
			
			session.save(copyVariablesConf);

			Configuration copyPromotionsConf = new Configuration(true);
			copyPromotionsConf.setDisabled(false);
			copyPromotionsConf.setName("copy promotions");
			copyPromotionsConf.setDescription("This configuration is created to demonstrate how to use the "
					+ "\"Maintenance/Copy Promotions\" step to copy promotions from one configuration to another. "
					+ "To copy, just run this configuration and fill in necessary information on the build "
					+ "option page.");
			copyPromotionsConf.setParent(maintenanceConf);
			
			CopyPromotionsStep copyPromotionsStep = new CopyPromotionsStep();
			copyPromotionsStep.setName("master");
			copyPromotionsStep.setSrcConfigurationPath("${vars.get(\"srcConf\")}");
			copyPromotionsStep.setDestConfigurationPath("${vars.get(\"destConf\")}");
			copyPromotionsStep.setPromotionNames("${vars.get(\"promotions\")}");
			copyPromotionsConf.getStepDOMs().put(copyPromotionsStep.getName(), VersionedDocument.fromBean(copyPromotionsStep));
			
			var = new Variable();
			var.setName("srcConf");
			var.setPromptSetting(new PromptAsConfigurationPicker());
			var.getPromptSetting().setDisplayName("Source Configuration");
			var.getPromptSetting().setDescription("Specify source configuration to copy promotions from.");
			copyPromotionsConf.getVariables().add(var);
			
			var = new Variable();
			var.setName("promotions");
			promptAsMultiSelectionBox = new PromptAsMultiSelectionBox();
			var.setPromptSetting(promptAsMultiSelectionBox);
			promptAsMultiSelectionBox.setDisplayName("Promotions To Copy");
			promptAsMultiSelectionBox.setDescription("Specify promotions to copy.");
			// Same script pattern, listing promotion names of the chosen source configuration.
			promptAsMultiSelectionBox.setChoices("${groovy:\n"+
				"import com.welremex.quickbuild.util.StringUtils;\n"+
				"def srcConfPath = vars.getValue(\"srcConf\");\n"+
				"if (srcConfPath == null)\n"+
				"  return \"\";\n"+
				"def srcConf = system.configurationManager.get(vars.getValue(\"srcConf\"));\n"+
				"if (srcConf == null)\n"+
				"  return \"\";\n"+
				"else\n"+
				"  return StringUtils.join(srcConf.findPromotionNames());\n"+
			"}");
			
			var.setPromptSetting(promptAsMultiSelectionBox);
			copyPromotionsConf.getVariables().add(var);
			
			var = new Variable();
			var.setName("destConf");
			var.setPromptSetting(new PromptAsConfigurationPicker());
			var.getPromptSetting().setDisplayName("Destination Configuration");
			var.getPromptSetting().setDescription("Specify destination configuration to copy promotions to. "
					+ "Promotions with same names will be overwritten.");
			copyPromotionsConf.getVariables().add(var);
			
			session.save(copyPromotionsConf);
			
			Configuration removeObsoleteAccountsConf = new Configuration(true);
			removeObsoleteAccountsConf.setDisabled(false);
			removeObsoleteAccountsConf.setName("remove obsolete accounts");
			removeObsoleteAccountsConf.setDescription("This configuration is created to demonstrate how to use the "
					+ "\"Maintenance/Remove Obsolete Accounts\" step to remove obsolete accounts no longer existing in external "
					+ "authenticator system.");
			removeObsoleteAccountsConf.setParent(maintenanceConf);
			
			// This sample adds no prompt variables; its only step is a RemoveObsoleteAccountStep
			// named master.
			RemoveObsoleteAccountStep removeObsoleteAccountsStep = new RemoveObsoleteAccountStep();
			removeObsoleteAccountsStep.setName("master");
			removeObsoleteAccountsConf.getStepDOMs().put(
					removeObsoleteAccountsStep.getName(), VersionedDocument.fromBean(removeObsoleteAccountsStep));
			
			session.save(removeObsoleteAccountsConf);
		}
		
		// Every build recorded as RUNNING is marked cancelled by the root user, with its duration
		// measured from its begin date to now. For example, a build begun five minutes earlier
		// gets a duration of 300000 ms. Only its RUNNING or WAITING step runtimes become
		// CANCELLED; finished steps keep their status.
		Query query = session.createQuery("from Build where status = :status");
		query.setParameter("status", Build.Status.RUNNING);
		for (Object each: query.list()) {
			Build build = (Build)each;
			build.setStatus(Build.Status.CANCELLED);
			build.setCanceller(userManager.load(User.ROOT_ID));
			build.setStatusDate(new Date());
			build.setDuration(new Date().getTime() - build.getBeginDate().getTime());
			for (StepRuntime runtime: build.getStepRuntimes().values()) {
				if (runtime.getStatus() == StepRuntime.Status.RUNNING
						|| runtime.getStatus() == StepRuntime.Status.WAITING) {
					runtime.setStatus(StepRuntime.Status.CANCELLED);
				}
			}
			session.update(build);
		}
		
		return serverSetupSteps;
	}
	
	@Override
	@SessionAware
	public <T extends AbstractEntity> int count(Class<T> entityType, SearchCriteria searchCriteria) {
		return countEntities(entityType, searchCriteria);
	}
	
	@SessionAware
	@Override
	public <T extends AbstractEntity> List<T> search(Class<T> entityType, SearchCriteria searchCriteria, int first, int count) {
		return searchEntities(entityType, searchCriteria, first, count);
	}

	@SessionAware
	@Override
	public <T extends AbstractEntity> List<Long> searchIds(Class<T> entityType, SearchCriteria searchCriteria, int first, int count) {
		return searchEntityIds(entityType, searchCriteria, first, count);
	}

	/**
	 * Hibernate load may return an uninitialized proxy and fails only when a missing row is
	 * accessed, whereas get below returns null for a missing id.
	 */
	@SuppressWarnings("unchecked")
	@SessionAware
	@Override
	public <T extends AbstractEntity> T load(Class<T> entityType, Long entityId) {
		Session session = getSession();
		return (T) session.load(entityType, entityId);
	}

	@SuppressWarnings("unchecked")
	@SessionAware
	@Override
	public <T extends AbstractEntity> T get(Class<T> entityType, Long entityId) {
		Session session = getSession();
		return (T) session.get(entityType, entityId);
	}

	@SessionAware
	@Override
	public AbstractEntity loadEntity(Class<? extends AbstractEntity> entityType, Long entityId) {
		Session session = getSession();
		return (AbstractEntity) session.load(entityType, entityId);
	}

	@SessionAware
	@Override
	public AbstractEntity getEntity(Class<? extends AbstractEntity> entityType, Long entityId) {
		Session session = getSession();
		return (AbstractEntity) session.get(entityType, entityId);
	}

	/**
	 * The id-only lookups inherited from the base class are rejected, because this manager serves
	 * many entity types and cannot tell which one an id belongs to.
	 */
	@Override
	public AbstractEntity get(Long id) {
		throw new UnsupportedOperationException("Please call lookup(entityType, entityId) instead.");
	}

	@Override
	public AbstractEntity load(Long id) {
		throw new UnsupportedOperationException("Please call read(entityType, entityId) instead.");
	}

	/**
	 * Writes version.txt with the application and data versions, then exports each entity type in
	 * dependency order, skipping the excluded ones. excludeBuilds drops Build and BuildDependence,
	 * excludeMeasurements drops any MeasurementData subtype, and excludeAudits drops only Audit.
	 * Ids are read in ascending order and exported in batches of count, and the last batch is
	 * shrunk to the rows left. Example: 5000 ids with count 2000 give rows 1-2000, 2001-4000 and
	 * 4001-5000, with index 1, 2 and 3.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	@SessionAware
	@Override
	public void exportData(File exportDir, boolean excludeBuilds, boolean excludeMeasurements, boolean excludeAudits,
			boolean clearPasswords) {
		FileUtils.writeFile(new File(exportDir, "version.txt"), 
				"app-version: " + Bootstrap.buildVersion + "\r\n" +
				"data-version: " + MigrationHelper.getVersion(MainMigrator.class));
		
		logger.info("");
		
		for (Class entityType: (List<Class>) getEntityTypes()) {
			if (excludeBuilds && (entityType == Build.class || entityType == BuildDependence.class)
					|| excludeMeasurements && MeasurementData.class.isAssignableFrom(entityType)
					|| excludeAudits && entityType == Audit.class) {
				continue;
			}
			
			logger.info("Exporting table '" + entityType.getSimpleName() + "'...");
			
			logger.info("Querying table ids...");
			
			Criteria criteria = getSession().createCriteria(entityType, "entity")
					.setProjection(Projections.property("entity.id"))
					.addOrder(Order.asc("id"));
			
			List<Long> ids = criteria.list();

			int count;
			if (MeasurementData.class.isAssignableFrom(entityType))
				count = LARGE_BATCH_SIZE;
			else {
				String backupBatchSize =  System.getProperty("BACKUP_BATCH_SIZE");
				if (backupBatchSize != null)
					count = Integer.parseInt(backupBatchSize);
				else
					count = 2000;
			}
			int index = 1;
			
			for (int start=0; start<ids.size();) {
				if (start + count > ids.size())
					count = ids.size() - start;
				
				try {
					exportEntity(entityType, ids, start, count, index, exportDir, clearPasswords);
				} catch (OutOfMemoryError e) {
					if (count < MIN_BATCH_SIZE) {
						throw e;
					} else {
						logger.warn("OutOfMemory error encountered. Reduce batch size and retry...");
						count = count/2;
						continue;
					}
				} finally {
					getSession().clear();
				}
				start += count;
				index++;
			}
			
			logger.info("");
		}
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	private void exportEntity(Class entityType, List<Long> ids, int start, int count, int index, File exportDir, boolean clearPasswords) {
		logger.info("Loading table rows ({}->{}) from database...", start+1, start+count);

		Query query = getSession().createQuery("from " + entityType.getSimpleName() + " where id>=:fromId and id<=:toId");
		query.setParameter("fromId", ids.get(start));
		query.setParameter("toId", ids.get(start+count-1));
		List entities = query.list();

		logger.info("Converting table rows to XML...");

		VersionedDocument dom = new VersionedDocument();
		Element rootElement = dom.addElement("list");
		for (Object entity: entities)
			rootElement.appendContent(VersionedDocument.fromBean(entity));

		String fileName;
		if (index == 1)
			fileName = entityType.getSimpleName() + "s.xml";
		else
			fileName = entityType.getSimpleName() + "s.xml." + index;
		
		logger.info("Writing resulting XML to file '" + fileName + "...");
		
		FileUtils.writeFile(new File(exportDir, fileName), dom, clearPasswords, true, true);
	}

	@SuppressWarnings("rawtypes")
	private List<String> getHierarchyNames(Long configurationId) {
		List<String> hierarchyNames = new ArrayList<>();
		
		Pair<String, Long> configurationInfo = configurationInfos.get(configurationId);
		hierarchyNames.add(configurationInfo.getFirst());
		Long parentId = configurationInfo.getSecond();
		if (parentId != null)
			hierarchyNames.addAll(getHierarchyNames(parentId));
		
		return hierarchyNames;
	}
	
	/**
	 * Memoized path from root down. Example: id 1 named root with no parent and id 5 named a with
	 * parent 1 give ["a","root"], which is reversed and joined into "root/a".
	 */
	private String getConfigurationPath(Long configurationId) {
		String pathName = configurationPaths.get(configurationId);
		if (pathName == null) {
			List<String> hierarchyNames = getHierarchyNames(configurationId);
			Collections.reverse(hierarchyNames);
			pathName = StringUtils.join(hierarchyNames, "/");
			configurationPaths.put(configurationId, pathName);
		}
		return pathName;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void importData(File importDir) {
		File settingsFile = new File(importDir, Setting.class.getSimpleName()+"s.xml");
		
		VersionedDocument dom = FileUtils.readFileAsDom(settingsFile);
		
		for (Element element: dom.getRootElement().elements()) {
			Long settingId = Long.valueOf(element.elementTextTrim("id"));
			if (settingId.equals(Setting.DATA_VERSION_ID)) {
				if (!element.elementTextTrim("object").equals(MigrationHelper.getVersion(MainMigrator.class)))
					throw new QuickbuildException("Can not import from directory '" 
							+ importDir.getAbsolutePath() + "': Version mismatch.");
				break;
			}
		}
		
		// Collects the name and parent id of every configuration from every Configurations.xml
		// batch file before any database change; the second pass for configurations reads this
		// map.
		configurationInfos.clear();
		configurationPaths.clear();
		for (File file: importDir.listFiles()) {
			String configurationFileNamePrefix = Configuration.class.getSimpleName() + "s.xml";
			if (file.getName().startsWith(configurationFileNamePrefix)) {
				dom = FileUtils.readFileAsDom(file);
				
				for (Element element: dom.getRootElement().elements()) {
					Element parentIdElement = element.element("parent");
					Long parentId;
					if (parentIdElement != null)
						parentId = Long.valueOf(parentIdElement.getTextTrim());
					else
						parentId = null;
					
					Pair<String, Long> configurationInfo = new Pair<>();
					configurationInfo.setFirst(element.elementText("name").trim());
					configurationInfo.setSecond(parentId);
					configurationInfos.put(Long.valueOf(element.elementTextTrim("id")), configurationInfo);
				}
			}
		}
		
		try {
			// Opens and closes its own session instead of relying on @SessionAware, so each file
			// can commit separately.
			Session session = SessionManager.openSession();
			List<Class<?>> entityTypes = getEntityTypes();
			try {
				session.beginTransaction();
	
				// As there might be a non-loop foreign key dependency, we have to null parent for all configuration 
				// while importing
				List<Long> configurationIds = session.createQuery("select id from Configuration").list();
				for (Long id: configurationIds) {
					Query query = session.createQuery("update Configuration set parent=null, name=:name where id=:id");
					query.setParameter("name", UUID.randomUUID().toString());
					query.setParameter("id", id);
					query.executeUpdate();
				}
				
				// Again as there might be a non-loop foreign key dependency, we have to null promotedFrom of all builds 
				session.createQuery("update Build set promotedFrom=null").executeUpdate();
				
				// Delete all entities first as the logic below may conflict with existing entities if we restore to
				// a server with existing entities 
				for (Class<?> entityType: entityTypes) {
					logger.info("Clearing entity '" + entityType.getSimpleName() + "'...");
					session.createQuery("delete from " + entityType.getName()).executeUpdate();
				}
				session.flush();
				session.clear();
				session.getTransaction().commit();
			} catch (Throwable t) {
				session.getTransaction().rollback();
				throw ExceptionUtils.wrapAsUnchecked(t);
			}

			// Reversed so that referenced types are inserted before the types that refer to them.
			Collections.reverse(entityTypes);
			
			// Save build promotion source info so that we can restore them in second run as promotion may
			// refer to a promotedFrom build not yet created
			Map<Long, Long> buildPromotionSources = new HashMap<>();
			
			for (Class entityType: entityTypes) {
				// Picks every batch file of this type by its name prefix; listFiles returns them
				// in no guaranteed order.
				File[] dataFiles = importDir.listFiles(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String name) {
						return name.startsWith(entityType.getSimpleName() + "s.xml");
					}
					
				});
				// Each data file is imported in its own transaction
				for (File file: dataFiles) {
					try {
						logger.info("Importing from data file '" + file.getName() + "'...");
						session.beginTransaction();
						dom = FileUtils.readFileAsDom(file);
						for (Element element: dom.getRootElement().elements()) {
							VersionedDocument doc = new VersionedDocument(element);
							try {
								AbstractEntity entity = (AbstractEntity) doc.toBean();
								if (entity instanceof Configuration) {
									Configuration configuration = (Configuration) entity;
									
									logger.info("Importing configuration '{}'...", getConfigurationPath(configuration.getId()));
									
									// Until the second pass, each configuration points to itself
									// as parent and carries a placeholder name, so the foreign key
									// refers to a row written in the same insert whatever order
									// the files come in.
									configuration.setParent(configuration);
									configuration.setName("*****");
								} else if (entity instanceof Build) {
									Build build = (Build) entity;
									// Postpone setting promotedFrom as build referred to by promotedFrom
									// might not imported yet
									if (build.getPromotedFrom() != null) {
										// The original source build id is taken from the raw XML
										// text and restored after all Build files are in.
										buildPromotionSources.put(build.getId(), Long.valueOf(element.elementText("promotedFrom").trim()));
										build.setPromotedFrom(null);
									}
								}
								// EXCEPTION mode inserts each row under its exported id and fails
								// if a row with that id already exists; the tables were emptied
								// above.
								session.replicate(entity, ReplicationMode.EXCEPTION);
							} catch (Exception e) {
								logger.error("Unable to import from XML: \n" + doc.asXML());
								throw ExceptionUtils.wrapAsUnchecked(e);
							}
						}
						// Flushing and clearing for each file writes its rows and drops them from
						// session memory before the next file is read.
						session.flush();
						session.clear();
						session.getTransaction().commit();
					} catch (Throwable t) {
						session.getTransaction().rollback();
						throw ExceptionUtils.wrapAsUnchecked(t);
					}
				}
				if (entityType == Configuration.class) {
					// We do the name and parent updating in a second run as it may vioate foreign
					// key constraint in above imports
					logger.info("Updating configuration names and parents...");
					try {
						session.beginTransaction();
						// Applies the real name and parent id collected before the import to every
						// configuration; a null parent id leaves that configuration without a
						// parent.
						for (Map.Entry<Long, Pair<String, Long>> entry: configurationInfos.entrySet()) {
							Query query = session.createQuery("update Configuration set parent.id=:parentId, name=:name where id=:id");
							query.setParameter("id", entry.getKey());
							query.setParameter("parentId", entry.getValue().getSecond());
							query.setParameter("name", entry.getValue().getFirst());
							query.executeUpdate();
						}
						session.getTransaction().commit();
					} catch (Throwable t) {
						session.getTransaction().rollback();
						throw ExceptionUtils.wrapAsUnchecked(t);
					}
				} else if (entityType == Build.class) {
					// Restore promotion source now when all builds are imported
					logger.info("Updating build promotion sources...");
					try {
						session.beginTransaction();
						// Runs once all Build files are in, so every promotion source id refers to
						// an existing build.
						for (Map.Entry<Long, Long> entry: buildPromotionSources.entrySet()) {
							Query query = session.createQuery("update Build set promotedFrom.id=:promotionSourceId where id=:id");
							query.setParameter("id", entry.getKey());
							query.setParameter("promotionSourceId", entry.getValue());
							query.executeUpdate();
						}
						session.getTransaction().commit();
					} catch (Throwable t) {
						session.getTransaction().rollback();
						throw ExceptionUtils.wrapAsUnchecked(t);
					}
				}
			}
		} finally {
			SessionManager.closeSession();
		}
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	@SessionAware(transactional=true)
	@Override
	public void clearDatabase() {
		// Drops one table for each entity type, in dependency order, so tables that hold foreign
		// keys go before the tables they refer to; the table names come from
		// PersistenceNamingStrategy.
		for (Class entityType: (List<Class>) getEntityTypes()) {
			String tableName = new PersistenceNamingStrategy().classToTableName(entityType.getName());
			getSession().createSQLQuery("drop table " + tableName).executeUpdate();
		}
	}
	
	@Override
	public void scheduleBackup() {
		if (backupTaskId != null)
			taskScheduler.unschedule(backupTaskId);
		
		final AutoBackupSetting setting = settingManager.getAutoBackupSetting();
		if (setting != null) {
			backupTaskId = taskScheduler.schedule(new SchedulableTask() {

				@Override
				public void execute() {
					// A relative backup folder is resolved against the install directory.
					File backupDir = new File(setting.getFolder());
					if (!backupDir.isAbsolute()) {
						backupDir = new File(Bootstrap.installDir, setting.getFolder());
					}
					FileUtils.createDir(backupDir);
					File tempDir = FileUtils.createTempDir("backup");
					try {
						// Exports through the DataManager instance obtained from
						// Quickbuild.getInstance into a temporary directory, with passwords not
						// cleared, and zips it into the backup folder. The zip is named by
						// formatting the current time with the setting's Joda pattern, so a
						// pattern of yyyyMMdd gives an eight-digit name followed by .zip.
						Quickbuild.getInstance(DataManager.class).exportData(tempDir, setting.isExcludeBuilds(), 
								setting.isExcludeMeasurements(), setting.isExcludeAudits(), false);
						File backupFile = new File(backupDir, 
								DateTimeFormat.forPattern(setting.getFilePattern()).print(new DateTime()) + ".zip");
						FileUtils.zip(tempDir, backupFile);
					} catch (Exception e) {
						// A failed backup raises a high-priority alert naming the local grid node,
						// and the error is still rethrown; the temporary directory is deleted
						// either way.
						Alert alert = new Alert();
						alert.setAlertMessage("Database auto-backup is failed with below error.\n" +
								ExceptionUtils.extractImportantMessage(e) + "\n" +
								"Check server log for details."
								);
						alert.setPriority(Alert.AlertPriority.HIGH);
						alert.setSubject("Database auto-backup is failed");
						alert.setTrigger(Grid.instance.getLocalNode().getAddress());
						AlertManager.instance.alert(alert);
						throw ExceptionUtils.wrapAsUnchecked(e);
					} finally {
						FileUtils.deleteDir(tempDir);
					}
				}

				@Override
				public Schedule getSchedule() {
					// The task runs on the cron expression from the setting and is never created
					// paused.
					CronSchedule schedule = new CronSchedule();
					schedule.setExpression(setting.getSchedule());
					schedule.setPaused(false);
					return schedule;
				}
				
			});
		}
	}
	
	@Override
	public void exportConfigurations(ConfigurationExportOption option, File toFile) {
		Configuration configuration = ConfigurationManager.instance.get(option.getConfigurationPath());
		if (configuration == null) 
			throw new QuickbuildException("Unable to find configuration: " + option.getConfigurationPath());
		File tempDir = FileUtils.createTempDir();
		try {
			Properties props = new Properties();
			props.setProperty("version", Bootstrap.buildVersion);
			props.setProperty("id", String.valueOf(configuration.getId()));
			props.setProperty("recursive", String.valueOf(option.isRecursive()));
			
			File propsFile = new File(tempDir, "export.properties");
			try (OutputStream os = new FileOutputStream(propsFile)) {
				props.store(os, null);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} 
			
			exportConfiguration(tempDir, configuration, option.isRecursive());
			FileUtils.zip(tempDir, toFile);
		} finally {
			FileUtils.deleteDir(tempDir);
		}
	}
	
	private void exportConfiguration(File exportDir, Configuration configuration, boolean recursive) {
		Context.getLogger().info("Exporting configuration " + configuration.getPathName() + "...");
		
		// Each file is named by the configuration id, which is the key importConfigurations uses
		// to rebuild the tree.
		BeanUtils.writeFile(configuration, new File(exportDir, configuration.getId() + ".xml"));
		
		// Recursion follows the current child list from ConfigurationManager, depth first.
		if (recursive) {
			for (Configuration child: ConfigurationManager.instance.getChildren(configuration))
				exportConfiguration(exportDir, child, recursive);
		}
	}

	@Override
	public void importConfigurations(ConfigurationImportOption option, File fromFile) {
		Map<Long, Configuration> importConfigurations = new HashMap<>();
		
		Long srcConfigurationId = option.getSrcConfigurationId();
		boolean recursive = option.isRecursive();
		
		try (ZipFile zipFile = new ZipFile(fromFile)) {
			for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				if (entry.getName().endsWith(".xml")) {
					try (InputStream is = zipFile.getInputStream(entry)) {
						String xml = new String(IOUtils.toByteArray(is), "UTF-8");
						Configuration configuration = (Configuration) VersionedDocument.fromXML(xml).toBean(null, Configuration.class);
						importConfigurations.put(configuration.getId(), configuration);
					}
				} else if (srcConfigurationId == null && entry.getName().equals("export.properties")) {
					try (InputStream is = zipFile.getInputStream(entry)) {
						Properties props = new Properties();
						props.load(is);
						srcConfigurationId = Long.valueOf(props.getProperty("id"));
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} 
		
		Preconditions.checkNotNull(srcConfigurationId);
		
		String[] names = StringUtils.split(option.getConfigurationPath(), '/');
		Configuration destConfiguration = ConfigurationManager.instance.load(Configuration.ROOT_ID);
		// The first path segment must equal the root configuration's name.
		Preconditions.checkState(destConfiguration.getName().equals(names[0].trim()));
		
		found: for (int i=1; i<names.length; i++) {
			Configuration parent = destConfiguration;
			destConfiguration = ConfigurationManager.instance.get(destConfiguration, names[i].trim());
			if (destConfiguration == null) {
				Context.getLogger().info("Can not find destination configuration '" + option.getConfigurationPath() 
					+ "' on current server, creating...");
				for (int j=i; j<names.length; j++) {
					destConfiguration = new Configuration(true);
					destConfiguration.setParent(parent);
					destConfiguration.setName(names[j].trim());
					ConfigurationManager.instance.save(destConfiguration);
					String content = VersionedDocument.fromBean(destConfiguration).toXML();
					AuditManager.instance.audit(destConfiguration, "Configuration was created.", content, null);
					parent = destConfiguration;
				}
				// Once one segment is missing, every remaining segment has been created under its
				// predecessor, so the walk stops.
				break found;
			}
		}

		importConfiguration(srcConfigurationId, importConfigurations, destConfiguration, recursive, false, option);
	}
	
	private void importConfiguration(Long srcConfigurationId, Map<Long, Configuration> importConfigurations, 
			Configuration destConfiguration, boolean recursive, boolean addNew, ConfigurationImportOption importOption) {
		Configuration srcConfiguration = importConfigurations.remove(srcConfigurationId);
		if (srcConfiguration == null) {
			throw new QuickbuildException("Unable to find configuration with id " + srcConfigurationId + " in import file");
		}
		
		if (!addNew) {
			Context.getLogger().info("Importing configuration {}...", destConfiguration.getPathName());
		} else {
			Context.getLogger().info("Importing configuration {}...", destConfiguration.getPathName() + "/" + srcConfiguration.getName());
		}
		
		String prevAuditContent;
		if (!addNew) {
			prevAuditContent = VersionedDocument.fromBean(destConfiguration).toXML();
			
			// The loaded destination is evicted before the source object is saved under the same
			// id, since a Hibernate session cannot track two instances with one id.
			if (SessionManager.getSession() != null)
				SessionManager.getSession().evict(destConfiguration);
			srcConfiguration.setParent(destConfiguration.getParent());
			srcConfiguration.setName(destConfiguration.getName());
			srcConfiguration.setId(destConfiguration.getId());
		} else {
			prevAuditContent = null;
			srcConfiguration.setParent(destConfiguration);
			srcConfiguration.setId(null);
		}
		
		ConfigurationManager configurationManager = Quickbuild.getInstance(ConfigurationManager.class);
		
		srcConfiguration.setErrorMessage(null);
		configurationManager.save(srcConfiguration);
		
		String auditContent = VersionedDocument.fromBean(srcConfiguration).toXML();
		// The audit records the XML before and after the change; a newly added configuration has
		// no previous content.
		AuditManager.instance.audit(srcConfiguration, "Configuration was imported", auditContent, prevAuditContent);
		
		if (recursive) {
			// get child names and ids in the configuration to import
			Map<String, Long> importChildIds = new HashMap<>();
			for (Configuration each: importConfigurations.values()) {
				if (each.getParent() != null && HibernateUtils.getId(each.getParent()).equals(srcConfigurationId))
					importChildIds.put(each.getName(), each.getId());
			}
			
			// Children are matched by name. A child present in both places is imported over the
			// existing one, and a child missing from the destination is added only when
			// syncAdditions is set. Each import child name is removed from destChildIds, so what
			// remains are destination children absent from the import, which are deleted only when
			// syncDeletions is set.
			if (!addNew) {
				// get child ids in the destination configuration
				CacheManager cacheManager = Quickbuild.getInstance(CacheManager.class);
				List<Configuration> destChildConfigurations = cacheManager.getChildren(destConfiguration.getId());
				Map<String, Long> destChildIds = new HashMap<>();
				for (Configuration each: destChildConfigurations) 
					destChildIds.put(each.getName(), each.getId());
				
				// update or add children to destination configuration
				for (String importChildName: importChildIds.keySet()) {
					Long destChildId = destChildIds.get(importChildName);
					if (destChildId != null) {
						Configuration destChild = configurationManager.load(destChildId);
						importConfiguration(importChildIds.get(importChildName), importConfigurations, destChild, recursive, false, importOption);
					} else if (importOption.isSyncAdditions()) {
						importConfiguration(importChildIds.get(importChildName), importConfigurations, destConfiguration, recursive, true, importOption);
					}
					destChildIds.remove(importChildName);
				}
				
				// delete children not in the configuration to import
				if (importOption.isSyncDeletions()) {
					for (String destChildName: destChildIds.keySet()) {
						String configurationNameToDelete = destConfiguration.getPathName() + "/" + destChildName;
						Context.getLogger().info("Deleting configuration '{}' as it does not exist in sync source...", configurationNameToDelete);
						configurationManager.delete(configurationManager.load(destChildIds.get(destChildName)));
						AuditManager.instance.audit("Configuration", "Configuration '" + configurationNameToDelete + "' was deleted.");
					}
				}
			} else {
				// Under a newly added configuration, every import child is added below the saved
				// srcConfiguration, which now holds its generated id.
				for (String importChildName: importChildIds.keySet()) 
					importConfiguration(importChildIds.get(importChildName), importConfigurations, srcConfiguration, recursive, true, importOption);
			}
		}
	}
	
}
