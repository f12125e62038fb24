/*
 * Turns a 1.x backup into the new data files: toVersion1 parses backup.xml into facade objects
 * with XStream, reads config.properties, indexes configurations by id, then calls one migrate
 * method per output file, each building a dom4j VersionedDocument. State is static and order
 * matters: migrateSettings sets the global publish directory read by migrateBuilds, migrateUsers
 * and migrateQueues fill id maps read later, and configuration and build migration collect tool
 * paths and notifier accounts that migratePluginConfigs writes last. migrateBuilds also copies
 * published artifacts and reports into the storage directory. Expressions that can't be translated
 * are mostly copied through with a warning.
 */
package com.welremex.quickbuild.migration.qb1;

import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.migration.qb1.facade.AuthenticatorFacade;
import com.welremex.quickbuild.migration.qb1.facade.AuthenticatorGroupRelationFacade;
import com.welremex.quickbuild.migration.qb1.facade.BuildSubscriptionFacade;
import com.welremex.quickbuild.migration.qb1.facade.ConfigurationFacade;
import com.welremex.quickbuild.migration.qb1.facade.GroupFacade;
import com.welremex.quickbuild.migration.qb1.facade.LdapAuthenticationProviderFacade;
import com.welremex.quickbuild.migration.qb1.facade.SystemSettingFacade;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.wicket.util.io.IOUtils;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.welremex.quickbuild.migration.qb1.facade.BuildFacade;
import com.welremex.quickbuild.migration.qb1.facade.ConfigurationAuthorizationFacade;
import com.welremex.quickbuild.migration.qb1.facade.QueueFacade;
import com.welremex.quickbuild.migration.qb1.facade.UserFacade;
import com.welremex.quickbuild.migration.qb1.facade.UserGroupRelationFacade;
import com.thoughtworks.xstream.converters.extended.ISO8601DateConverter;
import com.welremex.quickbuild.migration.qb1.facade.LoginMappingFacade;
import com.welremex.quickbuild.migration.qb1.facade.BuildSettingFacade;
import com.welremex.quickbuild.migration.qb1.facade.BuildStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.CronScheduleFacade;
import com.welremex.quickbuild.migration.qb1.facade.DoNotCleanupBuildFacade;
import com.welremex.quickbuild.migration.qb1.facade.DummyNotifierFacade;
import com.welremex.quickbuild.migration.qb1.facade.EmailNotifierFacade;
import com.welremex.quickbuild.migration.qb1.facade.GoogleTalkNotifierFacade;
import com.welremex.quickbuild.migration.qb1.facade.JabberNotifierFacade;
import com.welremex.quickbuild.migration.qb1.facade.ManualScheduleFacade;
import com.welremex.quickbuild.migration.qb1.facade.MsnNotifierFacade;
import com.welremex.quickbuild.migration.qb1.facade.NotBuildableScheduleFacade;
import com.welremex.quickbuild.migration.qb1.facade.NotifyStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.PeriodicalScheduleFacade;
import com.welremex.quickbuild.migration.qb1.facade.PromoteDestinationFacade;
import com.welremex.quickbuild.migration.qb1.facade.ReserveBuildsByCountFacade;
import com.welremex.quickbuild.migration.qb1.facade.ReserveBuildsByDaysFacade;
import com.welremex.quickbuild.migration.qb1.facade.VariableFacade;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import com.welremex.quickbuild.migration.qb1.facade.BaseClearcaseRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.CvsModuleFacade;
import com.welremex.quickbuild.migration.qb1.facade.CvsRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.ParallelStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.SerialStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.SvnModuleFacade;
import com.welremex.quickbuild.migration.qb1.facade.SvnRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.UCMClearcaseRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.AccurevRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.QuickBuildModuleFacade;
import com.welremex.quickbuild.migration.qb1.facade.QuickBuildRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.VssModuleFacade;
import com.welremex.quickbuild.migration.qb1.facade.VssRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.FileSystemRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.PerforceModuleFacade;
import com.welremex.quickbuild.migration.qb1.facade.PerforceRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.StarTeamModuleFacade;
import com.welremex.quickbuild.migration.qb1.facade.StarTeamRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.TemplatedPerforceRepositoryFacade;
import com.welremex.quickbuild.util.Pair;
import com.welremex.quickbuild.migration.qb1.facade.TriggerBuildStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.AntBuilderFacade;
import com.welremex.quickbuild.migration.qb1.facade.CommandBuilderFacade;
import com.welremex.quickbuild.migration.qb1.facade.DummyBuilderFacade;
import com.welremex.quickbuild.migration.qb1.facade.Maven2BuilderFacade;
import com.welremex.quickbuild.migration.qb1.facade.MavenBuilderFacade;
import com.welremex.quickbuild.migration.qb1.facade.NAntBuilderFacade;
import com.welremex.quickbuild.migration.qb1.facade.RakeBuilderFacade;
import com.welremex.quickbuild.migration.qb1.facade.ChangePermissionsFacade;
import com.welremex.quickbuild.migration.qb1.facade.CheckoutStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.FixEolEofFacade;
import com.welremex.quickbuild.migration.qb1.facade.LabelPromotionStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.PublishStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.DummyRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.DummyStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.FailStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.LabelStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.TemplateEvaluationStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.PromoteSettingFacade;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.migration.qb1.facade.BackupSettingFacade;
import com.welremex.quickbuild.migration.qb1.facade.BuildDependentGuidRelationFacade;
import com.welremex.quickbuild.migration.qb1.facade.BuildLabelRelationFacade;
import com.welremex.quickbuild.migration.qb1.facade.ConfigurationDependentGuidRelationFacade;
import com.welremex.quickbuild.migration.qb1.facade.DependentGuidFacade;
import com.welremex.quickbuild.migration.qb1.facade.LabelFacade;
import com.welremex.quickbuild.migration.qb1.facade.MetaInfoFacade;
import com.welremex.quickbuild.migration.qb1.facade.MigrationSettingFacade;
import com.welremex.quickbuild.migration.qb1.facade.PathFacade;
import com.welremex.quickbuild.migration.qb1.facade.PromoteSourceFacade;
import com.welremex.quickbuild.migration.qb1.facade.PromotionFacade;
import com.welremex.quickbuild.migration.qb1.facade.RestoreSettingFacade;
import com.welremex.quickbuild.migration.qb1.facade.SelfBindingLdapAuthenticationProviderFacade;
import com.welremex.quickbuild.migration.qb1.facade.SequenceFacade;
import com.welremex.quickbuild.migration.qb1.facade.SystemLicenseFacade;
import com.welremex.quickbuild.migration.qb1.facade.UserPreferenceFacade;
import com.welremex.quickbuild.migration.qb1.facade.VisitFacade;
import com.welremex.quickbuild.validation.validator.NameValidator;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.XStream11XmlFriendlyReplacer;
import com.thoughtworks.xstream.io.xml.XppDriver;

/**
 * All state is static and the maps are never cleared here, so one call to toVersion1 sees whatever
 * earlier calls in the same JVM left behind; calls must not overlap.
 * <p>
 * Converts QB1 data into XML documents for the model classes. All state is static and shared
 * between the migrate methods, so the order in which they run matters.
 * <p>
 * All state here is static and shared across every configuration. The notifier credential fields
 * keep whatever the last matching notifier wrote, both in the notify-step loop and in the
 * subscription-notifier loop.
 * <p>
 * Converts QB1 facade objects into dom4j elements for the new configuration format. Properties
 * that cannot be carried over are still written, and a warning tells the user to rewrite them by
 * hand.
 * <p>
 * Builds repository XML elements from 1.x repository facades. A null build means a configuration
 * is being migrated; a non-null build adds checkout state and revisions.
 * <p>
 * Turns old step and repository settings into new step XML under a given steps element.
 * Expressions it can't map are copied through unchanged and a warning is logged, so migration
 * never stops on them.
 * <p>
 * Builds QuickBuild 2 XML documents from settings read out of 1.x, using dom4j. A warning is
 * logged wherever a value holding an expression is copied unchanged and must be rewritten by hand.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class Qb1Migrator {
	private static final Logger logger = LoggerFactory.getLogger(Qb1Migrator.class);
	
	// Set by toVersion1. getPublishDir falls back to its "publish" subdirectory when the 1.x
	// system setting names no global publish directory.
	private static File qb1Dir;
	
	// Set by toVersion1. It is written as the storage path in Settings.xml and is the root under
	// which migrateBuilds creates one "builds/<build id>" directory per build.
	private static File storageDir;
	
	// Filled by migrateSettings from the decrypted 1.x system setting and read by getPublishDir
	// for root configurations. migrateSettings must therefore run before migrateBuilds, or every
	// publish directory resolves against qb1Dir.
	private static String globalPublishDir;
	
	// The whole deserialized backup. Every migrate method and lookup helper reads from it, so
	// toVersion1 must load it before any of them runs.
	private static DataCollectionFacade dataCollection;
	
	// Index from configuration id to facade, filled in toVersion1 before the first migrate call.
	// getConfiguration throws when an id is missing, so every parent and build reference has to be
	// present in the backup.
	private static Map<Long, ConfigurationFacade> configurationFacades = new HashMap<Long, ConfigurationFacade>();
	
	// Maps each 1.x user id to the id migrateUsers assigned. migrateMemberships and
	// migrateSubscriptions translate user references through it, so both must run after
	// migrateUsers.
	private static Map<Long, Long> userIds = new HashMap<Long, Long>();
	
	// Maps a queue name to the sequential id given in migrateQueues. migrateConfigurations reads
	// it to link each configuration to its queue, so queues are migrated first; a later queue with
	// a duplicate name replaces the earlier entry.
	private static Map<String, Long> queueIds = new HashMap<String, Long>();
	
	// Memo for getConfigurationPath, keyed by configuration id, so each slash-joined path is built
	// once. Entries stay for the rest of the JVM because nothing clears the map.
	private static Map<Long, String> configurationPaths = new HashMap<Long, String>();
	
	/**
	 * Shared by all migrations. Each AccuRev repository with a non-blank executable path
	 * overwrites it, so the last one migrated wins.
	 *
	 * Each tool path, account or server below is optional. A null value means no plugin config is
	 * emitted for that tool or notifier.
	 */
	private static String accurevPath;
	
	// Written by both ClearCase migrators, trimmed, whenever a repository supplies a non-blank
	// cleartool path; the last one processed is what migratePluginConfigs emits.
	private static String cleartoolPath;
	
	// Written by migrateCvsRepository after its module loop, trimmed, when the repository supplies
	// a non-blank CVS executable path.
	private static String cvsPath;
	
	// Written by both the plain and the templated Perforce migrators, trimmed, whenever the
	// repository supplies a non-blank p4 path.
	private static String p4Path;
	
	// Written by migrateSvnRepository, trimmed, when the repository supplies a non-blank svn
	// executable path.
	private static String svnPath;
	
	// Written by migrateVssRepository, trimmed, when the repository supplies a non-blank ss
	// executable path.
	private static String ssPath;
	
	// Written by migrateBuildStep for each Ant builder with a non-blank executable path; unlike
	// the repository paths it is stored without trimming.
	private static String antPath;
	
	// Written by migrateBuildStep for Rake builders with a non-blank executable path, untrimmed.
	private static String rakePath;
	
	// Shared by the Maven 1 and Maven 2 branches of migrateBuildStep, so whichever builder is
	// migrated last decides the single Maven plugin setting.
	private static String mavenPath;
	
	// Written by migrateBuildStep for NAnt builders with a non-blank executable path, untrimmed.
	private static String nantPath;
	
	// Overwritten, together with port, account and password, by every Jabber notifier met either
	// through a notify step or as a subscription notifier. migratePluginConfigs uses these four
	// only when no GTalk account was collected.
	private static String jabberServer;
	
	// A primitive, so it stays 0 until a Jabber notifier is seen; migratePluginConfigs writes it
	// as a plain number.
	private static long jabberPort;
	
	// A non-null value here is what makes migratePluginConfigs emit a Jabber plugin config, unless
	// a GTalk account was also found.
	private static String jabberAccount;
	
	private static String jabberPassword;
	
	// When non-null, takes precedence over the Jabber fields in migratePluginConfigs, which then
	// write a fixed server, port and service name with this account.
	private static String gtalkAccount;
	
	private static String gtalkPassword;
	
	// A non-null value makes migratePluginConfigs emit an MSN plugin config with this account and
	// the matching password.
	private static String msnAccount;
	
	private static String msnPassword;
	
	// Already encrypted when stored. migrateUsers writes it for the user whose corrected name is
	// "admin", ignoring the password kept in the backup for that user.
	private static String adminPassword;
	
	/**
	 * Migrate QuickBuild 1 data.
	 * 
	 * @param qb1Dir
	 * 			directory containing QuickBuild 1 backup and configuration file
	 * @param dataDir
	 * 			directory to put migrated data
	 * @param storageDir
	 * 			directory to be used as storage path, must not be under the install directory
	 */
	public static void toVersion1(File qb1Dir, File dataDir, File storageDir) {
		// Kept in static fields because getPublishDir, migrateSettings and migrateBuilds read them
		// without being passed the directories.
		Qb1Migrator.qb1Dir = qb1Dir;
		Qb1Migrator.storageDir = storageDir;
		
		try {
			// getRelativePath yields a non-null path when the storage directory equals the install
			// directory or lies below it. Canonical paths resolve "..", "." and links first, so an
			// indirect spelling of the same location is caught as well.
			if (FileUtils.getRelativePath(storageDir.getCanonicalPath(), Bootstrap.installDir.getCanonicalPath()) != null)
				throw new RuntimeException("Storage directory should not be identical to or placed under QuickBuild install directory.");
		} catch (IOException e) {
			// A failure to canonicalise either directory aborts the whole migration as an
			// unchecked exception before any output is written.
			throw new RuntimeException(e);
		}
		
		FileReader fileReader = null;
		try {
			// backup.xml is an XStream serialisation of the 1.x data; getXStream maps its class
			// names onto the facade classes in this package, and the root maps to
			// DataCollectionFacade.
			fileReader = new FileReader(new File(qb1Dir, "backup.xml"));
			dataCollection = (DataCollectionFacade) getXStream().fromXML(fileReader);
		} catch (Exception e) {
			// Any parse or I/O failure stops the migration here, before the configuration index or
			// any output file exists.
			throw ExceptionUtils.wrapAsUnchecked(e);
		} finally {
			// Closing in finally releases the reader whether parsing succeeded or threw.
			IOUtils.closeQuietly(fileReader);
		}
		
		Properties configProps = new Properties();
		InputStream configIs = null;
		try {
			// config.properties is required; a missing file is rethrown unchecked rather than
			// falling back to defaults.
			configIs = new FileInputStream(new File(qb1Dir, "config.properties"));
			configProps.load(configIs);
		} catch (FileNotFoundException e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		} catch (IOException e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		} finally {
			// Closed quietly so a close failure can't hide an earlier load exception.
			IOUtils.closeQuietly(configIs);
		}
		
		// The admin password is taken from the 1.x properties file, not from the backup, because
		// migrateUsers writes this value for the admin user.
		adminPassword = configProps.getProperty("admin.password");
		// Blank or absent property means the fixed default password, encrypted the same way, so
		// the admin account always receives some password.
		if (StringUtils.isNotBlank(adminPassword)) {
			adminPassword = StringUtils.encrypt(adminPassword);
		} else {
			adminPassword = StringUtils.encrypt("123456");
		}
		
		// Indexing must happen before the migrate calls, since getConfiguration,
		// getConfigurationPath and the hierarchy lookups are used from the very first document
		// that mentions a configuration.
		for (ConfigurationFacade configuration: (List<ConfigurationFacade>) dataCollection.getConfigurations()) 
			configurationFacades.put(configuration.getId(), configuration);
		
		// Settings first: it decrypts the metadata and stores the global publish directory that
		// migrateBuilds needs. Each document is written as soon as it is built.
		FileUtils.writeFile(new File(dataDir, "Settings.xml"), migrateSettings());
		// Users must precede Memberships and Subscriptions, which translate user ids through the
		// userIds map filled here.
		FileUtils.writeFile(new File(dataDir, "Users.xml"), migrateUsers());
		FileUtils.writeFile(new File(dataDir, "Groups.xml"), migrateGroups());
		FileUtils.writeFile(new File(dataDir, "Memberships.xml"), migrateMemberships());
		FileUtils.writeFile(new File(dataDir, "ConfigurationAuthorizations.xml"), migrateConfigurationAuthorizations());
		// Queues must precede Configurations, whose queue reference is looked up by name in
		// queueIds.
		FileUtils.writeFile(new File(dataDir, "Queues.xml"), migrateQueues());
		// Configurations must precede Builds and PluginConfigs: it appends inherited build steps
		// to facade step lists, caches configuration paths, and collects tool paths and notifier
		// accounts for the plugin configs.
		FileUtils.writeFile(new File(dataDir, "Configurations.xml"), migrateConfigurations());		
		// Builds also reach the repository migrators, so tool paths seen only on build snapshots
		// are collected too before plugin configs are written.
		FileUtils.writeFile(new File(dataDir, "Builds.xml"), migrateBuilds());
		// Plugin configs come after both configurations and builds because they only read the
		// static tool and account fields those steps filled.
		FileUtils.writeFile(new File(dataDir, "PluginConfigs.xml"), migratePluginConfigs());
		FileUtils.writeFile(new File(dataDir, "Subscriptions.xml"), migrateSubscriptions());
	}

	// Builds Subscriptions.xml. A 1.x subscription can become zero, one or two records, one per
	// recognised condition, and record ids are numbered from 1 across the whole list rather than
	// reused from 1.x.
	private static VersionedDocument migrateSubscriptions() {
		logger.info("Processing subscriptions...");
		
		VersionedDocument subscriptionsDOM = new VersionedDocument();
		Element rootElement = subscriptionsDOM.addElement("list");
		
		int id = 1;
		for (BuildSubscriptionFacade subscription: (List<BuildSubscriptionFacade>) dataCollection.getBuildSubscriptions()) {
			// getUser throws if the subscriber is not in the backup; the corrected name is used
			// only in warning messages.
			String correctedUserName = correctName(getUser(subscription.getUser()).getName());
			String configurationPath = getConfigurationPath(subscription.getConfiguration());
			
			List<String> conditions = new ArrayList<String>();
			
			// Only these exact 1.x expression strings are recognised. Example: "true" yields
			// BUILD_SUCCESSFUL and BUILD_FAILED, "false" yields nothing, and any other text logs a
			// warning and also yields nothing, so that subscription produces no record.
			if (subscription.getNotifyCondition().equals("build.successful")) {
				conditions.add("BUILD_SUCCESSFUL");
			} else if (subscription.getNotifyCondition().equals("build.failed")) {
				conditions.add("BUILD_FAILED");
			} else if (subscription.getNotifyCondition().equals("true")) {
				conditions.add("BUILD_SUCCESSFUL");
				conditions.add("BUILD_FAILED");
			} else if (subscription.getNotifyCondition().equals("false")) {
				// does nothing
			} else if (subscription.getNotifyCondition().equals("lastBuild==null or lastBuild.successful and build.failed")) {
				conditions.add("BUILD_BROKEN");
			} else if (subscription.getNotifyCondition().equals("lastBuild==null or lastBuild.failed and build.successful")) {
				conditions.add("BUILD_FIXED");
			} else if (subscription.getNotifyCondition().equals("lastBuild==null or lastBuild.successful and build.failed or lastBuild.failed and build.successful")) {
				conditions.add("BUILD_BROKEN");
				conditions.add("BUILD_FIXED");
			} else if (subscription.getNotifyCondition().equals("build.failed or lastBuild==null or lastBuild.failed and build.successful")) {
				conditions.add("BUILD_FIXED");
				conditions.add("BUILD_FAILED");
			} else {
				logger.warn("Can not migrate subscription condition of user '" 
						+ correctedUserName + "' against configuration '" + configurationPath + "':" 
						+ subscription.getNotifyCondition());
			}
			
			String notifier;
			
			// The notify method is the 1.x notifier class name. Jabber and GTalk both map to the
			// one combined notifier; an unknown class falls back to Email with a warning.
			if (subscription.getNotifyMethod().equals("com.welremex.quickbuild.notifier.EmailNotifier")) {
				notifier = "Email";
			} else if (subscription.getNotifyMethod().equals("com.welremex.quickbuild.notifier.MsnNotifier")) {
				notifier = "MSN Messenger";
			} else if (subscription.getNotifyMethod().equals("com.welremex.quickbuild.notifier.GoogleTalkNotifier")
					|| subscription.getNotifyMethod().equals("com.welremex.quickbuild.notifier.JabberNotifier")) {
				notifier = "Jabber/Google Talk";
			} else {
				logger.warn("Unrecognized subscription notify method '" + subscription.getNotifyMethod() 
						+ "' of user '" + correctedUserName + "' against configuration '" 
						+ configurationPath + "'. Use email instead.");
				notifier = "Email";
			}
			
			// One record per condition. Example: the broken-or-fixed expression gives two
			// elements, BUILD_BROKEN with the current id n and BUILD_FIXED with id n+1.
			for (String condition: conditions) {
				Element subscriptionElement = rootElement.addElement("com.welremex.quickbuild.model.Subscription").addAttribute("version", "0");
				subscriptionElement.addElement("id").setText(String.valueOf(id));
				// The 1.x configuration id is written unchanged because migrateConfigurations
				// keeps configuration ids.
				subscriptionElement.addElement("configuration").setText(subscription.getConfiguration().toString());
				// The user reference is the new id from migrateUsers, not the 1.x id, which is why
				// Subscriptions.xml is built after Users.xml.
				subscriptionElement.addElement("user").setText(userIds.get(subscription.getUser()).toString());
				subscriptionElement.addElement("commitOnly").setText("false");
				// Every migrated subscription covers descendant configurations and is not limited
				// to committers; 1.x has no matching fields to carry over.
				subscriptionElement.addElement("subscribeDescendents").setText("true");
				subscriptionElement.addElement("condition").setText(condition);
				subscriptionElement.addElement("notifier").setText(notifier);
				id++;
			}
		}
		
		return subscriptionsDOM;
	}

	// Builds Settings.xml as Setting records with fixed ids 1, 4, 3, 6 and 5. The email (4) and
	// auto-backup (6) records are always written, but get an object only when the 1.x values are
	// present.
	private static VersionedDocument migrateSettings() {
		logger.info("Processing settings...");
		
		VersionedDocument settingsDOM = new VersionedDocument();
		Element rootElement = settingsDOM.addElement("list");

		Element settingElement = rootElement.addElement("com.welremex.quickbuild.model.Setting");
		settingElement.addAttribute("version", "0");
		settingElement.addElement("id").setText("1");
		settingElement.addElement("object").addAttribute("class", "string").setText("1");
		
		// The system setting lives in the backup's metadata as an encrypted string holding a
		// second XStream document; migrateQueues decrypts and parses it again for the queues.
		MetaDataFacade metaData = (MetaDataFacade) getXStream().fromXML(StringUtils.decrypt(dataCollection.getMetaData()));
		SystemSettingFacade systemSetting = metaData.getSystemSetting();

		// Stored for getPublishDir; this assignment is why migrateSettings must run before
		// migrateBuilds.
		globalPublishDir = systemSetting.getPublishDir();		
		
		settingElement = rootElement.addElement("com.welremex.quickbuild.model.Setting");
		settingElement.addAttribute("version", "0");
		settingElement.addElement("id").setText("4");
		
		// Without an SMTP host no email object is written at all, so port, SSL flag, user and
		// sender are dropped together.
		if (StringUtils.isNotBlank(systemSetting.getSmtpHost())) {
			Element emailElement = settingElement.addElement("object");
			emailElement.addAttribute("class", "com.welremex.quickbuild.settings.EmailSetting");
			emailElement.addElement("smtpHost").setText(systemSetting.getSmtpHost());
			emailElement.addElement("smtpPort").setText(String.valueOf(systemSetting.getSmtpPort()));
			emailElement.addElement("smtpOverSSL").setText(String.valueOf(systemSetting.isSmtpOverSSL()));
			if (StringUtils.isNotBlank(systemSetting.getSmtpUser()))
				emailElement.addElement("smtpUser").setText(systemSetting.getSmtpUser());
			if (StringUtils.isNotBlank(systemSetting.getSmtpPassword()))
				emailElement.addElement("smtpPassword").setText(StringUtils.encrypt(systemSetting.getSmtpPassword()));
			if (StringUtils.isNotBlank(systemSetting.getSenderEmail()))
				emailElement.addElement("senderAddress").setText(systemSetting.getSenderEmail());
		}
		
		settingElement = rootElement.addElement("com.welremex.quickbuild.model.Setting");
		settingElement.addAttribute("version", "0");
		settingElement.addElement("id").setText("3");
		
		Element systemSettingElement = settingElement.addElement("object");
		systemSettingElement.addAttribute("class", "com.welremex.quickbuild.settings.SystemSetting");
		// Absolute path so the setting does not depend on the working directory of the new server.
		systemSettingElement.addElement("storagePath").setText(storageDir.getAbsolutePath());
		
		settingElement = rootElement.addElement("com.welremex.quickbuild.model.Setting");
		settingElement.addAttribute("version", "0");
		settingElement.addElement("id").setText("6");

		// Auto-backup needs a schedule; with one but no folder, "backup" is used as the folder
		// name.
		if (StringUtils.isNotBlank(systemSetting.getDatabaseAutoBackupSchedule())) {
			Element autoBackupSettingElement = settingElement.addElement("object");
			autoBackupSettingElement.addAttribute("class", "com.welremex.quickbuild.settings.AutoBackupSetting");
			autoBackupSettingElement.addElement("schedule").setText(systemSetting.getDatabaseAutoBackupSchedule());
			if (StringUtils.isNotBlank(systemSetting.getDatabaseAutoBackupFolder()))
				autoBackupSettingElement.addElement("folder").setText(systemSetting.getDatabaseAutoBackupFolder());
			else
				autoBackupSettingElement.addElement("folder").setText("backup");
		}
		
		settingElement = rootElement.addElement("com.welremex.quickbuild.model.Setting");
		settingElement.addAttribute("version", "0");
		settingElement.addElement("id").setText("5");
		
		Element securityElement = settingElement.addElement("object");
		securityElement.addAttribute("class", "com.welremex.quickbuild.settings.SecuritySetting");
		
		// The anonymous and register groups are found by their exact 1.x names, and each one found
		// is named in the security setting; a missing group simply leaves its element out.
		for (GroupFacade group: (List<GroupFacade>) dataCollection.getGroups()) {
			if (group.getName().equals("anonymous")) {
				securityElement.addElement("anonymousGroup").setText("anonymous");
			} else if (group.getName().equals("register")) {
				securityElement.addElement("registerGroup").setText("register");
			}
		}

		// Sorts the backup's own authenticator list in place by ascending order, so
		// authenticatorDOMs keep 1.x priority; getAuthenticator later scans this same, now sorted,
		// list.
		Collections.sort(dataCollection.getAuthenticators(), new Comparator<AuthenticatorFacade>() {

			@Override
			public int compare(AuthenticatorFacade authenticator1,
					AuthenticatorFacade authenticator2) {
				return (int) (authenticator1.getOrder()-authenticator2.getOrder());
			}
			
		});
		
		Element authenticatorsElement = securityElement.addElement("authenticatorDOMs");
		
		for (AuthenticatorFacade authenticator: (List<AuthenticatorFacade>) dataCollection.getAuthenticators()) {
			// Only LdapAuthenticationProviderFacade providers carry over; any other provider skips
			// the whole authenticator with a warning, while users still referencing it keep its
			// name.
			if (!(authenticator.getAuthenticationProvider() instanceof LdapAuthenticationProviderFacade)) {
				logger.warn("Authenticator '" + authenticator.getName() + "' is not migrated since the self-binding"
						+ " authenticator is no longer supported.");
				continue;
			}
			
			// The additive strategy only triggers a warning; the authenticator is still migrated
			// with the replacing behaviour.
			if (authenticator.getGroupAssociationStrategy().equals("add")) {
				logger.warn("The additive group association strategy is no longer supported. Groups retrieved"
						+ " from LDAP will always replace groups in QuickBuild for a particular user.");
			}
			
			// Collects the groups linked to this authenticator in relation order, which decides
			// which one becomes the default group below.
			List<Long> groupIds = new ArrayList<Long>();
			for (AuthenticatorGroupRelationFacade relation: (List<AuthenticatorGroupRelationFacade>) dataCollection.getAuthenticatorGroupRelations()) {
				if (relation.getAuthenticator().equals(authenticator.getId()))
					groupIds.add(relation.getGroup());
			}
			
			String groupName = null;
			// Only the first linked group is kept as default group. Example: relations to groups 3
			// and 7 set group 3's corrected name and warn about the rest; an id with no group
			// aborts the migration.
			if (!groupIds.isEmpty()) {
				for (GroupFacade groupFacade: (List<GroupFacade>) dataCollection.getGroups()) {
					if (groupFacade.getId().equals(groupIds.get(0))) {
						groupName = correctName(groupFacade.getName());
						break;
					}
				}
				
				if (groupName == null)
					throw new RuntimeException("Can not find group with id '" + groupIds.get(0) + "'.");
				
				if (groupIds.size() > 1) {
					logger.warn("Only one default group is supported for authenticator. The LDAP authenticator is set " 
							+ "to use '" + groupName + "' as default group. "
							+ "Other groups are ignored.");
				}
			}
			
			Element authenticatorElement = authenticatorsElement
					.addElement("com.welremex.quickbuild.plugin.authenticator.ldap.LdapAuthenticator");
			authenticatorElement.addAttribute("version", "0");
			// Corrected with the same correctName as in migrateUsers, so a user's authenticator
			// reference matches this name.
			authenticatorElement.addElement("name").setText(correctName(authenticator.getName()));
			
			if (groupName != null)
				authenticatorElement.addElement("defaultGroupName").setText(groupName);
			
			LdapAuthenticationProviderFacade authenticationProvider = (LdapAuthenticationProviderFacade) authenticator.getAuthenticationProvider();
			
			authenticatorElement.addElement("ldapUrl").setText(authenticationProvider.getLdapUrl());
			authenticatorElement.addElement("followReferrals").setText(String.valueOf(authenticationProvider.isFollowReferrals()));
			if (StringUtils.isNotBlank(authenticationProvider.getBindUser()))
				authenticatorElement.addElement("bindUser").setText(authenticationProvider.getBindUser());
			if (StringUtils.isNotBlank(authenticationProvider.getBindPassword()))
				authenticatorElement.addElement("bindPassword").setText(StringUtils.encrypt(authenticationProvider.getBindPassword()));
			authenticatorElement.addElement("userSearchBase").setText(authenticationProvider.getUserSearchBase());
			authenticatorElement.addElement("userSearchFilter").setText(authenticationProvider.getUserSearchFilter());
			if (StringUtils.isNotBlank(authenticationProvider.getUserFullNameAttribute()))
				authenticatorElement.addElement("userFullNameAttribute").setText(authenticationProvider.getUserFullNameAttribute());
			if (StringUtils.isNotBlank(authenticationProvider.getUserEmailAttribute()))
				authenticatorElement.addElement("userEmailAttribute").setText(authenticationProvider.getUserEmailAttribute());
			
			// Strategy choice: no group name attribute means groups are not retrieved; with a
			// user-groups attribute groups are read from the user entry; otherwise they are
			// searched using the group search base and filter.
			if (StringUtils.isNotBlank(authenticationProvider.getGroupNameAttribute())) {
				if (StringUtils.isNotBlank(authenticationProvider.getUserGroupsAttribute())) {
					Element groupRetrievalStrategyElement = authenticatorElement.addElement("groupRetrievalStrategy")
							.addAttribute("class", "com.welremex.quickbuild.plugin.authenticator.ldap.GetGroupsUsingAttribute");
					groupRetrievalStrategyElement.addElement("groupNameAttribute").setText(authenticationProvider.getGroupNameAttribute());
					groupRetrievalStrategyElement.addElement("userGroupsAttribute").setText(authenticationProvider.getUserGroupsAttribute());
				} else {
					Element groupRetrievalStrategyElement = authenticatorElement.addElement("groupRetrievalStrategy")
							.addAttribute("class", "com.welremex.quickbuild.plugin.authenticator.ldap.SearchGroupsUsingFilter");
					groupRetrievalStrategyElement.addElement("groupNameAttribute").setText(authenticationProvider.getGroupNameAttribute());
					groupRetrievalStrategyElement.addElement("groupSearchBase").setText(authenticationProvider.getGroupSearchBase());
					groupRetrievalStrategyElement.addElement("groupSearchFilter").setText(authenticationProvider.getGroupSearchFilter());
				}
			} else {
				authenticatorElement.addElement("groupRetrievalStrategy")
					.addAttribute("class", "com.welremex.quickbuild.plugin.authenticator.ldap.DoNotRetrieveGroups");
			}
		}		

		return settingsDOM;
	}

	@SuppressWarnings("unchecked")
	private static VersionedDocument migrateBuilds() {
		logger.info("Processing builds...");
		
		VersionedDocument buildsDOM = new VersionedDocument();
		Element rootElement = buildsDOM.addElement("list");
		for (BuildFacade build: (List<BuildFacade>)dataCollection.getBuilds()) {
			String configurationPath = getConfigurationPath(build.getConfiguration());
			
			logger.info("Processing build '" + build.getVersion() + "' of configuration '" + configurationPath + "'...");
			Element buildElement = rootElement.addElement("com.welremex.quickbuild.model.Build").addAttribute("version", "0");
			buildElement.addElement("id").setText(String.valueOf(build.getId()));
			// 1.x keeps only a start date, so it stands in for both the request and the begin
			// date.
			buildElement.addElement("requestDate").setText(new ISO8601DateConverter().toString(build.getStartDate()));
			buildElement.addElement("beginDate").setText(new ISO8601DateConverter().toString(build.getStartDate()));
			buildElement.addElement("configuration").setText(String.valueOf(build.getConfiguration()));
			buildElement.addElement("version").setText(build.getVersion());	
			Element statusElement = buildElement.addElement("status");
			// Any status other than "successful" or "failed" is written as RUNNING.
			if (build.getStatus().equals("successful"))
				statusElement.setText("SUCCESSFUL");
			else if (build.getStatus().equals("failed"))
				statusElement.setText("FAILED");
			else
				statusElement.setText("RUNNING");
			// Duration is end minus start in milliseconds. Example: a start at 10:00:00 and an end
			// at 10:02:30 give 150000; without an end date the status date falls back to the start
			// date and no duration is written.
			if (build.getEndDate() != null) {
				buildElement.addElement("statusDate").setText(new ISO8601DateConverter().toString(build.getEndDate()));
				buildElement.addElement("duration").setText(String.valueOf(build.getEndDate().getTime()-build.getStartDate().getTime()));
			} else {
				buildElement.addElement("statusDate").setText(new ISO8601DateConverter().toString(build.getStartDate()));
			}
			buildElement.addElement("scheduled").setText("false");
			
			Element repositoriesElement = buildElement.addElement("repositoryDOMs");
			// A non-null build makes each repository migrator set checkout to true and write the
			// revision recorded for this build rather than the configured one.
			migrateRepositories(getConfiguration(build.getConfiguration()), build, build.getRepositories(), repositoriesElement);
			
			// Steps of a past build are not migrated; the empty element keeps the record's shape.
			buildElement.addElement("stepDOMs");
			
			// getPublishDir throws when a configuration's publish directory is an unresolvable
			// expression, which stops the whole migration rather than only this build.
			File publishDir = getPublishDir(build);
			if (publishDir.exists()) {
				try {
					// The target directory is named by the 1.x build id, the same id written into
					// the record above.
					File buildDir = new File(new File(Qb1Migrator.storageDir, "builds"), build.getId().toString());
					// An existing directory is emptied so rerunning the migration does not mix old
					// and new copies.
					if (buildDir.exists())
						FileUtils.cleanDir(buildDir);
					else
						FileUtils.createDir(buildDir);
					// The artifacts directory is copied wholesale when present; the log files
					// below are added into the same place.
					File artifactsDir = new File(publishDir, "artifacts");
					if (artifactsDir.exists()) {
						File newArtifactsDir = new File(buildDir, "artifacts");
						logger.info("Copying artifacts from directory '" + artifactsDir.getAbsolutePath() + "' to '" + newArtifactsDir.getAbsolutePath() + "'...");
						
						FileUtils.copyDir(artifactsDir, newArtifactsDir);
					}
					
					// Each HTML report is copied only when its start page exists, and a sibling
					// ".startpage" file records which page to open, e.g. "index.html".
					File cloverDir = new File(publishDir, "cloverHtmlReport");
					if (new File(cloverDir, "index.html").exists()) {
						FileUtils.copyDir(cloverDir, new File(buildDir, "html/Clover Html Report"));
						FileUtils.writeFile(new File(buildDir, "html/Clover Html Report.startpage"), "index.html", "UTF-8");
					}
					
					File junitDir = new File(publishDir, "junitHtmlReport");
					if (new File(junitDir, "index.html").exists()) {
						FileUtils.copyDir(junitDir, new File(buildDir, "html/JUnit Html Report"));
						FileUtils.writeFile(new File(buildDir, "html/JUnit Html Report.startpage"), "index.html", "UTF-8");
					} else if (new File(junitDir, "junit-noframes.html").exists()) {
						FileUtils.copyDir(junitDir, new File(buildDir, "html/JUnit Html Report"));
						FileUtils.writeFile(new File(buildDir, "html/JUnit Html Report.startpage"), "junit-noframes.html", "UTF-8");
					}
					
					File ncoverDir = new File(publishDir, "ncoverHtmlReport");
					if (new File(ncoverDir, "index.html").exists()) {
						FileUtils.copyDir(ncoverDir, new File(buildDir, "html/NCover Html Report"));
						FileUtils.writeFile(new File(buildDir, "html/NCover Html Report.startpage"), "index.html", "UTF-8");
					} else if (new File(ncoverDir, "index.htm").exists()) {
						FileUtils.copyDir(ncoverDir, new File(buildDir, "html/NCover Html Report"));
						FileUtils.writeFile(new File(buildDir, "html/NCover Html Report.startpage"), "index.htm", "UTF-8");
					}
					
					File nunitDir = new File(publishDir, "nunitHtmlReport");
					if (new File(nunitDir, "index.html").exists()) {
						FileUtils.copyDir(nunitDir, new File(buildDir, "html/NUnit Html Report"));
						FileUtils.writeFile(new File(buildDir, "html/NUnit Html Report.startpage"), "index.html", "UTF-8");
					} else if (new File(nunitDir, "index.htm").exists()) {
						FileUtils.copyDir(nunitDir, new File(buildDir, "html/NUnit Html Report"));
						FileUtils.writeFile(new File(buildDir, "html/NUnit Html Report.startpage"), "index.htm", "UTF-8");
					}
					
					File buildLogFile = new File(publishDir, "build_log.txt");
					if (buildLogFile.exists()) {
						// createDir is needed because the artifacts directory may not exist when
						// the 1.x build had no artifacts.
						FileUtils.createDir(new File(buildDir, "artifacts"));
						FileUtils.copyFile(buildLogFile, new File(buildDir, "artifacts/build_log.txt"));
					}
					
					File revisionLogFile = new File(publishDir, "revision_log.txt");
					if (revisionLogFile.exists()) {
						FileUtils.createDir(new File(buildDir, "artifacts"));
						FileUtils.copyFile(revisionLogFile, new File(buildDir, "artifacts/revision_log.txt"));
					}
				} catch (Exception e) {
					logger.error("Error copying QB1 artifacts.", e);
				}
			} else {
				logger.warn("Publish directory '" + publishDir.getAbsolutePath() + "' of build '" + build.getVersion() 
						+ "' of configuration '" + configurationPath + "' does not exist.");
			}
		}
		
		return buildsDOM;
	}

	// Example: a configuration publish directory of "/data/pub/app" and build version "1.2" give
	// "/data/pub/app/builds/1.2".
	private static File getPublishDir(BuildFacade build) {
		ConfigurationFacade configuration = getConfiguration(build.getConfiguration());
		return new File(getPublishDir(configuration) + "/builds/" + build.getVersion());
	}
	
	// Resolves recursively from the root down. A root (parent equals its own id) starts from the
	// global publish directory or qb1Dir/publish; each level then inherits, appends a relative
	// directory, or replaces with an absolute one.
	private static String getPublishDir(ConfigurationFacade configuration) {
		String parentPublishDir;
		if (!configuration.getParent().equals(configuration.getId())) {
			parentPublishDir = getPublishDir(getConfiguration(configuration.getParent()));
		} else {
			if (StringUtils.isBlank(globalPublishDir))
				parentPublishDir = qb1Dir.getAbsolutePath() + "/publish";
			else
				parentPublishDir = globalPublishDir;
		}
		
		String publishDir;
		// Blank or "." inherits the parent's directory unchanged.
		if (StringUtils.isBlank(configuration.getConfigurationSpecificPublishDir()) 
				|| configuration.getConfigurationSpecificPublishDir().trim().equals(".")) {
			publishDir = parentPublishDir;
		} else {
			String directory = configuration.getConfigurationSpecificPublishDir();
			// "${name}" is the one expression resolved here, using the raw, uncorrected
			// configuration name. Example: root "/pub", child "A" with "${name}", grandchild with
			// "out" give "/pub/A/out"; any other expression aborts the migration.
			if (directory.equals("${name}"))
				directory = configuration.getName();
			else if (isDynamic(directory))  {
				throw new RuntimeException("Can not determine publish directory of "
						+ "configuration '" + getConfigurationPath(configuration.getId()) + "' "
						+ "since the property 'Publish Directory' contains expression which can not be evaluated. "
						+ "To do the migration, please substitute this expression with the real value, backup 1.x database and migrate again.");
			}
			// An absolute directory ignores the parent entirely; a relative one is joined to it
			// with "/".
			if (new File(directory).isAbsolute()) 
				publishDir = directory;
			else
				publishDir = parentPublishDir + "/" + directory;
		} 
		
		return publishDir;
	}
	
	@SuppressWarnings("unchecked")
	private static AuthenticatorFacade getAuthenticator(Long authenticatorId) {
		for (AuthenticatorFacade authenticator: (List<AuthenticatorFacade>)dataCollection.getAuthenticators()) {
			if (authenticator.getId().equals(authenticatorId))
				return authenticator;
		}
		throw new RuntimeException("Can not find authenticator with identifier '" + authenticatorId + "'.");
	}

	@SuppressWarnings("unchecked")
	private static VersionedDocument migrateUsers() {
		logger.info("Processing users...");
		
		VersionedDocument usersDOM = new VersionedDocument();
		Element rootElement = usersDOM.addElement("list");
		for (UserFacade user: (List<UserFacade>)dataCollection.getUsers()) {
			// A user with a blank name gets no record and no userIds entry.
			if (StringUtils.isBlank(user.getName()))
				continue;
			
			Element userElement = rootElement.addElement("com.welremex.quickbuild.model.User").addAttribute("version", "0");
			
			Long newId;
			// "admin" is pinned to id 1 and everyone else shifts up by one. Example: 1.x ids 1, 2
			// and 5 for "x", "admin" and "y" become 2, 1 and 6.
			if (user.getName().equals("admin"))
				newId = 1L;
			else
				newId = user.getId()+1;
			userElement.addElement("id").setText(String.valueOf(newId));
			userIds.put(user.getId(), newId);
			
			String correctedName = correctName(user.getName());
			if (!correctedName.equals(user.getName())) {
				logger.warn("Name is changed to '" + correctedName + "' for user '" + user.getName() 
						+ "' since it contains not allowed characters.");
			}
			
			// The authenticator is referenced by its corrected name, matching the name
			// migrateSettings wrote for it.
			if (user.getAuthenticator() != null)
				userElement.addElement("authenticator").setText(correctName(getAuthenticator(user.getAuthenticator()).getName()));
			userElement.addElement("name").setText(correctedName);
			
			if (StringUtils.isNotBlank(user.getFullName()))
				userElement.addElement("fullName").setText(user.getFullName());
			
			if (StringUtils.isNotBlank(user.getEmail()))
				userElement.addElement("email").setText(user.getEmail());
			
			// The check uses the corrected name. The admin password comes from config.properties;
			// other non-blank passwords are copied as stored in the backup; a blank one gets the
			// encrypted default with a warning.
			if (correctedName.equals("admin"))
				userElement.addElement("password").setText(adminPassword);
			else if (StringUtils.isNotBlank(user.getPassword()))
				userElement.addElement("password").setText(user.getPassword());
			else {
				logger.warn("Empty password is not allowed for user '" + correctedName + "'. " 
						+ "The value '123456' is used as initial password.");
				userElement.addElement("password").setText(StringUtils.encrypt("123456"));
			}
			// Marks the password secret whichever branch above wrote it, which is why every branch
			// must add a password element.
			userElement.element("password").addAttribute("secret", "true");
			
			Element pluginSettingDOMs = userElement.addElement("pluginSettingDOMs");
			// Per-user notifier accounts become plugin setting entries keyed by notifier plugin
			// id.
			if (StringUtils.isNotBlank(user.getMsnAccount())) {
				Element entryElement = pluginSettingDOMs.addElement("entry");
				entryElement.addElement("string").setText("com.welremex.quickbuild.plugin.notifier.msn");
				entryElement.addElement("com.welremex.quickbuild.plugin.notifier.msn.MsnUserSetting").addAttribute("version", "0")
						.addElement("msnAccount").setText(user.getMsnAccount());
			}
			// GTalk accounts are migrated as Jabber accounts
			if (StringUtils.isNotBlank(user.getGmailAccount())) {
				Element entryElement = pluginSettingDOMs.addElement("entry");
				entryElement.addElement("string").setText("com.welremex.quickbuild.plugin.notifier.jabber");
				entryElement.addElement("com.welremex.quickbuild.plugin.notifier.jabber.JabberUserSetting").addAttribute("version", "0")
						.addElement("jabberAccount").setText(user.getGmailAccount());
			} 

			// Only one jabber entry is written per user: when both GTalk and Jabber accounts exist
			// the GTalk one is kept and the Jabber account is dropped with a warning.
			if (StringUtils.isNotBlank(user.getJabberAccount())) {
				if (StringUtils.isBlank(user.getGmailAccount())) {
					Element entryElement = pluginSettingDOMs.addElement("entry");
					entryElement.addElement("string").setText("com.welremex.quickbuild.plugin.notifier.jabber");
					entryElement.addElement("com.welremex.quickbuild.plugin.notifier.jabber.JabberUserSetting").addAttribute("version", "0")
							.addElement("jabberAccount").setText(user.getJabberAccount());
				} else {
					logger.warn("Jabber account for user '" + correctedName + "' is ignored since GTalk and "
							+ "Jabber account can not be used in the same time now.");
				}
			} 
		}
		
		return usersDOM;
	}
	
	@SuppressWarnings("unchecked")
	private static VersionedDocument migrateGroups() {
		logger.info("Processing groups...");
		
		VersionedDocument groupsDOM = new VersionedDocument();
		Element rootElement = groupsDOM.addElement("list");
		for (GroupFacade group: (List<GroupFacade>)dataCollection.getGroups()) {
			Element groupElement = rootElement.addElement("com.welremex.quickbuild.model.Group").addAttribute("version", "0");
			groupElement.addElement("id").setText(String.valueOf(group.getId()));
			
			String correctedName = correctName(group.getName());
			if (!correctedName.equals(group.getName())) {
				logger.warn("Name is changed to '" + correctedName + "' for group '" + group.getName() 
						+ "' since it contains not allowed characters.");
			}
			
			groupElement.addElement("name").setText(correctedName);

			if (StringUtils.isNotBlank(group.getDescription())) 
				groupElement.addElement("description").setText(group.getDescription());
			
			// A group with Admin permission on any configuration becomes an admin group; the loop
			// stops at the first such grant, so the warning is logged once per group.
			for (ConfigurationAuthorizationFacade authorization: (List<ConfigurationAuthorizationFacade>)dataCollection.getConfigurationAuthorizations()) {
				if (authorization.getGroup().equals(group.getId()) && authorization.getPermission().equals("Admin")) {
					groupElement.addElement("admin").setText("true");
					
					logger.warn("Group '" + correctedName + "' has administrative right on configuration '" 
							+ getConfigurationPath(authorization.getConfiguration()) + "'. However for security reasons, "
							+ "only administrators can now modify configuration setting. Therefore, the group is migrated as an admin group.");
					
					break;
				}
			}
			
			// Ensures every group ends up with exactly one admin element.
			if (groupElement.element("admin") == null)
				groupElement.addElement("admin").setText("false");

			// The anonymous group, matched by corrected name, is denied the system log and agents;
			// every other group is allowed both.
			if (!correctedName.equals("anonymous")) {
				groupElement.addElement("systemLogAllowed").setText("true");
				groupElement.addElement("agentAllowed").setText("true");
			} else {
				groupElement.addElement("systemLogAllowed").setText("false");
				groupElement.addElement("agentAllowed").setText("false");
			} 
			
			groupElement.addElement("pluginSettingDOMs");
		}
		
		return groupsDOM;
	}

	@SuppressWarnings("unchecked")
	private static VersionedDocument migrateMemberships() {
		logger.info("Processing memberships...");
		
		VersionedDocument membershipsDOM = new VersionedDocument();
		Element rootElement = membershipsDOM.addElement("list");
		for (UserGroupRelationFacade membershipFacade: (List<UserGroupRelationFacade>)dataCollection.getUserGroupRelations()) {
			Element membershipElement = rootElement.addElement("com.welremex.quickbuild.model.Membership").addAttribute("version", "0");
			membershipElement.addElement("id").setText(String.valueOf(membershipFacade.getId()));
			membershipElement.addElement("user").setText(String.valueOf(userIds.get(membershipFacade.getUser())));
			membershipElement.addElement("group").setText(String.valueOf(membershipFacade.getGroup()));
		}
		
		return membershipsDOM;
	}
	
	@SuppressWarnings("unchecked")
	private static VersionedDocument migrateConfigurationAuthorizations() {
		logger.info("Processing authorizations...");
		
		VersionedDocument authorizationsDOM = new VersionedDocument();
		Element rootElement = authorizationsDOM.addElement("list");
		for (ConfigurationAuthorizationFacade authorization: (List<ConfigurationAuthorizationFacade>)dataCollection.getConfigurationAuthorizations()) {
			Element authorizationElement = rootElement.addElement("com.welremex.quickbuild.model.ConfigurationAuthorization").addAttribute("version", "0");
			authorizationElement.addElement("id").setText(authorization.getId().toString());
			authorizationElement.addElement("configuration").setText(authorization.getConfiguration().toString());
			authorizationElement.addElement("group").setText(authorization.getGroup().toString());
			
			Element permissionsElement = authorizationElement.addElement("permissions");
			// Any other permission, such as Admin, leaves the list empty; admin rights are carried
			// by migrateGroups instead.
			if (authorization.getPermission().equals("Build")) {
				permissionsElement.addElement("string").setText("ACCESS_SETTINGS");
				permissionsElement.addElement("string").setText("ACCESS_BUILD_LOG");
				permissionsElement.addElement("string").setText("ACCESS_BUILD_CHANGES");
				permissionsElement.addElement("string").setText("ACCESS_STATISTICS");
				permissionsElement.addElement("string").setText("ACCESS_WORKSPACE");
				permissionsElement.addElement("string").setText("PMD REPORT");
				permissionsElement.addElement("string").setText("MBUNIT");
				permissionsElement.addElement("string").setText("JUNIT REPORT");
				permissionsElement.addElement("string").setText("VIEW SOURCE");
				permissionsElement.addElement("string").setText("TESTNG REPORT");
				permissionsElement.addElement("string").setText("FINDBUGS REPORT");
				permissionsElement.addElement("string").setText("NUNIT REPORT");
				permissionsElement.addElement("string").setText("EMMA REPORT");
				permissionsElement.addElement("string").setText("CHECKSTYLE REPORT");
				permissionsElement.addElement("string").setText("COBERTURA REPORT");
				permissionsElement.addElement("string").setText("RUN_BUILD");
				permissionsElement.addElement("string").setText("STOP_BUILD");
				permissionsElement.addElement("string").setText("RECOMMEND_BUILD");
				permissionsElement.addElement("string").setText("REMOVE_WAITING_BUILD");
				permissionsElement.addElement("string").setText("PROMOTE_BUILD");
				permissionsElement.addElement("string").setText("DELETE_BUILD");
			} else if (authorization.getPermission().equals("View")) {
				permissionsElement.addElement("string").setText("ACCESS_SETTINGS");
				permissionsElement.addElement("string").setText("ACCESS_BUILD_LOG");
				permissionsElement.addElement("string").setText("ACCESS_BUILD_CHANGES");
				permissionsElement.addElement("string").setText("ACCESS_STATISTICS");
				permissionsElement.addElement("string").setText("ACCESS_WORKSPACE");
				permissionsElement.addElement("string").setText("PMD REPORT");
				permissionsElement.addElement("string").setText("MBUNIT");
				permissionsElement.addElement("string").setText("JUNIT REPORT");
				permissionsElement.addElement("string").setText("VIEW SOURCE");
				permissionsElement.addElement("string").setText("TESTNG REPORT");
				permissionsElement.addElement("string").setText("FINDBUGS REPORT");
				permissionsElement.addElement("string").setText("NUNIT REPORT");
				permissionsElement.addElement("string").setText("EMMA REPORT");
				permissionsElement.addElement("string").setText("CHECKSTYLE REPORT");
				permissionsElement.addElement("string").setText("COBERTURA REPORT");
			}
		}
		
		return authorizationsDOM;
	}

	@SuppressWarnings("unchecked")
	private static VersionedDocument migrateQueues() {
		logger.info("Processing queues...");
		
		MetaDataFacade metaData = (MetaDataFacade) getXStream().fromXML(StringUtils.decrypt(dataCollection.getMetaData()));
		VersionedDocument queuesDOM = new VersionedDocument();
		Long id = 0L;
		Element rootElement = queuesDOM.addElement("list");
		for (QueueFacade queueFacade: (List<QueueFacade>)metaData.getSystemQueues()) {
			Element queueElement = rootElement.addElement("com.welremex.quickbuild.model.Queue").addAttribute("version", "0");
			
			// The pre-increment makes ids 1, 2, 3 and so on in list order, and the same id is
			// recorded under the queue name below.
			queueElement.addElement("id").setText(String.valueOf(id=id+1));
			
			queueIds.put(queueFacade.getName(), id);
			
			queueElement.addElement("name").setText(queueFacade.getName());
			
			// A non-positive thread count becomes one worker. Example: 0 gives 1 and 4 gives 4.
			if (queueFacade.getThreadCount() <= 0)
				queueElement.addElement("workerCount").setText("1");
			else
				queueElement.addElement("workerCount").setText(String.valueOf(queueFacade.getThreadCount()));
			queueElement.addElement("aggregateAdjacentBuilds").setText(String.valueOf(queueFacade.isAggregateAdjacentBuilds()));
		}
		
		return queuesDOM;
	}

	// Backed by configurationFacades; throws for an unknown id, so a dangling parent or build
	// reference stops the migration.
	private static ConfigurationFacade getConfiguration(Long configurationId) {
		ConfigurationFacade configuration = configurationFacades.get(configurationId);
		if (configuration == null) 
			throw new RuntimeException("Can not find configuration with identifier: " + configurationId);
		return configuration;
	}

	// Returns the chain root first and the given configuration last, recursing until a
	// configuration whose parent is itself. Example: 9 under 5 under root 1 gives [1, 5, 9].
	private static List<ConfigurationFacade> getConfigurationHierarchy(Long configurationId) {
		List<ConfigurationFacade> hierarchy = new ArrayList<ConfigurationFacade>();
		
		ConfigurationFacade configuration = getConfiguration(configurationId);
		if (!configuration.getParent().equals(configuration.getId()))
			hierarchy.addAll(getConfigurationHierarchy(configuration.getParent()));
		
		hierarchy.add(configuration);
		
		return hierarchy;
	}

	// Joins the corrected names of the hierarchy with "/". Example: names "root", "a", "b" give
	// "root/a/b". The result is cached per id.
	private static String getConfigurationPath(Long configurationId) {
		String configurationPath = configurationPaths.get(configurationId);
		if (configurationPath == null) {
			configurationPath = "";
			List<ConfigurationFacade> hierarchy = getConfigurationHierarchy(configurationId);
			for (int i=0; i<hierarchy.size(); i++) {
				ConfigurationFacade configuration = hierarchy.get(i);
				String correctedName = correctName(configuration.getName());
				if (i != hierarchy.size()-1)
					configurationPath = configurationPath + correctedName + '/'; 
				else
					configurationPath = configurationPath + correctedName;
			}
			configurationPaths.put(configurationId, configurationPath);
		}
		
		return configurationPath;
	}

	// Searches from the configuration itself up to the root, so a step defined lower in the
	// hierarchy shadows an ancestor's step of the same name; null when none matches.
	private static Object getStep(List<ConfigurationFacade> configurationHierarchy, String stepName) {
		for (int i=configurationHierarchy.size()-1; i>=0; i--) {
			Object step = getStep(configurationHierarchy.get(i), stepName);
			if (step != null) {
				return step;
			}
		}
		return null;
	}

	// Compares exact names on this one configuration only; returns the first match or null.
	private static Object getStep(ConfigurationFacade configuration, String stepName) {
		for (Object step : configuration.getSteps()) {
			// steps have no common type, so their name is read reflectively
			String result;
			try {
				// getDeclaredMethod sees only a getName declared on the step's own class, not an
				// inherited one; a missing method or invocation error is rethrown unchecked.
				result = (String)step.getClass().getDeclaredMethod("getName").invoke(step);
			} catch (Exception e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
		    if (result.equals(stepName))
		    	return step;
		}
		return null;
	}
	
	// Nearest-first lookup like getStep, so a descendant's builder overrides an ancestor's builder
	// of the same name.
	private static Object getBuilder(List<ConfigurationFacade> configurationHierarchy, String builderName) {
    	for (int i=configurationHierarchy.size()-1; i>=0; i--) {
    		Object builder = getBuilder(configurationHierarchy.get(i), builderName);
    		if (builder != null)
    			return builder;
    	}
    	return null;
	}
	
	// Same reflective name match as for steps, applied to this configuration's builders only.
	private static Object getBuilder(ConfigurationFacade configuration, String builderName) {
		for (Object builder: configuration.getBuilders()) {
			String result;
			try {
				result = (String) builder.getClass().getDeclaredMethod("getName").invoke(builder);
			} catch (Exception e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			} 
				
			if (result.equals(builderName))
				return builder;
		}
		return null;
	}
	
 	// Nearest-first lookup used to resolve a notify step's notifier name within the hierarchy.
 	private static Object getNotifier(List<ConfigurationFacade> configurationHierarchy, String notifierName) {
    	for (int i=configurationHierarchy.size()-1; i>=0; i--) {
    		Object notifier = getNotifier(configurationHierarchy.get(i), notifierName);
    		if (notifier != null)
    			return notifier;
    	}
    	return null;
	}
	
	// Reflective exact-name match over this configuration's notifiers; null when none matches.
	private static Object getNotifier(ConfigurationFacade configuration, String notifierName) {
		for (Object notifier: configuration.getNotifiers()) {
			String result;
			try {
				result = (String) notifier.getClass().getDeclaredMethod("getName").invoke(notifier);
			} catch (Exception e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			} 
				
			if (result.equals(notifierName))
				return notifier;
		}
		return null;
	}
	
 	// Nearest-first lookup used by getMigratedRepositoryNames to find the repository a checkout or
 	// label promotion step refers to.
 	private static Object getRepository(List<ConfigurationFacade> configurationHierarchy, String repositoryName) {
    	for (int i=configurationHierarchy.size()-1; i>=0; i--) {
    		Object repository = getRepository(configurationHierarchy.get(i), repositoryName);
    		if (repository != null)
    			return repository;
    	}
    	return null;
	}
	
	// Reflective exact-name match over this configuration's repositories; null when none matches.
	private static Object getRepository(ConfigurationFacade configuration, String repositoryName) {
		for (Object repository: configuration.getRepositories()) {
			String result;
			try {
				result = (String) repository.getClass().getDeclaredMethod("getName").invoke(repository);
			} catch (Exception e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			} 
				
			if (result.equals(repositoryName))
				return repository;
		}
		return null;
	}
	
 	// Nearest-first lookup of a login mapping, so a child's mapping shadows a parent's mapping
 	// with the same name.
 	private static LoginMappingFacade getLoginMapping(List<ConfigurationFacade> configurationHierarchy, String loginMappingName) {
    	for (int i=configurationHierarchy.size()-1; i>=0; i--) {
    		LoginMappingFacade loginMapping = getLoginMapping(configurationHierarchy.get(i), loginMappingName);
    		if (loginMapping != null)
    			return loginMapping;
    	}
    	return null;
	}
	
	// Login mappings are typed facades, so the name is read directly instead of reflectively.
	private static LoginMappingFacade getLoginMapping(ConfigurationFacade configuration, String loginMappingName) {
		for (LoginMappingFacade loginMapping: (List<LoginMappingFacade>) configuration.getLoginMappings()) {
			if (loginMapping.getName().equals(loginMappingName)) {
				return loginMapping;
			}
		}
		return null;
	}
	
	// Builds Configurations.xml. Besides writing records it appends inherited build steps to each
	// facade's step list and records Jabber, GTalk and MSN sender accounts and tool paths for
	// migratePluginConfigs.
	private static VersionedDocument migrateConfigurations() {
		VersionedDocument configurationsDOM = new VersionedDocument();
		
		Element rootElement = configurationsDOM.addElement("list");
		
		for (ConfigurationFacade configuration: (List<ConfigurationFacade>)dataCollection.getConfigurations()) {
			String configurationPath = getConfigurationPath(configuration.getId());
			logger.info("Processing configuration '" + configurationPath + "'...");
			Element configurationElement = rootElement.addElement("com.welremex.quickbuild.model.Configuration").addAttribute("version", "0");

			String checkoutsDir = configuration.getConfigurationSpecificCheckoutsDir();
			// Only a literal absolute checkouts directory is kept. Otherwise the root
			// configuration (id 1) gets "${current.name}" and other configurations get no
			// workspace path element.
			if (!isDynamic(checkoutsDir) && new File(checkoutsDir).isAbsolute()) {
				configurationElement.addElement("workspacePath").setText(checkoutsDir);
			} else if (configuration.getId().equals(1L)) {
				configurationElement.addElement("workspacePath").setText("${current.name}");
			}
			
			// Anything that is neither do-not-cleanup nor keep-by-count is cast as keep-by-days.
			if (configuration.getBuildCleanupStrategy() instanceof DoNotCleanupBuildFacade) {
				configurationElement.addElement("cleanupStrategy").addAttribute("class", "com.welremex.quickbuild.buildcleanup.DoNotCleanup");
			} else if (configuration.getBuildCleanupStrategy() instanceof ReserveBuildsByCountFacade) {
				ReserveBuildsByCountFacade cleanupStrategy = (ReserveBuildsByCountFacade) configuration.getBuildCleanupStrategy();
				Element cleanupStrategyElement = configurationElement.addElement("cleanupStrategy").addAttribute("class", "com.welremex.quickbuild.buildcleanup.ReserveByCount");
				cleanupStrategyElement.addElement("reserveCount").setText(String.valueOf(cleanupStrategy.getReserveCount()));
			} else {
				ReserveBuildsByDaysFacade cleanupStrategy = (ReserveBuildsByDaysFacade) configuration.getBuildCleanupStrategy();
				Element cleanupStrategyElement = configurationElement.addElement("cleanupStrategy").addAttribute("class", "com.welremex.quickbuild.buildcleanup.ReserveByDays");
				cleanupStrategyElement.addElement("reserveDays").setText(String.valueOf(cleanupStrategy.getDaysToReserve()));
			}
			
			if (StringUtils.isNotBlank(configuration.getDescription()))
				configurationElement.addElement("description").setText(configuration.getDescription());
			
			// "verbose" maps to DEBUG, "normal" to INFO, and any other level to WARN.
			if (configuration.getLogLevel().equals("verbose"))
				configurationElement.addElement("logLevel").setText("DEBUG");
			else if (configuration.getLogLevel().equals("normal"))
				configurationElement.addElement("logLevel").setText("INFO");
			else
				configurationElement.addElement("logLevel").setText("WARN");
			
			// The next build version is copied verbatim even when it holds an expression; the
			// warning asks for a manual rewrite.
			String nextBuildVersion = configuration.getNextBuildVersion();
			if (StringUtils.isNotBlank(nextBuildVersion)) {
				Element nextBuildVersionElement = configurationElement.addElement("nextBuildVersion");
				nextBuildVersionElement.setText(nextBuildVersion);
				if (isDynamic(nextBuildVersion)) {
					logger.warn("Can not migrate next build version of configuration '" + configurationPath + "'. Please refer"
							+ " to scripting help to re-write the enclosed expression");
				}
			}
			
			// The 1.x id is kept so Builds, Authorizations, Subscriptions and parent references
			// stay valid without remapping.
			configurationElement.addElement("id").setText(configuration.getId().toString());

			// A queue name that migrateQueues did not see is warned about and the configuration
			// keeps no queue.
			if (StringUtils.isNotBlank(configuration.getQueueName())) {
				Long queueId = queueIds.get(configuration.getQueueName());
				if (queueId != null) {
					configurationElement.addElement("queue").setText(queueId.toString());
				} else {
					logger.warn("Configuration '{}' is associated with queue '{}' which does not exist.", 
							configurationPath, configuration.getQueueName());
				}
			}
			
			String correctedName = correctName(configuration.getName());
			if (!correctedName.equals(configuration.getName()))
				logger.warn("Name is changed to '" + correctedName + "' for configuration '" + configuration.getName() + "' (full path:{}) since it contains not allowed characters.", configurationPath);
			configurationElement.addElement("name").setText(correctedName);
			
			// The root configuration (id 1) gets a snapshot script over all involved repositories
			// and fixed priority and timeout values.
			if (configuration.getId().equals(1L)) {
				configurationElement.addElement("snapshotTakingScript").setText(
						"for(repository: current.getInvolvedRepositories()) {\n"
						+ "  repository.takeSnapshot();\n"
						+ "}");
				configurationElement.addElement("priority").setText("5");
				configurationElement.addElement("timeout").setText(String.valueOf(720));
			}
			
			// Only the four exact 1.x forms are translated into scripts or constants; any other
			// condition is copied trimmed with a warning.
			if (StringUtils.isNotBlank(configuration.getBuildNecessaryCondition())) {
				Element buildConditionElement = configurationElement.addElement("buildCondition");
				
				String buildNecessaryCondition = configuration.getBuildNecessaryCondition().trim();
				// "effectingRepositoriesModified" becomes a loop returning true when any involved
				// repository changed.
				if (buildNecessaryCondition.equals("effectingRepositoriesModified")) {
					buildConditionElement.setText(
							"for(repository: current.getInvolvedRepositories()) {\n"
							+ "  if (repository.isChanged()) return true;\n"
							+ "}\n"
							+ "return false;");
				} else if (buildNecessaryCondition.equals("lastBuild==null or lastBuild.failed or effectingRepositoriesModified")) {
					buildConditionElement.setText(
							"if (current.latestFinishedBuild == null || current.latestFinishedBuild.failed)\n"
							+ "  return true;\n"
							+ "for(repository: current.getInvolvedRepositories()) {\n"
							+ "  if (repository.isChanged()) return true;\n"
							+ "}\n"
							+ "return false;");
				} else if (buildNecessaryCondition.equals("true")) {
					buildConditionElement.setText("true");
				} else if (buildNecessaryCondition.equals("false")) {
					buildConditionElement.setText("false");
				} else {
					buildConditionElement.setText(buildNecessaryCondition);
					logger.warn("Can not migrate build necessary condition of configuration '" + configurationPath + "'. Please refer"
							+ " to scripting help to re-write the condition. Please note that this condition is now named 'build condition' "
							+ "and can be changed by edit advanced setting of the configuration.");
				}
			}
			
			// Roots (parent equals own id) get no parent element.
			if (!configuration.getParent().equals(configuration.getId()))
				configurationElement.addElement("parent").setText(configuration.getParent().toString());
			
			// Not-buildable and manual schedules both become NoSchedule; a periodical interval is
			// multiplied by 60, e.g. 5 becomes 300; anything else is cast as a cron schedule.
			Element scheduleElement = configurationElement.addElement("schedule");
			if (configuration.getSchedule() instanceof NotBuildableScheduleFacade) {
				scheduleElement.addAttribute("class", "com.welremex.quickbuild.taskschedule.schedule.NoSchedule");
			} else if (configuration.getSchedule() instanceof ManualScheduleFacade) {
				scheduleElement.addAttribute("class", "com.welremex.quickbuild.taskschedule.schedule.NoSchedule");
			} else if (configuration.getSchedule() instanceof PeriodicalScheduleFacade) {
				PeriodicalScheduleFacade schedule = (PeriodicalScheduleFacade) configuration.getSchedule();
				scheduleElement.addAttribute("class", "com.welremex.quickbuild.taskschedule.schedule.PeriodicalSchedule").addElement("repeatInterval").setText(String.valueOf(schedule.getRepeatInterval()*60L));
			} else {
				CronScheduleFacade schedule = (CronScheduleFacade) configuration.getSchedule();
				scheduleElement.addAttribute("class", "com.welremex.quickbuild.taskschedule.schedule.CronSchedule").addElement("expression").setText(schedule.getExpression());
			}
			// Only the not-buildable schedule clears the buildable flag; manual configurations
			// stay buildable.
			if (configuration.getSchedule() instanceof NotBuildableScheduleFacade) {
				configurationElement.addElement("buildable").setText("false");
			} else { 
				configurationElement.addElement("buildable").setText("true");
			}
			
			Element statusElement = configurationElement.addElement("status");
			// "created" and "successful" become IDLE, "failed" becomes ERROR, any other status
			// RUNNING.
			if (configuration.getStatus().equals("created")) {
				statusElement.setText("IDLE");
			} else if (configuration.getStatus().equals("successful")) {
				statusElement.setText("IDLE");
			} else if (configuration.getStatus().equals("failed")) {
				statusElement.setText("ERROR");
			} else {
				statusElement.setText("RUNNING");
			}

			configurationElement.addElement("statusDate").setText(new ISO8601DateConverter().toString(configuration.getStatusDate()));

			// Every 1.x variable becomes a non-prompted variable; a blank value writes no value
			// element.
			Element variablesElement = configurationElement.addElement("variables");
			for (Map.Entry<String, VariableFacade> entry: (Set<Map.Entry<String, VariableFacade>>)configuration.getVariables().entrySet()) {
				Element variableElement = variablesElement.addElement("com.welremex.quickbuild.variable.Variable");
				String key = entry.getKey();
				VariableFacade variable = entry.getValue();
				variableElement.addElement("name").setText(key);
				if (StringUtils.isNotBlank(variable.getValue())) {
					variableElement.addElement("value").setText(variable.getValue());
					if (isDynamic(variable.getValue())) {
						logger.warn("Can not migrate variable '" + key + "' of configuration '" + configurationPath + "'. Please refer"
								+ " to scripting help to re-write the enclosed expression. Variables can be changed by edit advanced setting"
								+ " of the configuration.");
					}
				}
				variableElement.addElement("promptSetting").addAttribute("class", "com.welremex.quickbuild.variable.DoNotPrompt").addElement("allowEmpty").setText("false");
			}
			// Build setting variables turn into prompts. A variable with the same trimmed name
			// switches to a text prompt allowing empty input; otherwise a new variable without a
			// value is added.
			BuildSettingFacade buildSetting = configuration.getBuildSetting();
			if (buildSetting != null) {
				for (Map.Entry<String, String> entry: (Set<Map.Entry<String, String>>)configuration.getBuildSetting().getVariables().entrySet()) {
					Element variableElement = null;
					for (Element element: variablesElement.elements()) {
						if (element.elementText("name").trim().equals(entry.getKey())) {
							variableElement = element;
							break;
						}
					}
					if (variableElement != null) {
						variableElement.element("promptSetting")
								.addAttribute("class", "com.welremex.quickbuild.variable.PromptAsTextInput")
								.element("allowEmpty").setText("true");
					} else {
						variableElement = variablesElement.addElement("com.welremex.quickbuild.variable.Variable");
						variableElement.addElement("name").setText(entry.getKey());
						variableElement.addElement("promptSetting")
								.addAttribute("class", "com.welremex.quickbuild.variable.PromptAsTextInput")
								.addElement("allowEmpty").setText("true");
					}
				}
			}
			
			// Promotion config is written only when there is at least one destination.
			List<PromoteDestinationFacade> promoteDestinations = configuration.getPromoteDestinations();
			if (!promoteDestinations.isEmpty()) {
				Element promotionSettingElement = configurationElement.addElement("promotionConfig").addAttribute("class", "com.welremex.quickbuild.promotion.PromotionSetting");
				migratePromotionConfig(promotionSettingElement, promoteDestinations, configuration.getPromoteSetting(), configurationPath);
			}
			
			// Created before the notification section so the notifier entries added later land
			// inside it.
			Element pluginSettingsElement = configurationElement.addElement("pluginSettingDOMs");
			
			Element repositoriesElement = configurationElement.addElement("repositoryDOMs");
			// A null build means configuration mode: checkout is false and configured, not
			// recorded, revisions are written.
			migrateRepositories(configuration, null, configuration.getRepositories(), repositoriesElement);
			
			List<ConfigurationFacade> configurationHierarchy = getConfigurationHierarchy(configuration.getId());
			
			// Names declared on this configuration itself; used below to decide which inherited
			// build steps to copy down.
			Set<String> builderNames = new HashSet<String>();
			for (Object builder: configuration.getBuilders()) {
				try {
					builderNames.add((String)builder.getClass().getDeclaredMethod("getName").invoke(builder));
				} catch (Exception e) {
					throw ExceptionUtils.wrapAsUnchecked(e);
				}
			}
			
			Set<String> stepNames = new HashSet<String>();
			for (Object step: configuration.getSteps()) {
				try {
					stepNames.add((String)step.getClass().getDeclaredMethod("getName").invoke(step));
				} catch (Exception e) {
					throw ExceptionUtils.wrapAsUnchecked(e);
				}
			}
			
			// Walks the hierarchy from root to leaf, so a descendant's step replaces an ancestor's
			// step of the same name in the map.
			Map<String, Object> visibleSteps = new HashMap<String, Object>();
			for (ConfigurationFacade eachConf: configurationHierarchy) {
				for (Object eachStep: eachConf.getSteps()) {
					String stepName;
					try {
						stepName = (String)eachStep.getClass().getDeclaredMethod("getName").invoke(eachStep); 
					} catch (Exception e) {
						throw ExceptionUtils.wrapAsUnchecked(e);
					}
					visibleSteps.put(stepName, eachStep);
				}
			}
			
			// An inherited build step is copied into this configuration's own step list when this
			// configuration redefines its builder but not the step, so it is migrated against the
			// overriding builder. Example: the parent has step "compile" using builder "ant" and
			// the child only redefines "ant".
			for (Map.Entry<String, Object> entry: visibleSteps.entrySet()) {
				if (!(entry.getValue() instanceof BuildStepFacade))
					continue;
				BuildStepFacade buildStep = (BuildStepFacade) entry.getValue();
				if (builderNames.contains(buildStep.getBuilderName()) && !stepNames.contains(entry.getKey())) {
					// This mutates the facade's step list, so later lookups through getStep on
					// this configuration also see the copied step.
					configuration.getSteps().add(entry.getValue());
				}
			}

			Element stepsElement = configurationElement.addElement("stepDOMs");
			migrateSteps(configuration, configuration.getSteps(), stepsElement);
			
			// Notification settings derive from the notify steps reachable from the "default"
			// step; without one, no notifier entries are written at all.
			Object defaultStep = getStep(configurationHierarchy, "default");
			
			if (defaultStep != null) {
				logger.info("Processing notify setting...");
				List<NotifyStepFacade> usedNotifySteps = new ArrayList<NotifyStepFacade>();
				// Collects notify steps in depth-first order through serial and parallel members.
				fillUsedNotifySteps(configurationHierarchy, defaultStep, usedNotifySteps);
				
				List<NotifyStepFacade> usedEmailNotifySteps = new ArrayList<NotifyStepFacade>();
				List<NotifyStepFacade> usedJabberNotifySteps = new ArrayList<NotifyStepFacade>();
				List<NotifyStepFacade> usedMsnNotifySteps = new ArrayList<NotifyStepFacade>();
				
				for (NotifyStepFacade notifyStep: usedNotifySteps) {
					// Resolves the notifier nearest in the hierarchy; a notify step whose notifier
					// is missing is dropped with a warning.
					Object notifier = getNotifier(configurationHierarchy, notifyStep.getNotifierName());
					if (notifier == null) {
						logger.warn("Can not find notifier '" + notifyStep.getNotifierName() + "' in configuation hierarchy '" + configurationPath + "', ignoring notify step '" + notifyStep.getName() + "'.");
					} else if (notifier instanceof EmailNotifierFacade) {
						usedEmailNotifySteps.add(notifyStep);
					} else if (notifier instanceof JabberNotifierFacade) {
						// Each Jabber, MSN or GTalk notifier overwrites the shared credential
						// fields, so the last one met decides the single plugin config.
						JabberNotifierFacade jabberNotifier = (JabberNotifierFacade)notifier;
						jabberServer = jabberNotifier.getJabberServer();
						jabberPort = jabberNotifier.getJabberPort();
						jabberAccount = jabberNotifier.getSenderAccount();
						jabberPassword = jabberNotifier.getSenderPassword();
						usedJabberNotifySteps.add(notifyStep);
					} else if (notifier instanceof MsnNotifierFacade) {
						MsnNotifierFacade msnNotifier = (MsnNotifierFacade)notifier;
						msnAccount = msnNotifier.getSenderAccount();
						msnPassword = msnNotifier.getSenderPassword();
						usedMsnNotifySteps.add(notifyStep);
					} else if (notifier instanceof GoogleTalkNotifierFacade) {
						GoogleTalkNotifierFacade gtalkNotifier = (GoogleTalkNotifierFacade)notifier;
						gtalkAccount = gtalkNotifier.getSenderAccount();
						gtalkPassword = gtalkNotifier.getSenderPassword();
						// GTalk notify steps join the Jabber list, since both map to the one
						// Jabber notifier plugin.
						usedJabberNotifySteps.add(notifyStep);
					} else if (notifier instanceof DummyNotifierFacade) {
						// ignore dummy notify step
					} else {
						logger.warn("Unrecognized notifier type '" + notifier.getClass().getName() + "': ignoring notify step '" + notifyStep.getName() + "' in configuration hierarchy '" + configurationPath + "'.");
					}
				}
				
				// Each of the three notifier plugins always gets an entry: a real setting when
				// steps exist, otherwise a NullPluginSetting.
				if (!usedEmailNotifySteps.isEmpty()) {
					Element entryElement = pluginSettingsElement.addElement("entry");
					entryElement.addElement("string").setText("com.welremex.quickbuild.plugin.notifier.email");
					
					Element emailNotifySettingElement = entryElement.addElement("com.welremex.quickbuild.plugin.notifier.email.EmailNotifySetting").addAttribute("version", "0");
					emailNotifySettingElement.addElement("emailSubject").setText("Build '${build.version}' of configuration '${configuration.pathName}' is ${build.status.name()}");
					emailNotifySettingElement.addElement("emailBody").setText("#parse (\"default_html_notification.vm\")");
					
					Element notificationsElement = emailNotifySettingElement.addElement("notifications");
					for (NotifyStepFacade emailNotifyStep: usedEmailNotifySteps) {
						// Blank receivers are removed from the facade's own list; a step left
						// without receivers produces no Notification.
						for (Iterator<String> it = emailNotifyStep.getReceivers().iterator(); it.hasNext();) {
							if (StringUtils.isBlank(it.next()))
								it.remove();
						}
						if (!emailNotifyStep.getReceivers().isEmpty()) {
							Element notificationElement = notificationsElement.addElement("com.welremex.quickbuild.Notification");
							migrateNotification(notificationElement, emailNotifyStep, configurationPath, "email");
						}
					}
				} else {
					Element entryElement = pluginSettingsElement.addElement("entry");
					entryElement.addElement("string").setText("com.welremex.quickbuild.plugin.notifier.email");
					entryElement.addElement("com.welremex.quickbuild.pluginsupport.NullPluginSetting").addAttribute("version", "0");
				}
				
				if (!usedMsnNotifySteps.isEmpty()) {
					Element entryElement = pluginSettingsElement.addElement("entry");
					entryElement.addElement("string").setText("com.welremex.quickbuild.plugin.notifier.msn");
					
					Element msnNotifySettingElement = entryElement.addElement("com.welremex.quickbuild.plugin.notifier.msn.MsnNotifySetting").addAttribute("version", "0");
					msnNotifySettingElement.addElement("message").setText("#parse (\"default_plain_notification.vm\")");
					
					Element notificationsElement = msnNotifySettingElement.addElement("notifications");
					for (NotifyStepFacade msnNotifyStep: usedMsnNotifySteps) {
						for (Iterator<String> it = msnNotifyStep.getReceivers().iterator(); it.hasNext();) {
							if (StringUtils.isBlank(it.next()))
								it.remove();
						}
						if (!msnNotifyStep.getReceivers().isEmpty()) {
							Element notificationElement = notificationsElement.addElement("com.welremex.quickbuild.Notification");
							migrateNotification(notificationElement, msnNotifyStep, configurationPath, "msn");
						}
					}
				} else {
					Element entryElement = pluginSettingsElement.addElement("entry");
					entryElement.addElement("string").setText("com.welremex.quickbuild.plugin.notifier.msn");
					entryElement.addElement("com.welremex.quickbuild.pluginsupport.NullPluginSetting").addAttribute("version", "0");
				}

				if (!usedJabberNotifySteps.isEmpty()) {
					Element entryElement = pluginSettingsElement.addElement("entry");
					entryElement.addElement("string").setText("com.welremex.quickbuild.plugin.notifier.jabber");
					
					Element jabberNotifySettingElement = entryElement.addElement("com.welremex.quickbuild.plugin.notifier.jabber.JabberNotifySetting").addAttribute("version", "0");
					jabberNotifySettingElement.addElement("message").setText("#parse (\"default_plain_notification.vm\")");
					
					Element notificationsElement = jabberNotifySettingElement.addElement("notifications");
					for (NotifyStepFacade jabberNotifyStep: usedJabberNotifySteps) {
						for (Iterator<String> it = jabberNotifyStep.getReceivers().iterator(); it.hasNext();) {
							if (StringUtils.isBlank(it.next()))
								it.remove();
						}
						if (!jabberNotifyStep.getReceivers().isEmpty()) {
							Element notificationElement = notificationsElement.addElement("com.welremex.quickbuild.Notification");
							migrateNotification(notificationElement, jabberNotifyStep, configurationPath, "jabber");
						}
					}
				} else {
					Element entryElement = pluginSettingsElement.addElement("entry");
					entryElement.addElement("string").setText("com.welremex.quickbuild.plugin.notifier.jabber");
					entryElement.addElement("com.welremex.quickbuild.pluginsupport.NullPluginSetting").addAttribute("version", "0");
				}
			}
			
			// Subscription notifiers live under the fixed name "subscription_notifier"; only the
			// non-email ones matter here, because their sender credentials feed the plugin
			// configs.
			for (Object notifier: configuration.getNotifiers()) {
				String result;
				try {
					result = (String)notifier.getClass().getDeclaredMethod("getName").invoke(notifier);
				} catch (Exception e) {
					throw ExceptionUtils.wrapAsUnchecked(e);
				}
				// Both conditions skip the notifier: a different name, or an email notifier, which
				// needs no plugin credentials.
				if (!result.equals("subscription_notifier") || notifier instanceof EmailNotifierFacade) {
					// only subscription notifiers other than email are processed here
				} else if (notifier instanceof JabberNotifierFacade) {
					// Overwrites the same shared fields as the notify-step loop, so a subscription
					// notifier processed later wins.
					JabberNotifierFacade jabberNotifier = (JabberNotifierFacade) notifier;
					jabberServer = jabberNotifier.getJabberServer();
					jabberPort = jabberNotifier.getJabberPort();
					jabberAccount = jabberNotifier.getSenderAccount();
					jabberPassword = jabberNotifier.getSenderPassword();
				} else if (notifier instanceof MsnNotifierFacade) {
					MsnNotifierFacade msnNotifier = (MsnNotifierFacade) notifier;
					msnAccount = msnNotifier.getSenderAccount();
					msnPassword = msnNotifier.getSenderPassword();
				} else if (notifier instanceof GoogleTalkNotifierFacade) {
					GoogleTalkNotifierFacade gtalkNotifier = (GoogleTalkNotifierFacade) notifier;
					gtalkAccount = gtalkNotifier.getSenderAccount();
					gtalkPassword = gtalkNotifier.getSenderPassword();
				} else if (notifier instanceof DummyNotifierFacade) {
					// ignore dummy notifier
				} else {
					logger.warn("Unrecognized subscription notifier of type '" + notifier.getClass().getName() + "' in configuration hierarchy '" + configurationPath + "'.");
				}
			}
		}
		
		return configurationsDOM;
	}

	// Fills one Notification element: a translated condition and receivers. notifierName only
	// labels the warning.
	private static void migrateNotification(Element notificationElement, 
			NotifyStepFacade notifyStep, String configurationPath, String notifierName) {
		// Only the exact trimmed 1.x forms translate. Example: "this.parent.anyChildStepFailed"
		// becomes "build.failed"; transition forms become scripts comparing build.previousFinished
		// with the current build.
		String condition = notifyStep.getStepNecessaryCondition().trim();
		if (condition.equals("!this.parent.anyChildStepFailed"))
			condition = "build.successful";
		else if (condition.equals("this.parent.anyChildStepFailed"))
			condition = "build.failed";
		else if (condition.equals("true"))
			condition = "true";
		else if (condition.equals("false"))
			condition = "false";
		else if (condition.equals("lastBuild==null or lastBuild.successful and this.parent.anyChildStepFailed"))
			condition = "previous=build.previousFinished;\nreturn previous!=null && previous.successful && build.failed";
		else if (condition.equals("lastBuild==null or lastBuild.failed and !this.parent.anyChildStepFailed"))
			condition = "previous=build.previousFinished;\nreturn previous!=null && previous.failed && build.successful";
		else if (condition.equals("lastBuild==null or lastBuild.successful and this.parent.anyChildStepFailed or lastBuild.failed and !this.parent.anyChildStepFailed"))
			condition = "previous=build.previousFinished;\nreturn previous!=null && (previous.successful && build.failed"
					+ " || previous.failed && build.successful)";
		else if (condition.equals("this.parent.anyChildStepFailed or lastBuild==null or lastBuild.failed and !this.parent.anyChildStepFailed"))
			condition = "previous=build.previousFinished;\nreturn (previous!=null && previous.failed && build.successful) || build.failed";
		else {
			// An unrecognised condition is written unchanged with a warning.
			logger.warn("Can not migrate property force condition '" + condition 
					+ "' of '" + notifierName + "' notify setting of configuration '" 
					+ configurationPath + "'. Please rewrite the condition according to scripting help.");
		}
		notificationElement.addElement("condition").setText(condition);
		Element receiversElement = notificationElement.addElement("receivers");
		for (String email: (List<String>) notifyStep.getReceivers()) {
			// Placeholder receivers map to new tokens: the triggering user to "<trigger>", the
			// three committer variants to "<committers>".
			if (email.equals("<user who triggered current build>")) {
				receiversElement.addElement("string").setText("<trigger>");
			} else if(email.equals("<users who checked in recently>") 
					|| email.equals("<users who checked in since last build>")
					|| email.equals("<users who checked in since last success build>")) {
				receiversElement.addElement("string").setText("<committers>");
			} else if (email.startsWith("<") && email.endsWith(">")) {
				// Any other angle-bracketed name becomes a bracketed one; strip removes '<' and
				// '>' from both ends, e.g. "<qa team>" becomes "[qa team]".
				receiversElement.addElement("string").setText("[" + StringUtils.strip(email, "<>") + "]");
			} else {
				receiversElement.addElement("string").setText(email);
			}				
		}
	}
	
	// Depth-first walk from a step through serial and parallel members, resolving each member name
	// through the hierarchy; unresolved members are skipped, and a notify step reached twice is
	// added twice.
	private static void fillUsedNotifySteps(List<ConfigurationFacade> configurationHierarchy, Object step, 
			List<NotifyStepFacade> usedNotifySteps) {
		if (step instanceof NotifyStepFacade) {
			usedNotifySteps.add((NotifyStepFacade) step);
		} else if (step instanceof SerialStepFacade) {
			SerialStepFacade serialStep = (SerialStepFacade) step;
			for (String childStepName: (List<String>) serialStep.getMembers()) {
				Object childStep = getStep(configurationHierarchy, childStepName);
				if (childStep != null)
					fillUsedNotifySteps(configurationHierarchy, childStep, usedNotifySteps);
			}
		} else if (step instanceof ParallelStepFacade) {
			ParallelStepFacade parallelStep = (ParallelStepFacade) step;
			for (String childStepName: (List<String>) parallelStep.getMembers()) {
				Object childStep = getStep(configurationHierarchy, childStepName);
				if (childStep != null)
					fillUsedNotifySteps(configurationHierarchy, childStep, usedNotifySteps);
			}
		}
	}
	
	// Fills a ClearCase element created by migrateRepositories with UCM settings. Expression
	// warnings are given only in configuration mode, so each is logged once per configuration, not
	// per build.
	private static void migrateUCMClearcaseRepository(ConfigurationFacade configuration, BuildFacade build, 
			UCMClearcaseRepositoryFacade ucmClearcaseRepository, Element repositoryElement) {
		String configurationPath = getConfigurationPath(configuration.getId());
		String correctedName = correctName(ucmClearcaseRepository.getName());
		
		repositoryElement.addElement("name").setText(correctedName);
		if (StringUtils.isNotBlank(ucmClearcaseRepository.getDescription()))
			repositoryElement.addElement("description").setText(ucmClearcaseRepository.getDescription());
		
		repositoryElement.addElement("quietPeriod").setText(String.valueOf(ucmClearcaseRepository.getQuietPeriod()));
		
		// Checkout is true only for build snapshots; the same rule is repeated in every repository
		// migrator.
		if (build != null)
			repositoryElement.addElement("checkout").setText("true");
		else
			repositoryElement.addElement("checkout").setText("false");
		
		// A recorded checkout date becomes a date revision.
		if (ucmClearcaseRepository.getCheckoutDate() != null) {
			repositoryElement.addElement("revision").addAttribute("class", "date")
				.setText(new ISO8601DateConverter().toString(ucmClearcaseRepository.getCheckoutDate()));
		} 
		
		String viewName = ucmClearcaseRepository.getUserSuppliedViewName();
		// Without a user-supplied view name, a generated name from the node host and view
		// directory id is used.
		if (StringUtils.isNotBlank(viewName)) {
			repositoryElement.addElement("viewName").setText(viewName);
			if (build == null && isDynamic(viewName)) {
				logger.warn("Can not migrate property 'view name' of repository '" + ucmClearcaseRepository.getName()
						+ "' of configuration '" + configurationPath + "'. Please rewrite the enclosed "
						+ "expression according to the scripting help.");
			}
		} else {
			repositoryElement.addElement("viewName").setText("qb-${node.hostName}-${current.viewDirId}");
		}
		
		String mkviewExtraOpts = ucmClearcaseRepository.getMkviewExtraOpts();
		if (StringUtils.isNotBlank(mkviewExtraOpts))
			repositoryElement.addElement("mkviewOptions").setText(mkviewExtraOpts);
		
		Element cfgSpecProviderElement = repositoryElement.addElement("configSpecProvider")
				.addAttribute("class", "com.welremex.quickbuild.plugin.scm.clearcase.UCMConfigSpecProvider");
		// "../.." is an XStream relative reference back to the repository element two levels up.
		cfgSpecProviderElement.addElement("repository").addAttribute("reference", "../..");
		// Example: stream "dev" and project VOB "pvob" give the selector "dev@pvob".
		String streamSelector = ucmClearcaseRepository.getStream() + "@" + ucmClearcaseRepository.getProjectVob();
		cfgSpecProviderElement.addElement("streamSelector").setText(streamSelector);
		if (build == null && isDynamic(streamSelector)) {
			logger.warn("Can not migrate property 'stream selector' of repository '" + ucmClearcaseRepository.getName()
					+ "' of configuration '" + configurationPath + "'. Please rewrite the enclosed "
					+ "expression according to the scripting help.");
		}
		
		String loadRules = ucmClearcaseRepository.getLoadRules();
		if (StringUtils.isNotBlank(loadRules)) {
			cfgSpecProviderElement.addElement("loadRules").setText(loadRules);
			if (build == null && isDynamic(loadRules)) {
				logger.warn("Can not migrate property 'load rules' of repository '" + ucmClearcaseRepository.getName()
						+ "' of configuration '" + configurationPath + "'. Please rewrite the enclosed "
						+ "expression according to the scripting help.");
			}
		}
		
		String baselines = ucmClearcaseRepository.getBaselines();
		if (StringUtils.isNotBlank(baselines)) {
			baselines = baselines.trim();
			Element baselineSelectorsElement = cfgSpecProviderElement.addElement("baselineSelectors");
			// The three 1.x baseline expressions map to their new equivalents; other expressions
			// are copied with a warning in configuration mode.
			if (baselines.equals("${this.latestBaselines}"))
				baselineSelectorsElement.setText("${current.latestBaselines}");
			else if (baselines.equals("${this.recommendedBaselines}"))
				baselineSelectorsElement.setText("${current.recommendedBaselines}");
			else if (baselines.equals("${this.foundationBaselines}"))
				baselineSelectorsElement.setText("${current.foundationBaselines}");
			else if (isDynamic(baselines)) {
				baselineSelectorsElement.setText(baselines);
				if (build == null) {
					logger.warn("Can not migrate property 'base lines' of repository '" + ucmClearcaseRepository.getName()
							+ "' of configuration '" + configurationPath + "'. Please rewrite the enclosed "
							+ "expression according to the scripting help.");
				}
			} else {
				// A literal list has each space replaced by a comma, e.g. "bl1 bl2" becomes
				// "bl1,bl2".
				baselines = baselines.replace(' ', ',');
				baselineSelectorsElement.setText(baselines);
			}
		}
		
		// Resolved from the login mapping named by the repository, searched up the configuration
		// hierarchy.
		repositoryElement.addElement("userMappingScript").setText(
				getUserMappingScript(configuration, ucmClearcaseRepository.getLoginMappingName()));
		
		// Trimmed and stored for the single ClearCase plugin config; a later repository with a
		// path overrides it.
		if (StringUtils.isNotBlank(ucmClearcaseRepository.getCleartoolExePath()))
			cleartoolPath = ucmClearcaseRepository.getCleartoolExePath().trim();
	}
	
	// Like the UCM migrator, but the provider carries the 1.x config spec verbatim instead of a
	// stream selector and baselines.
	private static void migrateBaseClearcaseRepository(ConfigurationFacade configuration, BuildFacade build, 
			BaseClearcaseRepositoryFacade baseClearcaseRepository, Element repositoryElement) {
		String configurationPath = getConfigurationPath(configuration.getId());
		String correctedName = correctName(baseClearcaseRepository.getName());
		
		repositoryElement.addElement("name").setText(correctedName);
		if (StringUtils.isNotBlank(baseClearcaseRepository.getDescription()))
			repositoryElement.addElement("description").setText(baseClearcaseRepository.getDescription());
		
		repositoryElement.addElement("quietPeriod").setText(String.valueOf(baseClearcaseRepository.getQuietPeriod()));
		
		if (build != null)
			repositoryElement.addElement("checkout").setText("true");
		else
			repositoryElement.addElement("checkout").setText("false");
		
		if (baseClearcaseRepository.getCheckoutDate() != null) {
			repositoryElement.addElement("revision").addAttribute("class", "date")
				.setText(new ISO8601DateConverter().toString(baseClearcaseRepository.getCheckoutDate()));
		} 
		
		String viewName = baseClearcaseRepository.getUserSuppliedViewName();
		if (StringUtils.isNotBlank(viewName)) {
			repositoryElement.addElement("viewName").setText(viewName);
			if (build == null && isDynamic(viewName)) {
				logger.warn("Can not migrate property 'view name' of repository '" + baseClearcaseRepository.getName()
						+ "' of configuration '" + configurationPath + "'. Please rewrite the enclosed "
						+ "expression according to the scripting help.");
			}
		} else {
			repositoryElement.addElement("viewName").setText("qb-${node.hostName}-${current.viewDirId}");
		}
		String mkviewExtraOpts = baseClearcaseRepository.getMkviewExtraOpts();
		if (StringUtils.isNotBlank(mkviewExtraOpts))
			repositoryElement.addElement("mkviewOptions").setText(mkviewExtraOpts);
		
		Element cfgSpecProviderElement = repositoryElement.addElement("configSpecProvider")
				.addAttribute("class", "com.welremex.quickbuild.plugin.scm.clearcase.BaseConfigSpecProvider");
		cfgSpecProviderElement.addElement("repository").addAttribute("reference", "../..");
		cfgSpecProviderElement.addElement("configSpec").setText(baseClearcaseRepository.getViewCfgSpec());
		
		repositoryElement.addElement("userMappingScript").setText(
				getUserMappingScript(configuration, baseClearcaseRepository.getLoginMappingName()));
		
		if (StringUtils.isNotBlank(baseClearcaseRepository.getCleartoolExePath()))
			cleartoolPath = baseClearcaseRepository.getCleartoolExePath().trim();
	}
	
	// Writes one CVS repository element per module. The first keeps the corrected name, later ones
	// get "-2", "-3" and so on, the same scheme getMigratedRepositoryNames reproduces for steps.
	private static void migrateCvsRepository(ConfigurationFacade configuration, BuildFacade build, 
			CvsRepositoryFacade cvsRepository, Element repositoriesElement) {
		String configurationPath = getConfigurationPath(configuration.getId());
		String correctedName = correctName(cvsRepository.getName());
		int index = 1;
		for (CvsModuleFacade module: (List<CvsModuleFacade>) cvsRepository.getModules()) {
			String name;
			if (index == 1)
				name  = correctedName;
			else
				name = correctedName + "-" + index;
			index++;
			Element repositoryElement = repositoriesElement.addElement(
					"com.welremex.quickbuild.plugin.scm.cvs.CvsRepository").addAttribute("version", "0");
			
			repositoryElement.addElement("name").setText(name);
			if (StringUtils.isNotBlank(cvsRepository.getDescription()))
				repositoryElement.addElement("description").setText(cvsRepository.getDescription());
			repositoryElement.addElement("quietPeriod").setText(String.valueOf(cvsRepository.getQuietPeriod()));
			
			if (build != null)
				repositoryElement.addElement("checkout").setText("true");
			else
				repositoryElement.addElement("checkout").setText("false");

			repositoryElement.addElement("userMappingScript").setText(
					getUserMappingScript(configuration, cvsRepository.getLoginMappingName()));
			
			// The CVS root is copied even when it holds an expression; warnings appear only in
			// configuration mode.
			String cvsRoot = cvsRepository.getCvsRoot();
			if (build == null && isDynamic(cvsRoot)) {
				logger.warn("Can not migrate property 'cvs root' of repository '" + name
						+ "' of configuration '" + configurationPath + "'. Please rewrite the enclosed "
						+ "expression according to the scripting help.");
			}			
			repositoryElement.addElement("cvsRoot").setText(cvsRoot);
			
			String cvsPassword = cvsRepository.getCvsPassword();
			if (StringUtils.isNotBlank(cvsPassword)) {
				if (build == null && isDynamic(cvsPassword)) {
					logger.warn("Can not migrate property 'cvs password' of repository '" + name
							+ "' of configuration '" + configurationPath + "'. Please rewrite the "
							+ "enclosed expression according to the new expression format.");
				}
				// The password is encrypted even when it is an expression, so the expression text
				// itself is stored encrypted.
				repositoryElement.addElement("cvsPassword").setText(StringUtils.encrypt(cvsPassword));
			}
			
			String label = module.getLabel();
			
			// The label is trimmed before being written as the tag.
			if (StringUtils.isNotBlank(label)) {
				label = label.trim();
				repositoryElement.addElement("tag").setText(label);
				if (build == null && isDynamic(label)) {
					logger.warn("Can not migrate property 'Checkout Tag' of repository '" + name
							+ "' of configuration '" + configurationPath + "'. Please rewrite the enclosed "
							+ "expression according to the scripting help.");
				}
			}
			
			String branch = module.getBranch();
			if (StringUtils.isNotBlank(branch)) {
				branch = branch.trim();
				repositoryElement.addElement("branch").setText(branch);
				if (build == null && isDynamic(branch)) {
					logger.warn("Can not migrate property 'Checkout Branch' of repository '" + name
							+ "' of configuration '" + configurationPath + "'. Please rewrite the enclosed "
							+ "expression according to the scripting help.");
				}
			}
			
			repositoryElement.addElement("repositoryPaths");
			
			String srcPath = module.getSrcPath();
			if (build == null && isDynamic(srcPath)) {
				logger.warn("Can not migrate property 'modules' and 'dest path' of repository '" + name
						+ "' of configuration '" + configurationPath + "'. Please rewrite the enclosed "
						+ "expression according to the scripting help.");				
			}
			// The module source path is written as both modules and destination path.
			repositoryElement.addElement("modules").setText(srcPath);
			repositoryElement.addElement("destPath").setText(srcPath);
			
			// For builds, a revision is written when a label or checkout date exists, carrying
			// either or both.
			if (build != null && (StringUtils.isNotBlank(label) || cvsRepository.getCheckoutDate() != null)) {
				Element revisionElement = repositoryElement.addElement("revision").addAttribute("class", "com.welremex.quickbuild.plugin.scm.cvs.CvsRevision");
				if (StringUtils.isNotBlank(label))
					revisionElement.addElement("tag").setText(label.trim());
				if (cvsRepository.getCheckoutDate() != null)
					revisionElement.addElement("date").setText(new ISO8601DateConverter().toString(cvsRepository.getCheckoutDate()));
			}
		}
		
		if (StringUtils.isNotBlank(cvsRepository.getCvsExecutablePath()))
			cvsPath = cvsRepository.getCvsExecutablePath().trim();
	}
	
	
	// Writes one SVN repository element per module, numbered like CVS. Example URL: base "base",
	// trunk "trunk", source "./proj" give "base/trunk/proj"; with label "v1" and tags "tags" it
	// becomes "base/tags/v1/proj".
	private static void migrateSvnRepository(ConfigurationFacade configuration, BuildFacade build, 
			SvnRepositoryFacade svnRepository, Element repositoriesElement) {
		String configurationPath = getConfigurationPath(configuration.getId());
		String correctedName = correctName(svnRepository.getName());
		int index = 1;
		for (SvnModuleFacade module: (List<SvnModuleFacade>) svnRepository.getModules()) {
			String name;
			if (index == 1)
				name  = correctedName;
			else
				name = correctedName + "-" + index;
			index++;
			Element repositoryElement = repositoriesElement.addElement(
					"com.welremex.quickbuild.plugin.scm.svn.SvnRepository").addAttribute("version", "0.0.1");
			
			repositoryElement.addElement("name").setText(name);
			if (StringUtils.isNotBlank(svnRepository.getDescription()))
				repositoryElement.addElement("description").setText(svnRepository.getDescription());
			repositoryElement.addElement("quietPeriod").setText(String.valueOf(svnRepository.getQuietPeriod()));

			if (build != null)
				repositoryElement.addElement("checkout").setText("true");
			else
				repositoryElement.addElement("checkout").setText("false");
				
			repositoryElement.addElement("userMappingScript").setText(
					getUserMappingScript(configuration, svnRepository.getLoginMappingName()));
			
			String userName = svnRepository.getUser();
			if (build == null && isDynamic(userName)) {
				logger.warn("Can not migrate property 'User Name' of repository '" + name
						+ "' of configuration '" + configurationPath + "'. Please rewrite the enclosed "
						+ "expression according to the scripting help.");
			}			
			repositoryElement.addElement("userName").setText(userName);
			
			String password = svnRepository.getPassword();
			if (StringUtils.isNotBlank(password)) {
				if (build == null && isDynamic(password)) {
					logger.warn("Can not migrate property 'Password' of repository '" + name
							+ "' of configuration '" + configurationPath + "'. Please rewrite the "
							+ "enclosed expression according to the new expression format.");
				}
				repositoryElement.addElement("password").setText(StringUtils.encrypt(password));
			}
			
			// Builds use the recorded checkout revision; configurations use the module's
			// configured revision, warning if it is an expression.
			if (build != null) {
				if (StringUtils.isNotBlank(svnRepository.getCheckoutRevision()))
					repositoryElement.addElement("revision").addAttribute("class", "string").setText(svnRepository.getCheckoutRevision());
			} else {
				if (StringUtils.isNotBlank(module.getRevision())) {
					if (isDynamic(module.getRevision())) {
						logger.warn("Can not migrate property 'Revision' of repository '" + name
								+ "' of configuration '" + configurationPath + "'. Please rewrite the "
								+ "enclosed expression according to the scripting help.");
					}
					repositoryElement.addElement("revision").addAttribute("class", "string").setText(module.getRevision());
				}
			}
			
			repositoryElement.addElement("exportMode").setText(String.valueOf(svnRepository.isExportMode()));
			// Externals are always included; 1.x has no matching setting here.
			repositoryElement.addElement("ignoreExternals").setText("false");
			
			repositoryElement.addElement("recursive").setText(String.valueOf(module.isRecursively()));
			
			String url = concatPath(svnRepository.getUrlBase(), mapSvnPathByBranchLabel(
					getNormalizedSvnSrcPath(module.getSrcPath()), module.getBranch(), 
					module.getLabel(), svnRepository.getTrunk(), svnRepository.getTags(),
					svnRepository.getBranches()));
			if (build == null && isDynamic(url)) {
				logger.warn("Can not migrate property 'Url' of repository '" + name
						+ "' of configuration '" + configurationPath + "'. Please rewrite the "
						+ "enclosed expression according to the scripting help.");
			}
			repositoryElement.addElement("url").setText(url);
			
			// A blank destination falls back to the normalized source path; leading slashes and
			// backslashes are then stripped, e.g. "./proj" becomes "proj".
			String destPath;
			if (StringUtils.isBlank(module.getDestPath()))
				destPath = getNormalizedSvnSrcPath(module.getSrcPath());
			else
				destPath = module.getDestPath();
			destPath = StringUtils.stripStart(destPath, "/\\");
			if (build == null && isDynamic(destPath)) {
				logger.warn("Can not migrate property 'Destination Path' of repository '" 
						+ name + "' of configuration '" + configurationPath 
						+ "'. Please rewrite the enclosed expression according to the new expression format.");
			}			
			repositoryElement.addElement("destPath").setText(destPath);
			
			// "{0}" stands for the label inside the tags location. Example: "base/tags/{0}/proj",
			// with any trailing slashes stripped.
			String labelUrl = mapSvnPathByLabel(getNormalizedSvnSrcPath(module.getSrcPath()), 
					"{0}", svnRepository.getTags());
			labelUrl = StringUtils.stripEnd(concatPath(svnRepository.getUrlBase(), labelUrl), "\\/");
			
			repositoryElement.addElement("labelUrl").setText(labelUrl);
			if (build == null && isDynamic(labelUrl)) {
				logger.warn("Can not migrate property 'Label Url' of repository '" + name
						+ "' of configuration '" + configurationPath + "'. Please rewrite the "
						+ "enclosed expression according to the new expression format.");
			}
		}
		
		if (StringUtils.isNotBlank(svnRepository.getSvnExePath()))
			svnPath = svnRepository.getSvnExePath().trim();
	}
	
	// Fills a dependency repository element. A server section is written only when the 1.x servlet
	// URL is something other than "${system.url}".
	private static void migrateQuickbuildRepository(ConfigurationFacade configuration, 
			BuildFacade build, QuickBuildRepositoryFacade qbRepository, 
			Element repositoryElement) {
		String configurationPath = getConfigurationPath(configuration.getId());
		
		String correctedName = correctName(qbRepository.getName());
		
		repositoryElement.addElement("name").setText(correctedName);
		
		if (StringUtils.isNotBlank(qbRepository.getDescription()))
			repositoryElement.addElement("description").setText(qbRepository.getDescription());
		
		repositoryElement.addElement("quietPeriod").setText(String.valueOf(qbRepository.getQuietPeriod()));
		
		if (build != null)
			repositoryElement.addElement("checkout").setText("true");
		else
			repositoryElement.addElement("checkout").setText("false");

		repositoryElement.addElement("userMappingScript").setText(
				getUserMappingScript(configuration, qbRepository.getLoginMappingName()));
		
		if (build == null && isDynamic(qbRepository.getConfigurationHierarchyName()))
			logger.warn("Can not migrate property 'Configuration' of repository '" + correctedName + "' of configuration '" 
					+ configurationPath + "'. Please rewrite enclosed expression according to scripting help.");
		// The dotted 1.x hierarchy name becomes a slash path of corrected names.
		repositoryElement.addElement("configurationPath").setText(
				correctConfigurationPath(qbRepository.getConfigurationHierarchyName()));
		
		String servletUrl = qbRepository.getServletUrl().trim();
		if (!servletUrl.equals("${system.url}")) {
			// The repository points to another 1.x server, which can not be triggered any more
			if (build == null) {
				logger.warn("Can not trigger build on a 1.x server. You will need to upgrade " 
						+ "the server '" + servletUrl + "' as well and then correct the property 'Server URL' of repository '" 
						+ correctedName + "' of configuration '" + configurationPath + "'.");
			}
			Element serverElement = repositoryElement.addElement("server");
			serverElement.addElement("repository").addAttribute("reference", "../..");
			serverElement.addElement("url").setText(servletUrl);
			String userName = qbRepository.getUser();
			if (StringUtils.isNotBlank(userName)) {
				userName = userName.trim();
				// The triggering user's name becomes an expression over the current user; the
				// password is handled the same way below and encrypted.
				if (userName.equals("${buildInitiatingUser.name}"))
					serverElement.addElement("userName").setText("${user!=null?user.name:\"\"}");
				else if (!isDynamic(userName))
					serverElement.addElement("userName").setText(userName);
				else {
					serverElement.addElement("userName").setText(userName);
					if (build == null)
						logger.warn("Can not migrate property 'Server/User Name' of repository '" 
								+ correctedName + "' of configuration '" + configurationPath 
								+ "'. Please refer to user manual and rewrite the enclosed expression ");
				}
			}
			String password = qbRepository.getPassword();
			if (StringUtils.isNotBlank(password)) {
				password = password.trim();
				if (password.equals("${buildInitiatingUser.password}"))
					serverElement.addElement("password").setText(StringUtils.encrypt(
							"${user!=null?user.password:\"\"}"));
				else if (!isDynamic(password)) 
					serverElement.addElement("password").setText(StringUtils.encrypt(password));
				else {
					serverElement.addElement("password").setText(StringUtils.encrypt(password));
					if (build == null)
						logger.warn("Can not migrate property 'Password' of repository '" 
								+ correctedName + "' of configuration '" + configurationPath 
								+ "'. Please refer to user manual and rewrite the enclosed expression ");
				}
			}
		}

		Element filesToRetrieveElement = repositoryElement.addElement("filesToRetrieve")
				.addAttribute("class", "list");
		for (QuickBuildModuleFacade module: (List<QuickBuildModuleFacade>) qbRepository.getModules()) {
			Element dependencyFilesElement = filesToRetrieveElement.addElement("com.welremex.quickbuild.dependency.DependencyFiles");
			
			// Source path trimmed, then '.', '/' and '\' are stripped from both ends. Example:
			// "./lib/" becomes "lib", stored as "artifacts/lib"; an empty result means the whole
			// artifacts directory.
			String srcPath = module.getSrcPath().trim();
			srcPath = StringUtils.strip(srcPath, "./\\");
			if (srcPath.length() == 0) {
				dependencyFilesElement.addElement("srcPath").setText("artifacts");
			} else {
				dependencyFilesElement.addElement("srcPath").setText("artifacts/" + srcPath);
				if (build == null && isDynamic(srcPath))
					logger.warn("Can not migrate module source path '" + srcPath + "' of repository '" 
							+ correctedName + "' of configuration '" + configurationPath 
							+ "'. Please refer to scripting help and rewrite the enclosed expression ");
			}
			
			String patterns = module.getFileNamePatterns();
			if (StringUtils.isNotBlank(patterns)) {
				if (isDynamic(patterns)) {
					if (build == null)
						logger.warn("Can not migrate module file patterns of repository '" + correctedName + "' of configuration '" 
								+ configurationPath + "'. Please rewrite the expression according to scripting help.");
					dependencyFilesElement.addElement("filePatterns").setText(patterns);
				} else {
					List<String> migratedPatterns = new ArrayList<>();
					for (String pattern: StringUtils.split(patterns, ",")) { 
						if (module.isRetrieveRecursively())
							migratedPatterns.add("**/" + pattern);
						else
							migratedPatterns.add(pattern);
					}
					dependencyFilesElement.addElement("filePatterns").setText(StringUtils.join(migratedPatterns.iterator(), ","));
				}
			} else if (module.isRetrieveRecursively())
				dependencyFilesElement.addElement("filePatterns").setText("**");
			else 
				dependencyFilesElement.addElement("filePatterns").setText("*");
			
			// A blank destination defaults to the stripped source path; for the whole artifacts
			// directory no destination is written.
			String destPath = module.getDestPath();
			if (StringUtils.isNotBlank(destPath)) {
				if (build == null && isDynamic(destPath)) {
					logger.warn("Can not migrate module destination path of repository '"  + correctedName 
							+ "' of configuration '" + configurationPath + "'. " 
							+ "Please rewrite the expression according to scripting help.");
				}
				dependencyFilesElement.addElement("destPath").setText(destPath);
			} else if (srcPath.length() != 0) {
				dependencyFilesElement.addElement("destPath").setText(srcPath);
			}
		}

		// "<latest build>" triggers the source for a fresh build and carries repository variables;
		// "<last build>" and "<last successful build>" pick existing builds; anything else is a
		// specific version.
		String buildVersion = qbRepository.getBuildVersion().trim();
		if (buildVersion.equals("<latest build>")) {
			Element dependencyResolverElement = repositoryElement.addElement("dependencyResolver")
					.addAttribute("class", "com.welremex.quickbuild.dependency.TriggerForLatestFinishedResolver");
			Element propertiesElement = dependencyResolverElement.addElement("variables");
			// Migrate repository variables to properties of the resolver
			for (Map.Entry entry: (Set<Map.Entry>) qbRepository.getVariables().entrySet()) {
				Element propertyElement = propertiesElement.addElement("com.welremex.quickbuild.Property");
				String key = (String) entry.getKey();
				VariableFacade variable = (VariableFacade) entry.getValue();
				propertyElement.addElement("name").setText(key);
				if (StringUtils.isNotBlank(variable.getValue())) {
					propertyElement.addElement("value").setText(variable.getValue());
					if (build == null && isDynamic(variable.getValue())) {
						logger.warn("Can not migrate variable '" + key + "' of repository '" 
								+ correctedName + "' of configuration '" + configurationPath 
								+ "'. Please refer to scripting help to re-write the enclosed expression.");
					}
				}
			}
			
			dependencyResolverElement.addElement("repository").addAttribute("reference", "../..");
			if (build == null && StringUtils.isNotBlank(qbRepository.getBuildAsVersion())) {
				logger.warn("Build version overriding is no longer supported in repository '" 
						+ correctedName + "' of configuration '" + configurationPath 
						+ "'. However this flexibility can be achieved by using variables " 
						+ "and dynamic strings properly.");
			}
			// This warning is logged for every "<latest build>" repository in configuration mode,
			// whatever the 1.x settings.
			if (build == null) {
				logger.warn("Build type (clean or incremently) is no longer supported, and can not " 
						+ "be overrided in repository '" + correctedName + "' of configuration '"  
						+ configurationPath + "'. However this flexibility can be achieved by using " 
						+ "variables and dynamic strings properly.");
			}
		} else if (buildVersion.equals("<last build>")) {
			Element dependencyResolverElement = repositoryElement.addElement("dependencyResolver")
					.addAttribute("class", "com.welremex.quickbuild.dependency.LatestFinishedResolver");
			dependencyResolverElement.addElement("repository").addAttribute("reference", "../..");
		} else if (buildVersion.equals("<last successful build>")) {
			Element dependencyResolverElement = repositoryElement.addElement("dependencyResolver")
					.addAttribute("class", "com.welremex.quickbuild.dependency.LatestSuccessfulResolver");
			dependencyResolverElement.addElement("repository").addAttribute("reference", "../..");
		} else {
			// Any other value names a specific build version
			Element dependencyResolverElement = repositoryElement.addElement("dependencyResolver")
					.addAttribute("class", "com.welremex.quickbuild.dependency.SpecifiedBuildResolver");
			dependencyResolverElement.addElement("repository").addAttribute("reference", "../..");
			if (build == null && isDynamic(buildVersion)) {
				logger.warn("Can not migrate property 'Build Version' of repository '" 
						+ correctedName + "' of configuration '" + configurationPath 
						+ "'. Please rewrite enclosed expression according to new expression format.");
			}
			dependencyResolverElement.addElement("buildVersion").setText(buildVersion);
		}
	}
	
	// Writes one VSS repository element per module, numbered like CVS, with a revision holding
	// label and date for builds.
	private static void migrateVssRepository(ConfigurationFacade configuration, 
			BuildFacade build, VssRepositoryFacade vssRepository, Element repositoriesElement) {
		String configurationPath = getConfigurationPath(configuration.getId());
		
		String correctedName = correctName(vssRepository.getName());
		
		int index = 1;
		for (VssModuleFacade module: (List<VssModuleFacade>) vssRepository.getModules()) {
			String name;
			if (index == 1)
				name = correctedName;
			else
				name = correctedName + "-" + index;
			index++;
			
			Element repositoryElement = repositoriesElement.addElement("com.welremex.quickbuild.plugin.scm.vss.VssRepository").addAttribute("version", "0");
	
			repositoryElement.addElement("name").setText(name);
			
			if (StringUtils.isNotBlank(vssRepository.getDescription()))
				repositoryElement.addElement("description").setText(vssRepository.getDescription());
			
			repositoryElement.addElement("quietPeriod").setText(String.valueOf(vssRepository.getQuietPeriod()));
			
			if (build != null)
				repositoryElement.addElement("checkout").setText("true");
			else
				repositoryElement.addElement("checkout").setText("false");

			repositoryElement.addElement("userMappingScript").setText(
					getUserMappingScript(configuration, vssRepository.getLoginMappingName()));
			
			String userName = vssRepository.getVssUser();
			if (build == null && isDynamic(userName)) {
				logger.warn("Can not migrate property 'User Name' of repository '" 
						+ name + "' of configuration '" + configurationPath 
						+ "'. Please rewrite the enclosed expression according to the scripting help.");
			}
			repositoryElement.addElement("vssUser").setText(userName);
			
			String password = vssRepository.getVssPassword();
			if (StringUtils.isNotBlank(password)) {
				if (build == null && isDynamic(password)) {
					logger.warn("Can not migrate property 'Password' of repository '" 
							+ name + "' of configuration '" + configurationPath 
							+ "'. Please rewrite the enclosed expression according to the new expression format.");
				
				}
				repositoryElement.addElement("vssPassword").setText(StringUtils.encrypt(password));
			}

			String label = module.getLabel();
			if (StringUtils.isNotBlank(label)) {
				repositoryElement.addElement("label").setText(label);
				if (build == null && isDynamic(label)) {
					logger.warn("Can not migrate property 'Label' of repository '" 
							+ name + "' of configuration '" + configurationPath + "', " 
							+ "please rewrite the enclosed expression according to the new expression format.");
				}
			}

			if (build != null && (StringUtils.isNotBlank(label) 
					|| vssRepository.getCheckoutDate() != null)) {
				Element revisionElement = repositoryElement.addElement("revision").addAttribute(
						"class", "com.welremex.quickbuild.plugin.scm.vss.VssRevision");
				if (StringUtils.isNotBlank(label))
					revisionElement.addElement("label").setText(label.trim());
				if (vssRepository.getCheckoutDate() != null)
					revisionElement.addElement("date").setText(new ISO8601DateConverter()
							.toString(vssRepository.getCheckoutDate()));
			}

			if (build == null && isDynamic(vssRepository.getVssDbPath())) {
				logger.warn("Can not migrate property 'Path to SourceSafe Database' of " 
						+ "repository '" + name + "' of configuration '" + configurationPath 
						+ "', please rewrite the enclosed expression according to the scripting help.");
			}
			repositoryElement.addElement("vssDbPath").setText(vssRepository.getVssDbPath());
			
			String srcPath = module.getSrcPath();
			// Leading '/', '\' and '$' are stripped, and the project gets "$/" back. Example:
			// "$/app/src" becomes "app/src" and then "$/app/src".
			srcPath = StringUtils.stripStart(srcPath, "/\\$");
			
			String destPath = module.getDestPath();
			// A blank destination defaults to the stripped source path.
			if (StringUtils.isBlank(destPath))
				destPath = srcPath;
			if (build == null && isDynamic(destPath)) {
				logger.warn("Can not migrate property 'Destination Path' of " 
						+ "repository '" + name + "' of configuration '" + configurationPath 
						+ "', please rewrite the enclosed expression according to the scripting help.");
			}
			repositoryElement.addElement("destPath").setText(destPath);
			
			if (build == null && isDynamic(srcPath)) {
				logger.warn("Can not migrate property 'Project' of " 
						+ "repository '" + name + "' of configuration '" + configurationPath 
						+ "', please rewrite the enclosed expression according to the scripting help.");
			}
			repositoryElement.addElement("project").setText("$/" + srcPath);
		}

		if (StringUtils.isNotBlank(vssRepository.getSsExePath()))
			ssPath = vssRepository.getSsExePath().trim();
	}

	// Converts backslashes, then strips leading dots unless the path starts with "..". Example:
	// ".\proj" becomes "/proj", while "../x" is kept.
	private static String getNormalizedSvnSrcPath(String srcPath) {
		String tempStr = srcPath.replace('\\', '/');
		if (!tempStr.startsWith(".."))
			return StringUtils.stripStart(tempStr, ".");
		else
			return tempStr;
	}
	
	// Joins two paths with exactly one separator. Examples: ("a/", "/b") gives "a/b"; ("/", "/b")
	// gives "/b"; ("a", "b") gives "a/b". A blank side yields the other trimmed, or "" when path2
	// is null.
	private static String concatPath(String path1, String path2) {
		if (StringUtils.isBlank(path1)) {
			if (path2 == null)
				return "";
			else
				return path2.trim();
		} else {
			if (StringUtils.isBlank(path2)) {
				return path1.trim();
			} else {
				String path, trimmedPath1 = path1.trim(), trimmedPath2 = path2.trim();
				if (trimmedPath1.charAt(trimmedPath1.length()-1) == '/' 
						|| trimmedPath1.charAt(trimmedPath1.length()-1) == '\\') {
					if (trimmedPath2.charAt(0) == '/' || trimmedPath2.charAt(0) == '\\') {
						if (trimmedPath1.length() == 1)
							path = trimmedPath2;
						else {
							// Drops path1's trailing separator so only path2's leading one
							// remains.
							path = trimmedPath1.substring(0, trimmedPath1.length()-1);
							path += trimmedPath2;
						}
					} else {
						path = trimmedPath1 + trimmedPath2;
					}
				} else {
					if (trimmedPath2.charAt(0) == '/' || trimmedPath2.charAt(0) == '\\')
						path = trimmedPath1 + trimmedPath2;
					else
						path = trimmedPath1 + '/' + trimmedPath2;
				}
				return path;
			}
		}
	}

	/*
	 * Map src path to SVN path according to branch and label. If a label is 
	 * given, the path is resolved inside the svn tags directory under the label 
	 * name; otherwise it is resolved inside the svn branches directory under the 
	 * branch name, or inside the svn trunk directory if no branch is given.
	 */
	private static String mapSvnPathByBranchLabel(String path, String branch, 
			String label, String trunkDir, String tagsDir, String branchesDir) {
		 // A non-blank label wins over the branch.
		 if (StringUtils.isNotBlank(label))
			 return mapSvnPathByLabel(path, label, tagsDir);
		 else
			 return mapSvnPathByBranch(path, branch, trunkDir, branchesDir);
	}
	
	// Example: tags "tags", label "v1", path "/proj" give "tags/v1/proj".
	private static String mapSvnPathByLabel(String path, String label, String tagsDir) {
		String mapped = concatPath(tagsDir, label);
		return concatPath(mapped, path);
	}
	
	// A blank branch uses the trunk directory; otherwise the branch is joined under the branches
	// directory.
	private static String mapSvnPathByBranch(String path, String branch, String trunkDir, String branchesDir) {
		String mapped;
		if (StringUtils.isBlank(branch))
			mapped = trunkDir;
		else
			mapped = concatPath(branchesDir, branch); 
		return concatPath(mapped, path);
	}
	
	// Fills an AccuRev element created by migrateRepositories. A generated 1.x reference tree name
	// is replaced by one built from the node host and location directory id.
	private static void migrateAccurevRepository(ConfigurationFacade configuration, 
			BuildFacade build, AccurevRepositoryFacade accurevRepository, Element repositoryElement) {
		String configurationPath = getConfigurationPath(configuration.getId());
		String correctedName = correctName(accurevRepository.getName());
		
		repositoryElement.addElement("name").setText(correctedName);
		
		if (StringUtils.isNotBlank(accurevRepository.getDescription()))
			repositoryElement.addElement("description").setText(accurevRepository.getDescription());
		
		repositoryElement.addElement("quietPeriod").setText(String.valueOf(accurevRepository.getQuietPeriod()));
		
		if (build != null)
			repositoryElement.addElement("checkout").setText("true");
		else
			repositoryElement.addElement("checkout").setText("false");
		
		repositoryElement.addElement("streamName").setText(accurevRepository.getStream());
		
		String referenceTree = accurevRepository.getReferenceTree();
		if (StringUtils.isNotBlank(referenceTree)) {
			referenceTree = referenceTree.trim();
			if (referenceTree.equals("${this.generateReferenceTreeName()}"))
				// Replace the generated name with one built from node host name and location directory
				repositoryElement.addElement("referenceTreeName").setText("qb-${node.hostName}-${current.locationDirId}");
			else {
				if (build == null && isDynamic(referenceTree)) {
					logger.warn("Can not migrate property 'reference tree' " 
							+ "(configuration: {}, repository:{}). Please refer to "
							+ "the user guide and rewrite the encosed expression ", 
							configurationPath, correctedName);
				}
				repositoryElement.addElement("referenceTreeName").setText(referenceTree);
			}
		} else {
			repositoryElement.addElement("referenceTreeName").setText("qb-${node.hostName}-${current.locationDirId}");
		}
		
		// Builds use the recorded checkout revision; configurations accept only a numeric
		// transaction, e.g. "1234" is kept and "latest" is warned about and dropped.
		if (build != null) {
			if (StringUtils.isNotBlank(accurevRepository.getCheckoutRevision()))
				repositoryElement.addElement("revision").addAttribute("class", "long")
					.setText(accurevRepository.getCheckoutRevision());
		} else {
			if (StringUtils.isNotBlank(accurevRepository.getTransaction())) {
				if (StringUtils.isNumeric(accurevRepository.getTransaction())) {
					repositoryElement.addElement("revision").addAttribute("class", "long")
						.setText(accurevRepository.getTransaction());
				} else {
					logger.warn("Can not migrate property 'Transaction Number' of repository '" 
							+ correctedName + "' of configuration '" + configurationPath 
							+ "': the original value '" + accurevRepository.getTransaction() 
							+ "' is not numeric.");
				}
			}
		}
		
		// The password is written only together with a user name.
		if (StringUtils.isNotBlank(accurevRepository.getUserName())) {
			repositoryElement.addElement("userName").setText(accurevRepository.getUserName());
			if (StringUtils.isNotBlank(accurevRepository.getPassword())) {
				repositoryElement.addElement("password").setText(
						StringUtils.encrypt(accurevRepository.getPassword()));
			}
		} else {
			if (build == null) {
				logger.warn("Property 'user name' and 'password' need to "
						+ "be specified for repository '"
						+ accurevRepository.getName() + "' of configuration '"
						+ configurationPath + "'.");
			}
		}
		
		repositoryElement.addElement("userMappingScript").setText(
				getUserMappingScript(configuration, accurevRepository.getLoginMappingName()));
		
		// If accurev executable's path is specified, it is remembered for later use
		if (StringUtils.isNotBlank(accurevRepository.getAccurevExecutablePath())) 
			accurevPath = accurevRepository.getAccurevExecutablePath().trim();
		
		// The new repository needs a server that 1.x did not store, so every configuration-mode
		// AccuRev repository logs this warning.
		if (build == null) {
			logger.warn("Property 'server' needs to be specified for repository '" + 
					accurevRepository.getName() + "' of configuration '" + 
					configurationPath + "'.");
		}
	}

	// One StarTeam element per module, numbered like CVS; groupName holds the configuration path
	// used in warnings.
	private static void migrateStarTeamRepository(
			ConfigurationFacade configuration, 
			BuildFacade build, 
			StarTeamRepositoryFacade repo, 
			Element repositoriesElement) {
		String groupName = getConfigurationPath(configuration.getId());
		String repositoryName = correctName(repo.getName());
		int i=1;
		for (StarTeamModuleFacade module: (List<StarTeamModuleFacade>) repo.getModules()) {
			String moduleName;
			if (i == 1) 
				moduleName = repositoryName; 
			else
				moduleName = repositoryName + "-" + i;
			i++;
			Element repositoryElement = repositoriesElement
					.addElement("com.welremex.quickbuild.plugin.scm.starteam.StarTeamRepositoryProxy")
					.addAttribute("version", "1");
			repositoryElement.addElement("name").setText(moduleName);
			if (StringUtils.isNotBlank(repo.getDescription()))
				repositoryElement.addElement("description").setText(repo.getDescription());
			
			repositoryElement.addElement("quietPeriod")
					.setText(String.valueOf(repo.getQuietPeriod()));
			if (build != null)
				repositoryElement.addElement("checkout").setText("true");
			else
				repositoryElement.addElement("checkout").setText("false");

			repositoryElement.addElement("userName").setText(repo.getUser());
			if (StringUtils.isNotBlank(repo.getPassword()))
				repositoryElement.addElement("password").setText(StringUtils.encrypt(repo.getPassword()));
			repositoryElement.addElement("userMappingScript").setText(getUserMappingScript(
					configuration, repo.getLoginMappingName()));
			
			if (build == null && isDynamic(repo.getProjectLocation())) {
				logger.warn("Can not migrate property 'Project Location' of repository '" + moduleName 
						+ "' of configuration '" + groupName 
						+ "', please rewrite the enclosed expression according to the new expression format.");
			}
			repositoryElement.addElement("projectLocation").setText(repo.getProjectLocation());
			String module2Label = module.getLabel();
			if (StringUtils.isNotBlank(module2Label)) {
				repositoryElement.addElement("labelName").setText(module2Label);
				if (build == null && isDynamic(module2Label)) {
					logger.warn("Can not migrate property 'Label Name' of repository '" + moduleName 
							+ "' of configuration '" + groupName 
							+ "', please rewrite the enclosed expression according to the new expression format.");
				}
			}
			String modulePath = module.getSrcPath();
			// A source path of "/" writes no srcPath element.
			if (!modulePath.trim().equals("/")) {
				repositoryElement.addElement("srcPath").setText(modulePath);
				if (build == null && isDynamic(modulePath)) {
					logger.warn("Can not migrate property 'Source Path' of repository '" + moduleName 
							+ "' of configuration '" + groupName 
							+ "', please rewrite the enclosed expression according to the new expression format.");
				}

			}
			repositoryElement
					.addElement("recursive")
					.setText(String.valueOf(module.isRecursively()));
			String destPath = module.getDestPath();
			if (StringUtils.isNotBlank(destPath)) {
				repositoryElement.addElement("destPath").setText(destPath);
				
				if (build == null && isDynamic(destPath)) {
					logger.warn("Can not migrate property 'Destination Path' of repository '" + moduleName 
							+ "' of configuration '" + groupName 
							+ "', please rewrite the enclosed expression according to the new expression format.");
				}
			}

			if (build == null && StringUtils.isNotBlank(module.getFilePatterns())) {
				logger.warn("Checking out based on patterns is no longer supported for repository " 
						+ "'" + moduleName + "' of configuration '" + groupName + "'.");
			}
			
			// Without a module view, a literal project location supplies its last path segment,
			// e.g. "host/Proj/Main" gives "Main"; an expression location leaves the view empty.
			if (StringUtils.isNotBlank(module.getStarteamView())) {
				repositoryElement.addElement("viewName").setText(module.getStarteamView());
				if (build == null && isDynamic(module.getStarteamView())) {
					logger.warn("Can not migrate property 'View Name' of repository '" + moduleName 
							+ "' of configuration '" + groupName 
							+ "', please rewrite the enclosed expression according to the new expression format.");
				}
			} else if (isDynamic(repo.getProjectLocation())){
				if (build == null)
					logger.warn("Property 'View Name' needs to be specified for repository " 
							+ "'" + moduleName + "' of configuration '" + groupName + "'.");
			} else {
				repositoryElement.addElement("viewName").setText(StringUtils.substringAfterLast(repo.getProjectLocation(), "/"));
			}
			
			// For builds, a revision is written when a label or checkout date exists.
			if (build != null && (StringUtils.isNotBlank(module2Label) || repo.getCheckoutDate() != null)) {
				Element revisionElement = repositoryElement.addElement("revision")
						.addAttribute("class", "com.welremex.quickbuild.plugin.scm.starteam.StarTeamRevision");
				if (StringUtils.isNotBlank(module2Label))
					revisionElement.addElement("label").setText(module2Label.trim());
				if (repo.getCheckoutDate() != null)
					revisionElement.addElement("date").setText(
							new ISO8601DateConverter().toString(repo.getCheckoutDate()));
			} 
		}
	}
	
	// Collects the depot-to-client mappings of Perforce modules sharing one label, since each
	// label group becomes its own repository.
	private static class PerforceLabelGroup {
		private String label;
		
		private List<Pair<String, String>> mappings = new ArrayList<Pair<String, String>>();

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public List<Pair<String, String>> getMappings() {
			return mappings;
		}

		public void setMappings(List<Pair<String, String>> mappings) {
			this.mappings = mappings;
		}
	}
	
	// Groups modules by trimmed label, with null treated as empty, in order of first appearance.
	// Example: labels L1, L2, L1 give two groups, L1 with two mappings and L2 with one.
	private static List<PerforceLabelGroup> getPerforceLabelGroups(List<PerforceModuleFacade> modules) {
		List<PerforceLabelGroup> labelGroups = new ArrayList<PerforceLabelGroup>();
		for (PerforceModuleFacade module: modules) {
			String label = module.getLabel();
			if (label == null)
				label = "";
			else
				label = label.trim();
			PerforceLabelGroup labelGroup = null;
			for (PerforceLabelGroup each: labelGroups) {
				if (label.equals(each.getLabel())) {
					labelGroup = each;
					break;
				}
			}
			if (labelGroup == null) {
				labelGroup = new PerforceLabelGroup();
				labelGroup.setLabel(label);
				labelGroups.add(labelGroup);
			}
			labelGroup.getMappings().add(new Pair<String, String>(module.getDepotPath(), module.getClientPath()));
		}
		return labelGroups;
	}
	
	// Writes one Perforce element per label group, numbered like CVS, with a view built from that
	// group's mappings.
	private static void migratePerforceRepository(
			ConfigurationFacade configuration, 
			BuildFacade build, 
			PerforceRepositoryFacade repo, 
			Element repositoriesElement) {

		String groupName = getConfigurationPath(configuration.getId());
		int i=1;
		for (PerforceLabelGroup labelGroup: getPerforceLabelGroups(repo.getModules())) {
			String repositoryName = correctName(repo.getName());
			String moduleName;
			if (i == 1) 
				moduleName = repositoryName; 
			else
				moduleName = repositoryName + "-" + i;
			i++;
			
			Element repositoryElement = repositoriesElement
					.addElement("com.welremex.quickbuild.plugin.scm.perforce.PerforceRepository")
					.addAttribute("version", "0");
			repositoryElement.addElement("name").setText(moduleName);
			if (StringUtils.isNotBlank(repo.getDescription()))
				repositoryElement.addElement("description").setText(repo.getDescription());
			
			repositoryElement.addElement("quietPeriod")
					.setText(String.valueOf(repo.getQuietPeriod()));
			if (build != null)
				repositoryElement.addElement("checkout").setText("true");
			else
				repositoryElement.addElement("checkout").setText("false");

			// Without a user-supplied client name, a generated name from the node host and root
			// directory id is used.
			String clientName = repo.getUserSuppliedClientName();
			if (StringUtils.isNotBlank(clientName)) {
				clientName = clientName.trim();
				if (build == null && isDynamic(clientName)) {
					logger.warn("Can not migrate property 'Client Name' (configuration: {}, repository:{}). Please refer to the user guide and rewrite the encosed expression ",
							groupName, moduleName);
				}
				repositoryElement.addElement("clientName").setText(clientName);
			} else {
				repositoryElement.addElement("clientName")
						.setText("qb-${node.hostName}-${current.rootDirId}");
			}
			repositoryElement.addElement("userName").setText(repo.getUser());
			if (StringUtils.isNotBlank(repo.getPassword()))
				repositoryElement.addElement("password").setText(StringUtils.encrypt(repo.getPassword()));
			
			repositoryElement.addElement("userMappingScript").setText(getUserMappingScript(
					configuration, repo.getLoginMappingName()));
			
			if (StringUtils.isNotBlank(repo.getP4ExePath()))
				p4Path = repo.getP4ExePath().trim();

			if (build == null && isDynamic(repo.getPort())) {
				logger.warn("Can not migrate property 'Perforce Port' of repository '" + moduleName
						+ "' of configuration '" + groupName
						+ "', please rewrite the enclosed expression according to the scripting help.");
			}
			
			repositoryElement.addElement("port").setText(repo.getPort());
			Element perforceSpec = repositoryElement.addElement("staticSpecProvider")
					.addAttribute("class", "com.welremex.quickbuild.plugin.scm.perforce.InputStaticSpecProvider");
			perforceSpec.addElement("repository").addAttribute("reference", "../..");

			String view = "";
			// Each mapping becomes one view line; a side containing a space is quoted. Example:
			// "//depot/my app/..." and "/my app/..." give "\"//depot/my app/...\" \"//client/my
			// app/...\"".
			for (Pair<String, String> mapping: labelGroup.getMappings()) {
				String depotPath = mapping.getFirst();
				if (depotPath.indexOf(' ') != -1)
					depotPath = "\"" + depotPath + "\"";
				String clientPath = "//client" + mapping.getSecond();
				if (clientPath.indexOf(' ') != -1)
					clientPath = "\"" + clientPath + "\"";
				view += depotPath + " " + clientPath + "\n"; 
			}
			
			perforceSpec.addElement("view").setText(view);
			
			if (build == null && isDynamic(view)) {
				logger.warn("Can not migrate property 'View' of repository '" + moduleName 
						+ "' of configuration '" + groupName 
						+ "', please rewrite the enclosed expression according to the scripting help.");
			}
			
			perforceSpec.addElement("lineEnd").setText(repo.getLineEnd());

			Element optionsElement = perforceSpec.addElement("options");
			// Only compress, modtime and rmdir are carried over from the client options; other
			// tokens are dropped.
			String options = repo.getClientOptions();
			if (StringUtils.isNotBlank(options)) {
				for (String option: StringUtils.split(options)) {
					if (option.equals("compress") 
							|| option.equals("modtime") 
							|| option.equals("rmdir")) {
						optionsElement.addElement("string").setText(option);
					}
				}
			}

			// Builds use the recorded checkout revision; configurations use the group's label.
			if (build != null) {
				if (StringUtils.isNotBlank(repo.getCheckoutRevision())) {
					repositoryElement.addElement("revision")
							.addAttribute("class", "string")
							.setText(repo.getCheckoutRevision());
				}
			} else {
				if (StringUtils.isNotBlank(labelGroup.getLabel())) {
					if (isDynamic(labelGroup.getLabel())) {
						logger.warn("Can not migrate property 'Change Number (or Label)' of repository '" + moduleName 
								+ "' of configuration '" + groupName 
								+ "'. Please rewrite the enclosed expression according to the scripting help.");
					}

					repositoryElement.addElement("revision")
				       	.addAttribute("class", "string")
				       	.setText(labelGroup.getLabel());
				}
			}
		}
	}
	
	// Writes a single Perforce element whose spec provider takes a template client name instead of
	// a view.
	private static void migrateTemplatedPerforceRepository(
			ConfigurationFacade configuration, 
			BuildFacade build, 
			TemplatedPerforceRepositoryFacade repo, 
			Element repositoryElement) {

		String groupName = getConfigurationPath(configuration.getId());

		String repositoryName = correctName(repo.getName());
		repositoryElement.addElement("name").setText(repositoryName);
		if (StringUtils.isNotBlank(repo.getDescription()))
			repositoryElement.addElement("description").setText(repo.getDescription());
		
		repositoryElement.addElement("quietPeriod")
				.setText(String.valueOf(repo.getQuietPeriod()));
		if (build != null)
			repositoryElement.addElement("checkout").setText("true");
		else
			repositoryElement.addElement("checkout").setText("false");

		String clientName = repo.getUserSuppliedClientName();
		if (StringUtils.isNotBlank(clientName)) {
			clientName = clientName.trim();
			if (build == null && isDynamic(clientName)) {
				logger.warn("Can not migrate property 'Client Name' (configuration: {}, repository:{}). Please refer to the user guide and rewrite the encosed expression ",
						groupName, repositoryName);
			}
			repositoryElement.addElement("clientName").setText(clientName);
		} else {
			repositoryElement.addElement("clientName")
					.setText("qb-${node.hostName}-${current.rootDirId}");
		}
		
		repositoryElement.addElement("userName").setText(repo.getUser());
		if (StringUtils.isNotBlank(repo.getPassword()))
			repositoryElement.addElement("password").setText(StringUtils.encrypt(repo.getPassword()));
		
		repositoryElement.addElement("userMappingScript").setText(getUserMappingScript(
				configuration, repo.getLoginMappingName()));
		
		if (StringUtils.isNotBlank(repo.getP4ExePath()))
			p4Path = repo.getP4ExePath().trim();

		if (build == null && isDynamic(repo.getPort())) {
			logger.warn("Can not migrate property 'Perforce Port' of repository '" + repositoryName
					+ "' of configuration '" + groupName
					+ "', please rewrite the enclosed expression according to the scripting help.");
		}
		
		repositoryElement.addElement("port").setText(repo.getPort());
		Element perforceSpec = repositoryElement.addElement("staticSpecProvider")
				.addAttribute("class", "com.welremex.quickbuild.plugin.scm.perforce.TemplateStaticSpecProvider");
		perforceSpec.addElement("repository").addAttribute("reference", "../..");
		perforceSpec.addElement("clientName").setText(repo.getClientTemplate());
		
		if (build == null && isDynamic(repo.getClientTemplate())) {
			logger.warn("Can not migrate template client name of repository '" + repositoryName
					+ "' of configuration '" + groupName
					+ "', please rewrite the enclosed expression according to the new expression format.");
		}

		// Builds get the recorded checkout revision; configurations get the configured label or
		// change number.
		if (build != null) {
			if (StringUtils.isNotBlank(repo.getCheckoutRevision())) {
				if (repositoryElement.element("revision") != null)
					repositoryElement.element("revision")
							.addAttribute("class", "string")
							.setText(repo.getCheckoutRevision().trim());
				else
					repositoryElement.addElement("revision")
							.addAttribute("class", "string")
							.setText(repo.getCheckoutRevision());
			}
		} else {
			if (StringUtils.isNotBlank(repo.getLabel())) {
				if (build == null && isDynamic(repo.getLabel())) {
					logger.warn("Can not migrate property 'Change Number (or Label)' of repository '" + repositoryName 
							+ "' of configuration '" + groupName 
							+ "'. Please rewrite the enclosed expression according to the scripting help.");
				}

				repositoryElement.addElement("revision")
			       	.addAttribute("class", "string")
			       	.setText(repo.getLabel());
			}
		}
	}
	
	// Fills a file system element. Committers map to themselves, since no login mapping is
	// consulted here.
	private static void migrateFileSystemRepository(
			ConfigurationFacade configuration, 
			BuildFacade build, 
			FileSystemRepositoryFacade repo, 
			Element repositoryElement) {

		String groupName = getConfigurationPath(configuration.getId());
		String repositoryName = correctName(repo.getName());
		repositoryElement.addElement("name").setText(repositoryName);
		if (StringUtils.isNotBlank(repo.getDescription()))
			repositoryElement.addElement("description").setText(repo.getDescription());
		
		repositoryElement.addElement("quietPeriod")
				.setText(String.valueOf(repo.getQuietPeriod()));
		if (build != null)
			repositoryElement.addElement("checkout").setText("true");
		else
			repositoryElement.addElement("checkout").setText("false");
		
		repositoryElement.addElement("userMappingScript").setText("return committer;");
		
		String srcDir = repo.getSourceDir();
		repositoryElement.addElement("srcPath").setText(srcDir);
		
		if (build == null && isDynamic(srcDir)) {
			logger.warn("Can not migrate property 'source directory' of repository '" + repositoryName 
					+ "' of configuration '" + groupName 
					+ "'. Please rewrite enclosed expression according to the new expression format.");
		}
		
		String destDir = repo.getDestDir();
		if (StringUtils.isNotBlank(destDir)) {
			repositoryElement.addElement("destPath").setText(destDir);
			
			if (build == null && isDynamic(destDir)) {
				logger.warn("Can not migrate property 'destination directory' of repository '" + repositoryName 
						+ "' of configuration '" + groupName 
						+ "'. Please rewrite enclosed expression according to the new expression format.");
			}
		}
		
		// A recorded checkout date becomes a date revision in both modes.
		if (repo.getCheckoutDate() != null) {
			repositoryElement.addElement("revision")
		       	.addAttribute("class", "date")
		       	.setText(new ISO8601DateConverter().toString(repo.getCheckoutDate()));
		}
	}

	// Linear search of the backup's users; throws when the id is missing.
	private static UserFacade getUser(Long userId) {
		for (UserFacade user: (List<UserFacade>) dataCollection.getUsers()) {
			if (user.getId().equals(userId))
				return user;
		}
		throw new RuntimeException("Can not find user with identifier: " + userId);
	}

	// Turns a login mapping into a lookup script. Example: a mapping "c1" to user "u1" gives var
	// user=["c1":"u1"].get(committer); then return user or committer. A missing or empty mapping
	// yields "return committer;".
	private static String getUserMappingScript(
			ConfigurationFacade configuration, String loginMappingName) {
		if (StringUtils.isNotBlank(loginMappingName)) {
			LoginMappingFacade loginMapping = getLoginMapping(getConfigurationHierarchy(configuration.getId()), loginMappingName);
			if (loginMapping != null) {
				Map<String, VariableFacade> user2Logins = loginMapping.getRepositoryLogin2UserName();
				if (user2Logins != null && !user2Logins.isEmpty()) {
					String script = "var user=[";
					for (Map.Entry<String, VariableFacade> entry: user2Logins.entrySet()) {
						String committer = entry.getKey();
						// The mapped user name is corrected so it matches the name written in
						// Users.xml.
						String user = correctName(entry.getValue().getValue());
						script += "\"" + committer + "\":\"" + user + "\"";
						script += ",";
					}
					script = StringUtils.stripEnd(script, ",") 
							+ "].get(committer);\nreturn user!=null?user:committer;";
					return script;
				} else {
					return "return committer;";
				}

			} else {
				logger.warn("Can not find login mapping, using default (configuration: {}, login mapping name: {}).", 
						getConfigurationPath(configuration.getId()), loginMappingName);
				return "return committer;";
			}
		} else {
			return "return committer;";
		}
	}
	
	/**
	 * Migrates a trigger-build step into its new element form, carrying over variables, 
	 * server settings and warnings for features that no longer exist.
	 */
	private static void migrateTriggerBuildStep(ConfigurationFacade configuration, 
			TriggerBuildStepFacade triggerBuildStep, Element stepElement) {
		String configurationPath = getConfigurationPath(configuration.getId());
		String correctedStepName = correctStepName(triggerBuildStep.getName());
			
		// Overrides that no longer exist are reported but not written.
		if (StringUtils.isNotBlank(triggerBuildStep.getBuildAsVersion())) {
			logger.warn("Build version overriding is no longer supported in step '" 
					+ correctedStepName + "' of configuration '" + configurationPath 
					+ "'. However this flexibility can be achieved by using variables " 
					+ "and dynamic strings properly.");
		}
		if (StringUtils.isNotBlank(triggerBuildStep.getBuildNecessaryCondition())) {
			logger.warn("Build necessary condition overriding is no longer supported in step '" 
					+ correctedStepName + "' of configuration '" + configurationPath 
					+ "'. However this flexibility can be achieved by using variables " 
					+ "and dynamic strings properly.");
		}
		
		// Trigger variables become properties; blank values write no value element.
		Element propertiesElement = stepElement.addElement("variables");
		for (Map.Entry entry: (Set<Map.Entry>) triggerBuildStep.getVariables().entrySet()) {
			Element propertyElement = propertiesElement.addElement("com.welremex.quickbuild.Property");
			String key = (String) entry.getKey();
			VariableFacade variable = (VariableFacade) entry.getValue();
			propertyElement.addElement("name").setText(key);
			if (StringUtils.isNotBlank(variable.getValue())) {
				propertyElement.addElement("value").setText(variable.getValue());
				if (isDynamic(variable.getValue())) {
					logger.warn("Can not migrate build property '" + key + "' of step '" 
							+ correctedStepName + "' of configuration '" + configurationPath 
							+ "'. Please refer to scripting help to re-write the enclosed expression.");
				}
			}
		}
		
		// These two warnings are logged for every trigger step regardless of its settings.
		logger.warn("Build type (clean or incremently) is no longer supported, and can not be overrided in step '" 
				+ correctedStepName + "' of configuration '" + configurationPath 
				+ "'. However this flexibility can be achieved by using variables " 
				+ "and dynamic strings properly.");
		logger.warn("Build priority is no longer overridable in step '" 
				+ correctedStepName + "' of configuration '" + configurationPath + "'.");
		
		if (isDynamic(triggerBuildStep.getConfigurationHierarchyName())) {
			logger.warn("Can not migrate property 'Configurations' of step '" 
					+ correctedStepName + "' of configuration '" + configurationPath 
					+ "'. Please rewrite enclosed expression according to scripting help.");
		}
		// The dotted 1.x hierarchy name becomes a slash path of corrected names.
		stepElement.addElement("configurationPaths").setText(
				correctConfigurationPath(triggerBuildStep.getConfigurationHierarchyName()));
				
		String servletUrl = triggerBuildStep.getServletUrl();

		// A server section is written only for a non-blank URL other than "${system.url}".
		if (StringUtils.isNotBlank(servletUrl) && !servletUrl.trim().equals("${system.url}")) {
			logger.warn("Can not trigger build on a 1.x server. You will need to upgrade the server '" 
					+ servletUrl + "' as well and then correct the property 'Server/URL' of step '" 
					+ correctedStepName + "' of configuration '" + configurationPath + "'.");
			
			Element serverElement = stepElement.addElement("server");
			serverElement.addElement("step").addAttribute("reference", "../..");
			serverElement.addElement("url").setText(servletUrl);
			
			String userName = triggerBuildStep.getUser();
			
			if (StringUtils.isNotBlank(userName)) {
				userName = userName.trim();
				if (userName.equals("${buildInitiatingUser.name}")) {
					serverElement.addElement("userName").setText("${user!=null?user.name:\"\"}");
				} else if (!isDynamic(userName)) {
					serverElement.addElement("userName").setText(userName);
				} else {
					serverElement.addElement("userName").setText(userName);
					logger.warn("Can not migrate property 'Server/User Name' of step '" 
							+ correctedStepName + "' of configuration '" + configurationPath 
							+ "'. Please refer to user manual and rewrite the enclosed expression ");
				}
			}
			String password = triggerBuildStep.getPassword();
			
			if (StringUtils.isNotBlank(password)) {
				password = password.trim();
				if (password.equals("${buildInitiatingUser.password}")) {
					serverElement.addElement("password").setText(StringUtils.encrypt("${user!=null?user.password:\"\"}"));
				} else if (!isDynamic(password)) {
					serverElement.addElement("password").setText(StringUtils.encrypt(password));
				} else {
					serverElement.addElement("password").setText(StringUtils.encrypt(password));
					logger.warn("Can not migrate property 'Server/Password' of step '" 
							+ correctedStepName + "' of configuration '" + configurationPath 
							+ "'. Please refer to user manual and rewrite the enclosed expression ");
				}
			}
		}

		// Triggered builds are not awaited.
		stepElement.addElement("waitForFinish").setText("false");
	}	

	// Converts a build step into the step element matching its builder type; returns null
	// when the builder is undefined or of an unrecognized type.
	private static Element migrateBuildStep(ConfigurationFacade configuration, 
			BuildStepFacade buildStep, Element stepsElement) {
		String stepName = correctStepName(buildStep.getName());
		String builderName = buildStep.getBuilderName();
		List<ConfigurationFacade> configurationHierarchy = getConfigurationHierarchy(configuration.getId());
		String configurationPath = getConfigurationPath(configuration.getId());
		
		// The builder is looked up nearest-first in the hierarchy, so a redefined builder in this
		// configuration is the one used.
		Object builder = getBuilder(configurationHierarchy, builderName);
		if (builder == null) {
			logger.warn("Can not migrate build step '" + buildStep.getName() + "' of configuration " +
					"'" + configurationPath + "': builder '" + builderName + "' is not defined in " +
					"configuration hierarchy.");
			return null;
		} else if (builder instanceof AntBuilderFacade) {
			AntBuilderFacade antBuilder = (AntBuilderFacade) builder;
			
			Element stepElement = stepsElement.addElement("com.welremex.quickbuild.plugin.builder.ant.AntBuildStep")
											.addAttribute("version", "0");
			
			// The last Ant builder with a path wins the single Ant plugin setting.
			if (StringUtils.isNotBlank(antBuilder.getAntExecutablePath())) 
				antPath = antBuilder.getAntExecutablePath();
			
			// Build properties and environment variables become properties; blank values write no
			// value element.
			Element propertiesElement = stepElement.addElement("buildProperties");
			for (Map.Entry entry: (Set<Map.Entry>) antBuilder.getBuildProperties().entrySet()) {
				Element propertyElement = propertiesElement.addElement("com.welremex.quickbuild.Property");
				String key = (String)entry.getKey();
				VariableFacade variable = (VariableFacade)entry.getValue();
				propertyElement.addElement("name").setText(key);
				if (StringUtils.isNotBlank(variable.getValue())) {
					propertyElement.addElement("value").setText(variable.getValue());
					if (isDynamic(variable.getValue())) {
						logger.warn("Can not migrate build property '" + key + "' of step '" + stepName 
								+ "' of configuration '" + configurationPath + "'. " + 
								"Please refer to scripting help to re-write the enclosed expression.");
					}
				}
			}
			
			Element environmentsElement = stepElement.addElement("environmentVariables");
			for (Map.Entry entry: (Set<Map.Entry>) antBuilder.getEnvironments().entrySet()) {
				Element propertyElement = environmentsElement.addElement("com.welremex.quickbuild.Property");
				String key = (String)entry.getKey();
				VariableFacade variable = (VariableFacade)entry.getValue();
				propertyElement.addElement("name").setText(key);
				if (StringUtils.isNotBlank(variable.getValue())) {
					propertyElement.addElement("value").setText(variable.getValue());
					if (isDynamic(variable.getValue())) {
						logger.warn("Can not migrate environment variable '" + key + "' of step '" + stepName 
								+ "' of configuration '" + configurationPath + "'. " + 
								"Please refer to scripting help to re-write the enclosed expression.");
					}
				}
			}
			
			if (isDynamic(antBuilder.getBuildScriptPath())) {
				logger.warn("Can not migrate property 'Build Script Path' of step '" + stepName 
						+ "' of configuration '" + configurationPath + "'. " + 
						"Please refer to scripting help to re-write the enclosed expression.");
			}
			stepElement.addElement("buildScriptPath").setText(antBuilder.getBuildScriptPath());
			
			if (StringUtils.isNotBlank(antBuilder.getTargets())) {
				if (isDynamic(antBuilder.getTargets())) {
					logger.warn("Can not migrate property 'Build Targets' of step '" + stepName 
							+ "' of configuration '" + configurationPath + "'. " +
							"Please refer to scripting help to re-write the enclosed expression.");
				}
				stepElement.addElement("buildTargets").setText(antBuilder.getTargets());
			}
			
			if (StringUtils.isNotBlank(antBuilder.getExtraAntOptions())) {
				if (isDynamic(antBuilder.getExtraAntOptions())) {
					logger.warn("Can not migrate property 'Extra Ant Options' of step '" + stepName 
							+ "' of configuration '" + configurationPath + "'. " +
							"Please refer to scripting help to re-write the enclosed expression");
				}
				stepElement.addElement("extraAntOptions").setText(antBuilder.getExtraAntOptions());
			}
			
			if (StringUtils.isNotBlank(antBuilder.getDirToRunAnt())) {
				if (isDynamic(antBuilder.getDirToRunAnt())) {
					logger.warn("Can not migrate property 'Directory To Run Ant' of step '" + stepName 
							+ "' of configuration '" + configurationPath + "'. " +
							"Please refer to scripting help to re-write the enclosed expression");
				}
				stepElement.addElement("antWorkingPath").setText(antBuilder.getDirToRunAnt());
			}
			
			// Only the exact default success condition is translated, with "this" becoming
			// "current" and "and" becoming "&&"; any other condition is copied trimmed with a
			// warning.
			String buildCondition = antBuilder.getBuildSuccessCondition().trim();
			if (buildCondition.equals("this.result==0 and this.logContainsLine(\".*BUILD SUCCESSFUL.*\")")) {
				stepElement.addElement("commandSuccessCondition")
						.setText("current.result==0 && current.logContainsLine(\".*BUILD SUCCESSFUL.*\")");
			} else {
				logger.warn("Can not migrate property 'Command Success Condition' of step '" + stepName 
						+ "' of configuration '" + configurationPath + "'. " + 
						"Please refer to scripting help to re-write the expression.");
				stepElement.addElement("commandSuccessCondition").setText(buildCondition);
			}
			
			return stepElement;
		} else if (builder instanceof NAntBuilderFacade) {
			NAntBuilderFacade nantBuilder = (NAntBuilderFacade) builder;
			
			Element stepElement = stepsElement.addElement("com.welremex.quickbuild.plugin.builder.nant.NAntBuildStep")
											.addAttribute("version", "0");
			
			if (StringUtils.isNotBlank(nantBuilder.getNantExecutablePath())) 
				nantPath = nantBuilder.getNantExecutablePath();
			
			Element propertiesElement = stepElement.addElement("buildProperties");
			for (Map.Entry entry: (Set<Map.Entry>) nantBuilder.getBuildProperties().entrySet()) {
				Element propertyElement = propertiesElement.addElement("com.welremex.quickbuild.Property");
				String key = (String)entry.getKey();
				VariableFacade variable = (VariableFacade)entry.getValue();
				propertyElement.addElement("name").setText(key);
				if (StringUtils.isNotBlank(variable.getValue())) {
					propertyElement.addElement("value").setText(variable.getValue());
					if (isDynamic(variable.getValue())) {
						logger.warn("Can not migrate build property '" + key + "' of step '" + stepName 
								+ "' of configuration '" + configurationPath + "'. " + 
								"Please refer to scripting help to re-write the enclosed expression.");
					}
				}
			}
			
			Element environmentsElement = stepElement.addElement("environmentVariables");
			for (Map.Entry entry: (Set<Map.Entry>) nantBuilder.getEnvironments().entrySet()) {
				Element propertyElement = environmentsElement.addElement("com.welremex.quickbuild.Property");
				String key = (String)entry.getKey();
				VariableFacade variable = (VariableFacade)entry.getValue();
				propertyElement.addElement("name").setText(key);
				if (StringUtils.isNotBlank(variable.getValue())) {
					propertyElement.addElement("value").setText(variable.getValue());
					if (isDynamic(variable.getValue())) {
						logger.warn("Can not migrate environment variable '" + key + "' of step '" + stepName 
								+ "' of configuration '" + configurationPath + "'. " + 
								"Please refer to scripting help to re-write the enclosed expression.");
					}
				}
			}
			
			if (isDynamic(nantBuilder.getBuildScriptPath())) {
				logger.warn("Can not migrate property 'Build Script Path' of step '" + stepName 
						+ "' of configuration '" + configurationPath + "'. " + 
						"Please refer to scripting help to re-write the enclosed expression.");
			}
			stepElement.addElement("buildScriptPath").setText(nantBuilder.getBuildScriptPath());
			
			if (StringUtils.isNotBlank(nantBuilder.getTargets())) {
				if (isDynamic(nantBuilder.getTargets())) {
					logger.warn("Can not migrate property 'Build Targets' of step '" + stepName 
							+ "' of configuration '" + configurationPath + "'. " + 
							"Please refer to scripting help to re-write the enclosed expression.");
				}
				stepElement.addElement("buildTargets").setText(nantBuilder.getTargets());
			}
			
			if (StringUtils.isNotBlank(nantBuilder.getExtraNAntOptions())) {
				if (isDynamic(nantBuilder.getExtraNAntOptions())) {
					logger.warn("Can not migrate property 'Extra NAnt Options' of step '" + stepName 
							+ "' of configuration '" + configurationPath + "'. " +
							"Please refer to scripting help to re-write the enclosed expression");
				}
				stepElement.addElement("extraNAntOptions").setText(nantBuilder.getExtraNAntOptions());
			}
			
			if (StringUtils.isNotBlank(nantBuilder.getDirToRunNAnt())) {
				if (isDynamic(nantBuilder.getDirToRunNAnt())) {
					logger.warn("Can not migrate property 'Directory To Run NAnt' of step '" + stepName 
							+ "' of configuration '" + configurationPath + "'. " +
							"Please refer to scripting help to re-write the enclosed expression");
				}
				stepElement.addElement("nantWorkingPath").setText(nantBuilder.getDirToRunNAnt());
			}
			
			String buildCondition = nantBuilder.getBuildSuccessCondition().trim();
			// The NAnt default condition looks for "BUILD SUCCEEDED" instead of Ant's wording.
			if (buildCondition.equals("this.result==0 and this.logContainsLine(\".*BUILD SUCCEEDED.*\")")) {
				stepElement.addElement("commandSuccessCondition")
						.setText("current.result==0 && current.logContainsLine(\".*BUILD SUCCEEDED.*\")");
			} else {
				logger.warn("Can not migrate property 'Command Success Condition' of step '" + stepName 
						+ "' of configuration '" + configurationPath + "'. " + 
						"Please refer to scripting help to re-write the expression.");
				stepElement.addElement("commandSuccessCondition").setText(buildCondition);
			}
			
			return stepElement;
		} else if (builder instanceof RakeBuilderFacade) {
			RakeBuilderFacade rakeBuilder = (RakeBuilderFacade) builder;
			
			Element stepElement = stepsElement.addElement("com.welremex.quickbuild.plugin.builder.rake.RakeBuildStep")
											.addAttribute("version", "0");
			
			if (StringUtils.isNotBlank(rakeBuilder.getRakeExecutablePath()))
				rakePath = rakeBuilder.getRakeExecutablePath();
			
			Element propertiesElement = stepElement.addElement("buildProperties");
			for (Map.Entry entry: (Set<Map.Entry>) rakeBuilder.getBuildProperties().entrySet()) {
				Element propertyElement = propertiesElement.addElement("com.welremex.quickbuild.Property");
				String key = (String)entry.getKey();
				VariableFacade variable = (VariableFacade)entry.getValue();
				propertyElement.addElement("name").setText(key);
				if (StringUtils.isNotBlank(variable.getValue())) {
					propertyElement.addElement("value").setText(variable.getValue());
					if (isDynamic(variable.getValue())) {
						logger.warn("Can not migrate build property '" + key + "' of step '" + stepName 
								+ "' of configuration '" + configurationPath + "'. " + 
								"Please refer to scripting help to re-write the enclosed expression.");
					}
				}
			}
			
			Element environmentsElement = stepElement.addElement("environmentVariables");
			for (Map.Entry entry: (Set<Map.Entry>) rakeBuilder.getEnvironments().entrySet()) {
				Element propertyElement = environmentsElement.addElement("com.welremex.quickbuild.Property");
				String key = (String)entry.getKey();
				VariableFacade variable = (VariableFacade)entry.getValue();
				propertyElement.addElement("name").setText(key);
				if (StringUtils.isNotBlank(variable.getValue())) {
					propertyElement.addElement("value").setText(variable.getValue());
					if (isDynamic(variable.getValue())) {
						logger.warn("Can not migrate environment variable '" + key + "' of step '" + stepName 
								+ "' of configuration '" + configurationPath + "'. " + 
								"Please refer to scripting help to re-write the enclosed expression.");
					}
				}
			}
			
			if (isDynamic(rakeBuilder.getRakeFilePath())) {
				logger.warn("Can not migrate property 'Build Script Path' of step '" + stepName 
						+ "' of configuration '" + configurationPath + "'. " + 
						"Please refer to scripting help to re-write the enclosed expression.");
			}
			stepElement.addElement("buildScriptPath").setText(rakeBuilder.getRakeFilePath());
			
			if (StringUtils.isNotBlank(rakeBuilder.getTasks())) {
				if (isDynamic(rakeBuilder.getTasks())) {
					logger.warn("Can not migrate property 'Build Targets' of step '" + stepName 
							+ "' of configuration '" + configurationPath + "'. " + 
							"Please refer to scripting help to re-write the enclosed expression.");
				}
				stepElement.addElement("buildTargets").setText(rakeBuilder.getTasks());
			}
			
			if (StringUtils.isNotBlank(rakeBuilder.getExtraRakeOptions())) {
				if (isDynamic(rakeBuilder.getExtraRakeOptions())) {
					logger.warn("Can not migrate property 'Extra Rake Options' of step '" + stepName 
							+ "' of configuration '" + configurationPath + "'. " +
							"Please refer to scripting help to re-write the enclosed expression");
				}
				stepElement.addElement("extraRakeOptions").setText(rakeBuilder.getExtraRakeOptions());
			}
			
			if (StringUtils.isNotBlank(rakeBuilder.getDirToRunRake())) {
				if (isDynamic(rakeBuilder.getDirToRunRake())) {
					logger.warn("Can not migrate property 'Directory To Run Rake' of step '" + stepName 
							+ "' of configuration '" + configurationPath + "'. " +
							"Please refer to scripting help to re-write the enclosed expression");
				}
				stepElement.addElement("rakeWorkingPath").setText(rakeBuilder.getDirToRunRake());
			}
			
			String buildCondition = rakeBuilder.getBuildSuccessCondition().trim();
			// The Rake default condition also requires the absence of both failure lines, and its
			// translation spans two lines.
			if (buildCondition.equals("this.result==0 and !this.logContainsLine(\".*rake aborted.*\") and !"
					+ "this.logContainsLine(\".*Command failed with status.*\")")) {
				stepElement.addElement("commandSuccessCondition")
						.setText("current.result==0 && !current.logContainsLine(\".*rake aborted.*\") &&\n"
								+ "!current.logContainsLine(\".*Command failed with status.*\")");
			} else {
				logger.warn("Can not migrate property 'Command Success Condition' of step '" + stepName 
						+ "' of configuration '" + configurationPath + "'. " + 
						"Please refer to scripting help to re-write the expression.");
				stepElement.addElement("commandSuccessCondition").setText(buildCondition);
			}
			
			return stepElement;
		} else if (builder instanceof MavenBuilderFacade) {
			// Maven 1 builders still become a Maven build step, with a warning to switch.
			logger.warn("Maven 1.x is no longer supported, please switch to Maven2. The " +
					"affected step is '" + stepName + "' of configuration '" + configurationPath + "'.");
			MavenBuilderFacade mavenBuilder = (MavenBuilderFacade) builder;
			
			Element stepElement = stepsElement.addElement("com.welremex.quickbuild.plugin.builder.maven.MavenBuildStep")
											.addAttribute("version", "0");
			
			if (StringUtils.isNotBlank(mavenBuilder.getMavenExecutablePath()))
				mavenPath = mavenBuilder.getMavenExecutablePath();
			
			Element propertiesElement = stepElement.addElement("buildProperties");
			for (Map.Entry entry: (Set<Map.Entry>) mavenBuilder.getBuildProperties().entrySet()) {
				Element propertyElement = propertiesElement.addElement("com.welremex.quickbuild.Property");
				String key = (String)entry.getKey();
				VariableFacade variable = (VariableFacade)entry.getValue();
				propertyElement.addElement("name").setText(key);
				if (StringUtils.isNotBlank(variable.getValue())) {
					propertyElement.addElement("value").setText(variable.getValue());
					if (isDynamic(variable.getValue())) {
						logger.warn("Can not migrate build property '" + key + "' of step '" + stepName 
								+ "' of configuration '" + configurationPath + "'. " + 
								"Please refer to scripting help to re-write the enclosed expression.");
					}
				}
			}
			
			Element environmentsElement = stepElement.addElement("environmentVariables");
			for (Map.Entry entry: (Set<Map.Entry>) mavenBuilder.getEnvironments().entrySet()) {
				Element propertyElement = environmentsElement.addElement("com.welremex.quickbuild.Property");
				String key = (String)entry.getKey();
				VariableFacade variable = (VariableFacade)entry.getValue();
				propertyElement.addElement("name").setText(key);
				if (StringUtils.isNotBlank(variable.getValue())) {
					propertyElement.addElement("value").setText(variable.getValue());
					if (isDynamic(variable.getValue())) {
						logger.warn("Can not migrate environment variable '" + key + "' of step '" + stepName 
								+ "' of configuration '" + configurationPath + "'. " + 
								"Please refer to scripting help to re-write the enclosed expression.");
					}
				}
			}
			
			// Missing goals are left out with a warning asking for them.
			if (StringUtils.isNotBlank(mavenBuilder.getGoals())) {
				if (isDynamic(mavenBuilder.getGoals())) {
					logger.warn("Can not migrate property 'Goals' of step '" + stepName 
							+ "' of configuration '" + configurationPath + "'. " + 
							"Please refer to scripting help to re-write the enclosed expression.");
				}
				stepElement.addElement("goals").setText(mavenBuilder.getGoals());
			} else {
				logger.warn("Please specify property 'Goals' for step '" + stepName 
						+ "' of configuration '" + configurationPath + "'.");
			}
			
			if (StringUtils.isNotBlank(mavenBuilder.getExtraMavenOptions())) {
				if (isDynamic(mavenBuilder.getExtraMavenOptions())) {
					logger.warn("Can not migrate property 'Extra Maven Options' of step '" + stepName 
							+ "' of configuration '" + configurationPath + "'. " +
							"Please refer to scripting help to re-write the enclosed expression");
				}
				stepElement.addElement("extraMavenOptions").setText(mavenBuilder.getExtraMavenOptions());
			}
			
			if (StringUtils.isNotBlank(mavenBuilder.getDirToRunMaven())) {
				if (isDynamic(mavenBuilder.getDirToRunMaven())) {
					logger.warn("Can not migrate property 'Directory To Run Maven' of step '" + stepName 
							+ "' of configuration '" + configurationPath + "'. " +
							"Please refer to scripting help to re-write the enclosed expression");
				}
				stepElement.addElement("dirToRunMaven").setText(mavenBuilder.getDirToRunMaven());
			}
			
			String buildCondition = mavenBuilder.getBuildSuccessCondition().trim();
			if (buildCondition.equals("this.result==0 and this.logContainsLine(\".*BUILD SUCCESSFUL.*\")")) {
				stepElement.addElement("commandSuccessCondition")
						.setText("current.result==0 && current.logContainsLine(\".*BUILD SUCCESSFUL.*\")");
			} else {
				logger.warn("Can not migrate property 'Command Success Condition' of step '" + stepName 
						+ "' of configuration '" + configurationPath + "'. " + 
						"Please refer to scripting help to re-write the expression.");
				stepElement.addElement("commandSuccessCondition").setText(buildCondition);
			}
			
			return stepElement;
		} else if (builder instanceof Maven2BuilderFacade) {
			// Maven 2 migrates exactly like Maven 1 but without the deprecation warning.
			Maven2BuilderFacade mavenBuilder = (Maven2BuilderFacade) builder;
			
			Element stepElement = stepsElement.addElement("com.welremex.quickbuild.plugin.builder.maven.MavenBuildStep")
											.addAttribute("version", "0");
			
			if (StringUtils.isNotBlank(mavenBuilder.getMavenExecutablePath()))
				mavenPath = mavenBuilder.getMavenExecutablePath();
			
			Element propertiesElement = stepElement.addElement("buildProperties");
			for (Map.Entry entry: (Set<Map.Entry>) mavenBuilder.getBuildProperties().entrySet()) {
				Element propertyElement = propertiesElement.addElement("com.welremex.quickbuild.Property");
				String key = (String)entry.getKey();
				VariableFacade variable = (VariableFacade)entry.getValue();
				propertyElement.addElement("name").setText(key);
				if (StringUtils.isNotBlank(variable.getValue())) {
					propertyElement.addElement("value").setText(variable.getValue());
					if (isDynamic(variable.getValue())) {
						logger.warn("Can not migrate build property '" + key + "' of step '" + stepName 
								+ "' of configuration '" + configurationPath + "'. " + 
								"Please refer to scripting help to re-write the enclosed expression.");
					}
				}
			}
			
			Element environmentsElement = stepElement.addElement("environmentVariables");
			for (Map.Entry entry: (Set<Map.Entry>) mavenBuilder.getEnvironments().entrySet()) {
				Element propertyElement = environmentsElement.addElement("com.welremex.quickbuild.Property");
				String key = (String)entry.getKey();
				VariableFacade variable = (VariableFacade)entry.getValue();
				propertyElement.addElement("name").setText(key);
				if (StringUtils.isNotBlank(variable.getValue())) {
					propertyElement.addElement("value").setText(variable.getValue());
					if (isDynamic(variable.getValue())) {
						logger.warn("Can not migrate environment variable '" + key + "' of step '" + stepName 
								+ "' of configuration '" + configurationPath + "'. " + 
								"Please refer to scripting help to re-write the enclosed expression.");
					}
				}
			}
			
			if (StringUtils.isNotBlank(mavenBuilder.getGoals())) {
				if (isDynamic(mavenBuilder.getGoals())) {
					logger.warn("Can not migrate property 'Goals' of step '" + stepName 
							+ "' of configuration '" + configurationPath + "'. " + 
							"Please refer to scripting help to re-write the enclosed expression.");
				}
				stepElement.addElement("goals").setText(mavenBuilder.getGoals());
			} else {
				logger.warn("Please specify property 'Goals' for step '" + stepName 
						+ "' of configuration '" + configurationPath + "'.");
			}
			
			if (StringUtils.isNotBlank(mavenBuilder.getExtraMavenOptions())) {
				if (isDynamic(mavenBuilder.getExtraMavenOptions())) {
					logger.warn("Can not migrate property 'Extra Maven Options' of step '" + stepName 
							+ "' of configuration '" + configurationPath + "'. " +
							"Please refer to scripting help to re-write the enclosed expression");
				}
				stepElement.addElement("extraMavenOptions").setText(mavenBuilder.getExtraMavenOptions());
			}
			
			if (StringUtils.isNotBlank(mavenBuilder.getDirToRunMaven())) {
				if (isDynamic(mavenBuilder.getDirToRunMaven())) {
					logger.warn("Can not migrate property 'Directory To Run Maven' of step '" + stepName 
							+ "' of configuration '" + configurationPath + "'. " +
							"Please refer to scripting help to re-write the enclosed expression");
				}
				stepElement.addElement("dirToRunMaven").setText(mavenBuilder.getDirToRunMaven());
			}
			
			String buildCondition = mavenBuilder.getBuildSuccessCondition().trim();
			if (buildCondition.equals("this.result==0 and this.logContainsLine(\".*BUILD SUCCESSFUL.*\")")) {
				stepElement.addElement("commandSuccessCondition")
						.setText("current.result==0 && current.logContainsLine(\".*BUILD SUCCESSFUL.*\")");
			} else {
				logger.warn("Can not migrate property 'Command Success Condition' of step '" + stepName 
						+ "' of configuration '" + configurationPath + "'. " + 
						"Please refer to scripting help to re-write the expression.");
				stepElement.addElement("commandSuccessCondition").setText(buildCondition);
			}
			
			return stepElement;
		} else if (builder instanceof CommandBuilderFacade) {
			CommandBuilderFacade cmdBuilder = (CommandBuilderFacade) builder;
			
			Element stepElement = stepsElement.addElement("com.welremex.quickbuild.plugin.basis.CommandBuildStep")
											.addAttribute("version", "0");

			// Command builders have environment variables but no build properties.
			Element environmentsElement = stepElement.addElement("environmentVariables");
			for (Map.Entry entry: (Set<Map.Entry>) cmdBuilder.getEnvironments().entrySet()) {
				Element propertyElement = environmentsElement.addElement("com.welremex.quickbuild.Property");
				String key = (String)entry.getKey();
				VariableFacade variable = (VariableFacade)entry.getValue();
				propertyElement.addElement("name").setText(key);
				if (StringUtils.isNotBlank(variable.getValue())) {
					propertyElement.addElement("value").setText(variable.getValue());
					if (isDynamic(variable.getValue())) {
						logger.warn("Can not migrate environment variable '" + key + "' of step '" + stepName 
								+ "' of configuration '" + configurationPath + "'. " + 
								"Please refer to scripting help to re-write the enclosed expression.");
					}
				}
			}
			
			if (isDynamic(cmdBuilder.getCommand())) {
				logger.warn("Can not migrate property 'Command' of step '" + stepName 
						+ "' of configuration '" + configurationPath + "'. " + 
						"Please refer to scripting help to re-write the enclosed expression");
			}
			stepElement.addElement("command").setText(cmdBuilder.getCommand());
			
			if (StringUtils.isNotBlank(cmdBuilder.getDirToRunCmd())) {
				if (isDynamic(cmdBuilder.getDirToRunCmd())) {
					logger.warn("Can not migrate property 'Directory To Run Command' of step '" + stepName 
							+ "' of configuration '" + configurationPath + "'. " +
							"Please refer to scripting help to re-write the enclosed expression");
				}
				stepElement.addElement("dirToRunCommand").setText(cmdBuilder.getDirToRunCmd());
			}
			
			String buildCondition = cmdBuilder.getBuildSuccessCondition().trim();
			if (buildCondition.equals("this.result==0")) {
				stepElement.addElement("commandSuccessCondition")
						.setText("current.result==0");
			} else {
				logger.warn("Can not migrate property 'Command Success Condition' of step '" + stepName 
						+ "' of configuration '" + configurationPath + "'. " + 
						"Please refer to scripting help to re-write the expression.");
				stepElement.addElement("commandSuccessCondition").setText(buildCondition);
			}

			return stepElement;
		} else if (builder instanceof DummyBuilderFacade) {
			// Dummy builders become dummy steps with no settings.
			return stepsElement.addElement("com.welremex.quickbuild.plugin.basis.DummyStep")
											.addAttribute("version", "0");
		}
		logger.warn("Ignore migration of unrecognized builder type: " + builder.getClass().getName());
		// Returning null makes migrateSteps skip the common step fields, so nothing at all is
		// written for this step.
		return null;
	}
	
	private static Element migrateCheckoutStep(ConfigurationFacade configuration, 
			CheckoutStepFacade checkoutStep, Element stepsElement) {
		String correctedRepositoryName = correctName(checkoutStep.getRepositoryName());
		
		// repository could have multiple name if it contains multiple modules.
		List<String> migratedRepositoryNames = getMigratedRepositoryNames(configuration, checkoutStep.getRepositoryName());
		
		// More than one migrated name means the repository was split by module or label group.
		if (migratedRepositoryNames.size() > 1) {
			/*
			 * A checkout step on a repository with multiple modules is split into one checkout 
			 * step per migrated repository, grouped under a new sequential step.
			 */
			Element stepElement = stepsElement.addElement("com.welremex.quickbuild.stepsupport.SequentialStep").addAttribute("version", "0");
			stepElement.addElement("successCondition").setText("!current.anyChildFailed");
			Element stepNamesElement = stepElement.addElement("listOfStepNames");
			for (String migratedRepositoryName: migratedRepositoryNames) {
				// Child steps are named after the migrated repository, e.g. repository "src" with
				// three modules gives "checkout migrated src", "checkout migrated src-2" and
				// "checkout migrated src-3".
				String childStepName = "checkout migrated " + migratedRepositoryName;
				stepNamesElement.addElement("string").setText(childStepName);
				
				Element childStepElement = stepsElement.addElement("com.welremex.quickbuild.plugin.basis.checkout.CheckoutStep").addAttribute("version", "0");
				childStepElement.addElement("repositoryName").setText(migratedRepositoryName);
				childStepElement.addElement("name").setText(childStepName);
				// Children get their common fields here, because migrateSteps adds them only to
				// the returned parent, which keeps the original step name.
				childStepElement.addElement("executeCondition").setText("current.parent==null || !(current.parent.anyChildFailed)");
				childStepElement.addElement("nodeMatchCondition").setText("current.parent==null?node.isServer():(node==current.parent.node)");
				childStepElement.addElement("workspaceCleanupCondition").setText("false");
				childStepElement.addElement("status").setText("IDLE");
			}
			return stepElement;
		} else {
			// Also taken when the repository is not found and the name list is empty.
			Element stepElement = stepsElement.addElement("com.welremex.quickbuild.plugin.basis.checkout.CheckoutStep").addAttribute("version", "0");
			stepElement.addElement("repositoryName").setText(correctedRepositoryName);
			return stepElement;
		}
	}
	
	private static Element migrateLabelPromotionStep(ConfigurationFacade configuration, 
			LabelPromotionStepFacade labelPromotionStep, Element stepsElement) {
		String configurationPath = getConfigurationPath(configuration.getId());
		String correctedRepositoryName = correctName(labelPromotionStep.getRepositoryName());
		String correctedStepName = correctStepName(labelPromotionStep.getName());
		
		// repository could have multiple name if it contains multiple modules.
		List<String> migratedRepositoryNames = getMigratedRepositoryNames(configuration, labelPromotionStep.getRepositoryName());
		
		// Splits the label promotion step per migrated repository, as migrateCheckoutStep does.
		if (migratedRepositoryNames.size() > 1) {
			/*
			 * A label promotion step on a repository with multiple modules is split into one 
			 * label promotion step per migrated repository, grouped under a new sequential step.
			 */
			Element stepElement = stepsElement.addElement("com.welremex.quickbuild.stepsupport.SequentialStep").addAttribute("version", "0");
			stepElement.addElement("successCondition").setText("!current.anyChildFailed");
			Element stepNamesElement = stepElement.addElement("listOfStepNames");
			for (String migratedRepositoryName: migratedRepositoryNames) {
				String childStepName = "promote label on migrated " + migratedRepositoryName;
				stepNamesElement.addElement("string").setText(childStepName);
				
				Element childStepElement = stepsElement.addElement("com.welremex.quickbuild.plugin.basis.PromoteLabelStep").addAttribute("version", "0");
				childStepElement.addElement("repositoryName").setText(migratedRepositoryName);
				// Each child repeats the same label and destination, so expression warnings are
				// logged once per child.
				if (isDynamic(labelPromotionStep.getLabelToPromote())) {
					logger.warn("Can not migrate property 'Label Name' of step '" + childStepName 
							+ "' of configuration '" + configurationPath 
							+ "'. Please rewrite enclosed expression according to scripting help.");
				}
				childStepElement.addElement("label").setText(labelPromotionStep.getLabelToPromote());
				if (isDynamic(labelPromotionStep.getPromoteDestination())) {
					logger.warn("Can not migrate property 'Promotion State' of step '" + childStepName 
							+ "' of configuration '" + configurationPath 
							+ "'. Please rewrite enclosed expression according to scripting help.");
				}
				childStepElement.addElement("destination").setText(labelPromotionStep.getPromoteDestination());
				childStepElement.addElement("name").setText(childStepName);
				childStepElement.addElement("executeCondition").setText("current.parent==null || !(current.parent.anyChildFailed)");
				childStepElement.addElement("nodeMatchCondition").setText("current.parent==null?node.isServer():(node==current.parent.node)");
				childStepElement.addElement("workspaceCleanupCondition").setText("false");
				childStepElement.addElement("status").setText("IDLE");
			}
			return stepElement;
		} else {
			Element stepElement = stepsElement.addElement("com.welremex.quickbuild.plugin.basis.PromoteLabelStep").addAttribute("version", "0");
			if (isDynamic(labelPromotionStep.getLabelToPromote())) {
				logger.warn("Can not migrate property 'Label Name' of step '" + correctedStepName 
						+ "' of configuration '" + configurationPath 
						+ "'. Please rewrite enclosed expression according to scripting help.");
			}
			stepElement.addElement("label").setText(labelPromotionStep.getLabelToPromote());
			if (isDynamic(labelPromotionStep.getPromoteDestination())) {
				logger.warn("Can not migrate property 'Promotion State' of step '" + correctedStepName 
						+ "' of configuration '" + configurationPath 
						+ "'. Please rewrite enclosed expression according to scripting help.");
			}
			stepElement.addElement("destination").setText(labelPromotionStep.getPromoteDestination());
			stepElement.addElement("repositoryName").setText(correctedRepositoryName);
			return stepElement;
		}
	}
	
	// Members that resolve to notify steps are left out, since notify steps produce no elements;
	// unresolved members are kept by name.
	private static void migrateSequentialStep(ConfigurationFacade configuration, 
			SerialStepFacade serialStep, Element stepElement) {
		String correctedName = correctStepName(serialStep.getName());
		String configurationPath = getConfigurationPath(configuration.getId());
				
		stepElement.addElement("successCondition").setText(migrateCompositeSuccessCondition(
				configurationPath, correctedName, serialStep.getStepSuccessCondition()));
		Element stepNamesElement = stepElement.addElement("listOfStepNames");
		
		List<ConfigurationFacade> configurationHierarchy = getConfigurationHierarchy(configuration.getId());
		
		for (String memberName: (List<String>) serialStep.getMembers()) {
			// Skip notify steps
			Object memberStep = getStep(configurationHierarchy, memberName);
			if (memberStep == null || !(memberStep instanceof NotifyStepFacade)) {
				String correctedStepName = correctName(memberName);
				stepNamesElement.addElement("string").setText(correctedStepName);
			}
		}
	}
	
	// Same as migrateSequentialStep, but members go into an unordered set of names.
	private static void migrateParallelStep(ConfigurationFacade configuration, 
			ParallelStepFacade parallelStep, Element stepElement) {
		String correctedName = correctStepName(parallelStep.getName());
		String configurationPath = getConfigurationPath(configuration.getId());
		
		stepElement.addElement("successCondition").setText(migrateCompositeSuccessCondition(
				configurationPath, correctedName, parallelStep.getStepSuccessCondition()));
		Element stepNamesElement = stepElement.addElement("setOfStepNames");
		
		List<ConfigurationFacade> configurationHierarchy = getConfigurationHierarchy(configuration.getId());
		
		for (String memberName: (List<String>) parallelStep.getMembers()) {
			// Skip notify steps
			Object memberStep = getStep(configurationHierarchy, memberName);
			if (memberStep == null || !(memberStep instanceof NotifyStepFacade)) {
				String correctedStepName = correctName(memberName);
				stepNamesElement.addElement("string").setText(correctedStepName);
			}
		}		
	}

	// Used for each step's own name and in warnings, so the top-level "default" step appears as
	// "master".
	private static String correctStepName(String stepName) {
		String correctedName = correctName(stepName);
		
		if (correctedName.equals("default")) {
			// a step named "default" is renamed to "master"
			return "master";
		} else {
			return correctedName;
		}
	}
	
	// Translates the four exact 1.x forms. Example: "!this.parent.anyChildStepFailed" becomes a
	// check that there is no parent or the parent has no failed child; others are returned trimmed
	// with a warning.
	private static String migrateStepCondition(String configurationPath, String stepName, String stepCondition) {
		stepCondition = stepCondition.trim();

		if (stepCondition.equals("!this.parent.anyChildStepFailed")) {
			return "current.parent==null || !(current.parent.anyChildFailed)";
		} else if (stepCondition.equals("this.parent.anyChildStepFailed")) {
			return "current.parent!=null && current.parent.anyChildFailed";
		} else if (stepCondition.equals("true")) {
			return "true";
		} else if (stepCondition.equals("false")) {
			return "false";
		} else {
			logger.warn("Can not migrate property 'Execute Condition' of step '" + stepName 
					+ "' of configuration '" + configurationPath 
					+ "'. Please rewrite the expression according to scripting help.");
			return stepCondition;
		}
	}
	
	// Translates the four exact composite forms; any other is returned trimmed with a warning.
	private static String migrateCompositeSuccessCondition(String configurationPath, 
			String stepName, String compositeSuccessCondition) {
		compositeSuccessCondition = compositeSuccessCondition.trim();

		if (compositeSuccessCondition.equals("!this.anyChildStepFailed")) {
			return "!current.anyChildFailed";
		} else if (compositeSuccessCondition.equals("this.anyChildStepSuccessful")) {
			return "current.anyChildSuccessful";
		} else if (compositeSuccessCondition.equals("true")) {
			return "true";
		} else if (compositeSuccessCondition.equals("false")) {
			return "false";
		} else {
			logger.warn("Can not migrate property 'Success Condition' of step '" + stepName 
					+ "' of configuration '" + configurationPath 
					+ "'. Please rewrite the expression according to scripting help.");
			return compositeSuccessCondition;
		}
	}
	
	// Must produce the same names the repository migrators wrote, so steps refer to existing
	// repositories. Returns an empty list when the repository is not found.
	private static List<String> getMigratedRepositoryNames(ConfigurationFacade configuration, String repositoryName) {
		List<String> migratedNames = new ArrayList<String>();
		
		List<ConfigurationFacade> hierarchy = getConfigurationHierarchy(configuration.getId());
		Object repository = getRepository(hierarchy, repositoryName);
		String correctedName = correctName(repositoryName);
		
		if (repository != null) {
			/*
			 * A repository with multiple modules gets one migrated name per module (per label 
			 * group for Perforce): the corrected name, then the corrected name suffixed with 
			 * "-2", "-3" and so on.
			 */
			if (repository instanceof StarTeamRepositoryFacade) {
				StarTeamRepositoryFacade starTeamRepository = (StarTeamRepositoryFacade) repository;
				for (int i=1; i<=starTeamRepository.getModules().size(); i++) {
					if (i == 1)
						migratedNames.add(correctedName);
					else
						migratedNames.add(correctedName + "-" + i);
				}
			} else if (repository instanceof CvsRepositoryFacade) {
				CvsRepositoryFacade cvsRepository = (CvsRepositoryFacade) repository;
				for (int i=1; i<=cvsRepository.getModules().size(); i++) {
					if (i == 1)
						migratedNames.add(correctedName);
					else
						migratedNames.add(correctedName + "-" + i);
				}
			} else if (repository instanceof PerforceRepositoryFacade) {
				PerforceRepositoryFacade perforceRepository = (PerforceRepositoryFacade) repository;
				// Perforce names follow label groups, not modules, matching
				// migratePerforceRepository.
				for (int i=1; i<=getPerforceLabelGroups(perforceRepository.getModules()).size(); i++) {
					if (i == 1)
						migratedNames.add(correctedName);
					else
						migratedNames.add(correctedName + "-" + i);
				}
			} else if (repository instanceof SvnRepositoryFacade) {
				SvnRepositoryFacade svnRepository = (SvnRepositoryFacade) repository;
				for (int i=1; i<=svnRepository.getModules().size(); i++) {
					if (i == 1)
						migratedNames.add(correctedName);
					else
						migratedNames.add(correctedName + "-" + i);
				}
			} else if (repository instanceof VssRepositoryFacade) {
				VssRepositoryFacade vssRepository = (VssRepositoryFacade) repository;
				for (int i=1; i<=vssRepository.getModules().size(); i++) {
					if (i == 1)
						migratedNames.add(correctedName);
					else
						migratedNames.add(correctedName + "-" + i);
				}
			} else {
				// other repositories keep a single name
				migratedNames.add(correctName(repositoryName));
			}
		}
		return migratedNames;
	}
	
	private static void migrateChangePermissionStep(ConfigurationFacade configuration,
			ChangePermissionsFacade changePermissionsStep, Element stepElement) {
		String configurationPath = getConfigurationPath(configuration.getId());
		String correctedStepName = correctStepName(changePermissionsStep.getName());
		
		String sourceDir = changePermissionsStep.getSourceDir();
		if (StringUtils.isNotBlank(sourceDir)) {
			if (isDynamic(sourceDir)) {
				logger.warn("Can not migrate property 'Source Directory' of step '" 
						+ correctedStepName 
						+ "' of configuration '" + configurationPath 
						+ "'. Please rewrite the expression according to scripting help.");
			}
			stepElement.addElement("sourcePath").setText(sourceDir);
		}
		
		if (isDynamic(changePermissionsStep.getPermissions())) {
			logger.warn("Can not migrate property 'Permissions' of step '" 
					+ correctedStepName 
					+ "' of configuration '" + configurationPath 
					+ "'. Please rewrite the expression according to scripting help.");
		}
		stepElement.addElement("permissions").setText(changePermissionsStep.getPermissions());
		
		String patterns = changePermissionsStep.getFileNamePatterns();
		if (StringUtils.isNotBlank(patterns)) {
			if (isDynamic(patterns)) {
				logger.warn("Can not migrate property 'Files To Change' of step '" 
						+ correctedStepName 
						+ "' of configuration '" + configurationPath 
						+ "'. Please rewrite the expression according to scripting help.");
				stepElement.addElement("filePatterns").setText(patterns);
			} else {
				List<String> migratedPatterns = new ArrayList<String>();
				for (String pattern: StringUtils.split(patterns, ",")) {
					if (changePermissionsStep.isRecursively())
						migratedPatterns.add("**/" + pattern);
					else
						migratedPatterns.add(pattern);
				}
				stepElement.addElement("filePatterns").setText(StringUtils.join(migratedPatterns.iterator(), ","));
			}
		} else {
			if (changePermissionsStep.isRecursively())
				stepElement.addElement("filePatterns").setText("**");
			else
				stepElement.addElement("filePatterns").setText("*");
		}
	}
	
	private static void migratePublishStep(ConfigurationFacade configuration,
			PublishStepFacade publishStep, Element stepElement) {
		String configurationPath = getConfigurationPath(configuration.getId());
		String correctedStepName = correctStepName(publishStep.getName());
		String sourceDir = publishStep.getSourceDir();
		
		if (StringUtils.isNotBlank(sourceDir)) {
			if (isDynamic(sourceDir)) {
				logger.warn("Can not migrate property 'Source Directory' of step '" 
						+ correctedStepName 
						+ "' of configuration '" + configurationPath 
						+ "'. Please rewrite the expression according to scripting help.");
			}
			stepElement.addElement("srcPath").setText(sourceDir);
		}
		
		String destDir = publishStep.getDestDir().trim();
		if (!destDir.equals(".")) {
			if (isDynamic(destDir)) {
				logger.warn("Can not migrate property 'Destination Directory' of step '" 
						+ correctedStepName 
						+ "' of configuration '" + configurationPath 
						+ "'. Please rewrite the expression according to scripting help.");
			}
			stepElement.addElement("destPath").setText(destDir);
		}
		
		String patterns = publishStep.getFileNamePatterns();
		if (StringUtils.isNotBlank(patterns)) {
			if (isDynamic(patterns)) {
				logger.warn("Can not migrate property 'Files To Publish' of step '" 
						+ correctedStepName 
						+ "' of configuration '" + configurationPath 
						+ "'. Please rewrite the expression according to scripting help.");
				stepElement.addElement("filePatterns").setText(patterns);
			} else {
				List<String> migratedPatterns = new ArrayList<String>();
				for (String pattern: StringUtils.split(patterns, ",")) {
					if (publishStep.isPublishRecursively())
						migratedPatterns.add("**/" + pattern);
					else
						migratedPatterns.add(pattern);
				}
				stepElement.addElement("filePatterns").setText(StringUtils.join(migratedPatterns.iterator(), ","));
			}
		} else {
			if (publishStep.isPublishRecursively())
				stepElement.addElement("filePatterns").setText("**");
			else
				stepElement.addElement("filePatterns").setText("*");
		}
		
		Element publishAsLinksElement = stepElement.addElement("publishAsLinks");
		if (publishStep.isCreateSymbolLinks())
			publishAsLinksElement.setText("true");
		else
			publishAsLinksElement.setText("false");
	}
	
	// Fills a line-end fixing step with the same directory and pattern rules.
	private static void migrateFixEolEofStep(ConfigurationFacade configuration,
			FixEolEofFacade fixEolEofStep, Element stepElement) {
		String configurationPath = getConfigurationPath(configuration.getId());
		String correctedStepName = correctStepName(fixEolEofStep.getName());
		
		String sourceDir = fixEolEofStep.getSourceDir();
		if (StringUtils.isNotBlank(sourceDir)) {
			if (isDynamic(sourceDir)) {
				logger.warn("Can not migrate property 'Source Directory' of step '" 
						+ correctedStepName 
						+ "' of configuration '" + configurationPath 
						+ "'. Please rewrite the expression according to scripting help.");
			}
			stepElement.addElement("sourcePath").setText(sourceDir);
		}
		
		String patterns = fixEolEofStep.getFileNamePatterns();
		if (StringUtils.isNotBlank(patterns)) {
			if (isDynamic(patterns)) {
				logger.warn("Can not migrate property 'Files To Fix' of step '" 
						+ correctedStepName 
						+ "' of configuration '" + configurationPath 
						+ "'. Please rewrite the expression according to scripting help.");
				stepElement.addElement("filePatterns").setText(patterns);
			} else {
				List<String> migratedPatterns = new ArrayList<String>();
				for (String pattern: StringUtils.split(patterns, ",")) {
					if (fixEolEofStep.isRecursively())
						migratedPatterns.add("**/" + pattern);
					else
						migratedPatterns.add(pattern);
				}
				stepElement.addElement("filePatterns").setText(StringUtils.join(migratedPatterns.iterator(), ","));
			}
		} else {
			if (fixEolEofStep.isRecursively())
				stepElement.addElement("filePatterns").setText("**");
			else
				stepElement.addElement("filePatterns").setText("*");
		}
	}

	// Creates one element per step by type, then adds the common fields. Notify steps and
	// unrecognised types produce nothing.
	private static void migrateSteps(ConfigurationFacade configuration, 
			List<Object> steps, Element stepsElement) {
		String configurationPath = getConfigurationPath(configuration.getId());
		
		for (Object step: steps) {
			Element stepElement = null;
			
			if (step instanceof BuildStepFacade) {
				BuildStepFacade buildStep = (BuildStepFacade) step;
				stepElement = migrateBuildStep(configuration, buildStep, stepsElement);
			} else if (step instanceof ChangePermissionsFacade) {
				ChangePermissionsFacade changePermissionsStep = (ChangePermissionsFacade) step;
				stepElement = stepsElement
						.addElement("com.welremex.quickbuild.plugin.basis.ChangePermissionStep")
						.addAttribute("version", "0");
				migrateChangePermissionStep(configuration, changePermissionsStep, stepElement);
			} else if (step instanceof CheckoutStepFacade) {
				CheckoutStepFacade checkoutStep = (CheckoutStepFacade) step;
				stepElement = migrateCheckoutStep(configuration, checkoutStep, stepsElement);
			} else if (step instanceof DummyStepFacade) {
				stepElement = stepsElement
						.addElement("com.welremex.quickbuild.plugin.basis.DummyStep")
						.addAttribute("version", "0");
			} else if (step instanceof FailStepFacade) {
				FailStepFacade failStep = (FailStepFacade) step;
				stepElement = stepsElement
						.addElement("com.welremex.quickbuild.plugin.basis.FailBuildStep")
						.addAttribute("version", "0");
				if (isDynamic(failStep.getFailureMessage())) {
					logger.warn("Can not migrate property 'Fail Message' of step '"
							+ correctStepName(failStep.getName())
							+ "' of configuration '" + configurationPath + "'. "
							+ "Please rewrite enclosed expression according to scripting help.");
				}
				stepElement.addElement("message").setText(failStep.getFailureMessage());
				logger.warn("Failure condition is no longer supported for the fail step. " +
						"Please use the execute condition to conditionally fail the build. " +
						"Affected step is '" + correctStepName(failStep.getName()) + "' " +
						"of configuration '" + configurationPath + "'.");
			} else if (step instanceof FixEolEofFacade) {
				FixEolEofFacade fixEolEofStep = (FixEolEofFacade) step;
				stepElement = stepsElement
						.addElement("com.welremex.quickbuild.plugin.basis.FixLineEndStep")
						.addAttribute("version", "0");
				migrateFixEolEofStep(configuration, fixEolEofStep, stepElement);
			} else if (step instanceof LabelPromotionStepFacade) {
				LabelPromotionStepFacade labelPromotionStep = (LabelPromotionStepFacade) step;
				stepElement = migrateLabelPromotionStep(configuration, labelPromotionStep, stepsElement);
			} else if (step instanceof LabelStepFacade) {
				LabelStepFacade labelStep = (LabelStepFacade) step;
				stepElement = stepsElement
						.addElement("com.welremex.quickbuild.plugin.basis.LabelStep")
						.addAttribute("version", "0");
				String correctedStepName = correctStepName(labelStep.getName());
				String label = labelStep.getLabelExpression().trim();
				// "${build.version}" is kept; the 1.x version-to-label conversion maps to the new
				// conversion call; other expressions are copied with a warning.
				if (label.equals("${build.version}")) {
					label = "${build.version}";
				} else if (label.equals("${convertVersionToLabel(build.version)}")) {
					label = "${current.convertToCvsLabel(build.version)}";
				} else if (isDynamic(label)) {
					logger.warn("Can not migrate property 'Label Name' of step '"
							+ correctedStepName + "' of configuration '" 
							+ configurationPath + "'. Please rewrite enclosed "
							+ "expression according to the new expression format.");
				}
				stepElement.addElement("label").setText(label);
				
				if (StringUtils.isNotBlank(labelStep.getComment()))
					stepElement.addElement("comment").setText(labelStep.getComment());
			} else if (step instanceof NotifyStepFacade) {
				// notify steps are skipped and not migrated
			} else if (step instanceof ParallelStepFacade) {
				ParallelStepFacade parallelStep = (ParallelStepFacade) step;
				stepElement = stepsElement
						.addElement("com.welremex.quickbuild.stepsupport.ParallelStep")
						.addAttribute("version", "0");
				migrateParallelStep(configuration, parallelStep, stepElement);
			} else if (step instanceof PublishStepFacade) {
				PublishStepFacade publishStep = (PublishStepFacade) step;
				stepElement = stepsElement
						.addElement("com.welremex.quickbuild.plugin.artifact.ArtifactPublishStep")
						.addAttribute("version", "0");
				migratePublishStep(configuration, publishStep, stepElement);
			} else if (step instanceof SerialStepFacade) {
				SerialStepFacade serialStep = (SerialStepFacade) step;
				stepElement = stepsElement
						.addElement("com.welremex.quickbuild.stepsupport.SequentialStep")
						.addAttribute("version", "0");
				migrateSequentialStep(configuration, serialStep, stepElement);
			} else if (step instanceof TemplateEvaluationStepFacade) {
				TemplateEvaluationStepFacade templateEvaluationStep = (TemplateEvaluationStepFacade) step;
				String correctedStepName = correctStepName(templateEvaluationStep.getName());
				stepElement = stepsElement
						.addElement("com.welremex.quickbuild.plugin.basis.TemplateEvalStep")
						.addAttribute("version", "0");
				stepElement.addElement("template").setText(templateEvaluationStep.getTemplate());
				logger.warn("Can not migrate velocity template of step '"
						+ correctedStepName + "' of configuration '" + configurationPath
						+ "'. Please update the template according to scripting help.");
				if (StringUtils.isNotBlank(templateEvaluationStep.getAdditionalResourceLoaderPath())) {
					logger.warn("Additional resource loader path is no longer supported. " +
							"QuickBuild will only load Velocity resources from current workspace " +
							"directory and the 'resources' directory under the installation directory. " +
							"Affected step is '" + correctedStepName + "' of configuration " +
							"'" + configurationPath + "'.");
				}
				if (isDynamic(templateEvaluationStep.getSavePath())) {
					logger.warn("Can not migrate property 'Save As' of step '"
							+ correctedStepName + "' of configuration '" + configurationPath
							+ "'. Please rewrite enclosed expression according to scripting help.");
				}
				stepElement.addElement("saveAs").setText(templateEvaluationStep.getSavePath());
			} else if (step instanceof TriggerBuildStepFacade) {
				TriggerBuildStepFacade triggerBuildStep = (TriggerBuildStepFacade) step;
				stepElement = stepsElement
						.addElement("com.welremex.quickbuild.plugin.basis.TriggerBuildStep")
						.addAttribute("version", "0.0.1");
				migrateTriggerBuildStep(configuration, triggerBuildStep, stepElement);
			} else {
				logger.warn("Unrecognized step type ignored (configuration: {}, step type: {})", 
						getConfigurationPath(configuration.getId()), step.getClass().getName());
			}
			
			// Common fields are added after the type-specific ones. getMethod, unlike
			// getDeclaredMethod, also finds inherited public getters.
			if (stepElement != null) {
				try {
					String stepName = (String) step.getClass().getMethod("getName").invoke(step);
					String correctedStepName = correctStepName(stepName);
					
					stepElement.addElement("name").setText(correctedStepName);
					String description = (String) step.getClass().getMethod("getDescription").invoke(step);
					if (StringUtils.isNotBlank(description))
						stepElement.addElement("description").setText(description);
					// Every migrated step runs on the server at top level and on its parent's node
					// otherwise, and never cleans the workspace.
					stepElement.addElement("nodeMatchCondition")
							.setText("current.parent==null?node.isServer():(node==current.parent.node)");
					stepElement.addElement("workspaceCleanupCondition").setText("false");
					
					String stepNecessaryCondition = (String) step.getClass()
							.getMethod("getStepNecessaryCondition").invoke(step);
					stepElement.addElement("executeCondition").setText(
							migrateStepCondition(configurationPath, correctedStepName, stepNecessaryCondition));
	
					stepElement.addElement("status").setText("IDLE");
				} catch (Exception e) {
					throw ExceptionUtils.wrapAsUnchecked(e);
				}
			}
		}
	}

	// Dispatches on repository type. Multi-module types receive the container and add their own
	// elements; single types fill an element created here.
	private static void migrateRepositories(ConfigurationFacade configuration, BuildFacade build, 
			List<Object> repositories, Element repositoriesElement) {
		String configurationPath = getConfigurationPath(configuration.getId());

		for (Object repository: repositories) {
			if (repository instanceof AccurevRepositoryFacade) {
				AccurevRepositoryFacade accurevRepository = (AccurevRepositoryFacade) repository;
				Element repositoryElement = repositoriesElement
						.addElement("com.welremex.quickbuild.plugin.scm.accurev.AccurevRepository")
						.addAttribute("version", "0");
				migrateAccurevRepository(configuration, build, accurevRepository, repositoryElement);
			} else if (repository instanceof BaseClearcaseRepositoryFacade) {
				BaseClearcaseRepositoryFacade baseClearcaseRepository = (BaseClearcaseRepositoryFacade) repository;
				Element repositoryElement = repositoriesElement
						.addElement("com.welremex.quickbuild.plugin.scm.clearcase.ClearCaseRepository")
						.addAttribute("version", "0");
				migrateBaseClearcaseRepository(configuration, build, baseClearcaseRepository, repositoryElement);
			} else if (repository instanceof UCMClearcaseRepositoryFacade) {
				UCMClearcaseRepositoryFacade ucmClearcaseRepository = (UCMClearcaseRepositoryFacade) repository;
				Element repositoryElement = repositoriesElement
						.addElement("com.welremex.quickbuild.plugin.scm.clearcase.ClearCaseRepository")
						.addAttribute("version", "0");
				migrateUCMClearcaseRepository(configuration, build, ucmClearcaseRepository, repositoryElement);
			} else if (repository instanceof CvsRepositoryFacade) {
				CvsRepositoryFacade cvsRepository = (CvsRepositoryFacade) repository;
				migrateCvsRepository(configuration, build, cvsRepository, repositoriesElement);
			} else if (repository instanceof FileSystemRepositoryFacade) {
				FileSystemRepositoryFacade fileSystemRepository = (FileSystemRepositoryFacade) repository;
				Element repositoryElement = repositoriesElement
						.addElement("com.welremex.quickbuild.plugin.scm.filesystem.FileSystemRepository")
						.addAttribute("version", "0");
				migrateFileSystemRepository(configuration, build, fileSystemRepository, repositoryElement);
			} else if (repository instanceof PerforceRepositoryFacade) {
				PerforceRepositoryFacade perforceRepository = (PerforceRepositoryFacade) repository;
				migratePerforceRepository(configuration, build, perforceRepository, repositoriesElement);
			} else if (repository instanceof TemplatedPerforceRepositoryFacade) {
				TemplatedPerforceRepositoryFacade perforceRepository = (TemplatedPerforceRepositoryFacade) repository;
				Element repositoryElement = repositoriesElement
						.addElement("com.welremex.quickbuild.plugin.scm.perforce.PerforceRepository")
						.addAttribute("version", "0");
				migrateTemplatedPerforceRepository(configuration, build, perforceRepository, repositoryElement);
			} else if (repository instanceof StarTeamRepositoryFacade) {
				StarTeamRepositoryFacade starTeamRepository = (StarTeamRepositoryFacade) repository;
				migrateStarTeamRepository(configuration, build, starTeamRepository, repositoriesElement);
			} else if (repository instanceof SvnRepositoryFacade) {
				SvnRepositoryFacade svnRepository = (SvnRepositoryFacade) repository;
				migrateSvnRepository(configuration, build, svnRepository, repositoriesElement);
			} else if (repository instanceof VssRepositoryFacade) {
				VssRepositoryFacade vssRepository = (VssRepositoryFacade) repository;
				migrateVssRepository(configuration, build, vssRepository, repositoriesElement);
			} else if (repository instanceof QuickBuildRepositoryFacade) {
				QuickBuildRepositoryFacade qbRepository = (QuickBuildRepositoryFacade) repository;
				// A QuickBuild repository fed by promotion source builds is skipped entirely with
				// a warning.
				if (qbRepository.getBuildVersion().equals("${promotion==null?blank:promotion.source.buildVersion}")) {
					logger.warn("Repository '" + correctName(qbRepository.getName()) + 
							"' of configuration '" + configurationPath + "' is not migrated since retrieving " +
							"artifacts from promotion source through QuickBuild repository is not suggested now. " +
							"Instead, please promotion config section of advanced settings of source configuration " +
							"allows to specify files to be delivered to destination configuration upon a build promotion.");
					continue;
				} else {
					Element repositoryElement = repositoriesElement
							.addElement("com.welremex.quickbuild.dependency.QuickbuildRepository")
							.addAttribute("version", "0.0.1");
					migrateQuickbuildRepository(configuration, build, qbRepository, repositoryElement);
				}
			} else if (repository instanceof DummyRepositoryFacade) {
				Element repositoryElement = repositoriesElement
						.addElement("com.welremex.quickbuild.plugin.basis.DummyRepository")
						.addAttribute("version", "0");
				DummyRepositoryFacade dummyRepository = (DummyRepositoryFacade) repository;
				String correctedName = correctName(dummyRepository.getName());
				repositoryElement.addElement("name").setText(correctedName);
				if (StringUtils.isNotBlank(dummyRepository.getDescription()))
					repositoryElement.addElement("description").setText(dummyRepository.getDescription());
				repositoryElement.addElement("quietPeriod").setText(String.valueOf(dummyRepository.getQuietPeriod()));
				if (build != null)
					repositoryElement.addElement("checkout").setText("true");
				else
					repositoryElement.addElement("checkout").setText("false");
				
				repositoryElement.addElement("userMappingScript").setText(
						getUserMappingScript(configuration, dummyRepository.getLoginMappingName()));
				
				// A dummy repository records revision 0 for builds.
				if (build != null)
					repositoryElement.addElement("revision").addAttribute("class", "long").setText("0");
			} else {
				logger.warn("Unrecognized repository type ignored (configuration: {}, repository type: {})", 
						getConfigurationPath(configuration.getId()), repository.getClass().getName());
			}
		}
	}
	
	// Emits one PluginConfig per collected tool path or account, with ids numbered in this fixed
	// order. Example: only svnPath and antPath set give svn id 1 and ant id 2.
	private static VersionedDocument migratePluginConfigs() {
		logger.info("Processing plugin configs...");
		
		VersionedDocument pluginConfigsDOM = new VersionedDocument();
		Element list = pluginConfigsDOM.addElement("list");

		int sequence = 1;
		
		if (accurevPath != null) {
			Element pluginConfig = list.addElement("com.welremex.quickbuild.model.PluginConfig")
					.addAttribute("version", "0");
			pluginConfig.addElement("id").setText(String.valueOf(sequence++));
			pluginConfig.addElement("pluginId")
					.setText("com.welremex.quickbuild.plugin.scm.accurev");
			pluginConfig.addElement("enabled").setText("true");
			
			Element setting = pluginConfig.addElement("settingDOM")
					.addElement("com.welremex.quickbuild.plugin.scm.accurev.AccurevSetting")
					.addAttribute("version", "0");
            
			setting.addElement("accurevExecutablePath").setText(accurevPath);
			if (isDynamic(accurevPath)) {
				logger.warn("Please edit Accurev plugin setting and rewrite enclosed expression of " 
						+ "property 'Accurev Executable Path' according to the scripting help.");
			}
			
			setting.addElement("replicaSyncCondition").setText("false");
		}

		if (cleartoolPath != null) {
			Element pluginConfig = list.addElement("com.welremex.quickbuild.model.PluginConfig")
					.addAttribute("version", "0");
			pluginConfig.addElement("id").setText(String.valueOf(sequence++));
			pluginConfig.addElement("pluginId")
					.setText("com.welremex.quickbuild.plugin.scm.clearcase");
			pluginConfig.addElement("enabled").setText("true");
			
			Element setting = pluginConfig.addElement("settingDOM")
					.addElement("com.welremex.quickbuild.plugin.scm.clearcase.ClearCaseSetting")
					.addAttribute("version", "0");
            
			setting.addElement("cleartoolPath").setText(cleartoolPath);
			if (isDynamic(cleartoolPath)) {
				logger.warn("Please edit ClearCase plugin setting and rewrite enclosed expression of " 
						+ "property 'Cleartool Path' according to the scripting help.");
			}
		}

		if (cvsPath != null) {
			Element pluginConfig = list.addElement("com.welremex.quickbuild.model.PluginConfig")
					.addAttribute("version", "0");
			pluginConfig.addElement("id").setText(String.valueOf(sequence++));
			pluginConfig.addElement("pluginId")
					.setText("com.welremex.quickbuild.plugin.scm.cvs");
			pluginConfig.addElement("enabled").setText("true");
			
			Element setting = pluginConfig.addElement("settingDOM")
					.addElement("com.welremex.quickbuild.plugin.scm.cvs.CvsSetting")
					.addAttribute("version", "0");
            
			setting.addElement("cvsExecutablePath").setText(cvsPath);
			if (isDynamic(cvsPath)) {
				logger.warn("Please edit CVS plugin setting and rewrite enclosed expression of " 
						+ "property 'Cvs Executable Path' according to the scripting help.");
			}
		}

		if (p4Path != null) {
			Element pluginConfig = list.addElement("com.welremex.quickbuild.model.PluginConfig")
					.addAttribute("version", "0");
			pluginConfig.addElement("id").setText(String.valueOf(sequence++));
			pluginConfig.addElement("pluginId")
					.setText("com.welremex.quickbuild.plugin.scm.perforce");
			pluginConfig.addElement("enabled").setText("true");
			
			Element setting = pluginConfig.addElement("settingDOM")
					.addElement("com.welremex.quickbuild.plugin.scm.perforce.PerforceSetting")
					.addAttribute("version", "0");
            
			setting.addElement("p4ExePath").setText(p4Path);
			if (isDynamic(p4Path)) {
				logger.warn("Please edit Perforce plugin setting and rewrite enclosed expression of " 
						+ "property 'P4 Executable Path' according to the scripting help.");
			}
		}

		if (svnPath != null) {
			Element pluginConfig = list.addElement("com.welremex.quickbuild.model.PluginConfig")
					.addAttribute("version", "0");
			pluginConfig.addElement("id").setText(String.valueOf(sequence++));
			pluginConfig.addElement("pluginId")
					.setText("com.welremex.quickbuild.plugin.scm.svn");
			pluginConfig.addElement("enabled").setText("true");
			
			Element setting = pluginConfig.addElement("settingDOM")
					.addElement("com.welremex.quickbuild.plugin.scm.svn.SvnSetting")
					.addAttribute("version", "0");
            
			setting.addElement("svnExecutablePath").setText(svnPath);
			if (isDynamic(svnPath)) {
				logger.warn("Please edit Subversion plugin setting and rewrite enclosed expression of " 
						+ "property 'Subversion Executable Path' according to the scripting help.");
			}
		}

		if (ssPath != null) {
			Element pluginConfig = list.addElement("com.welremex.quickbuild.model.PluginConfig")
					.addAttribute("version", "0");
			pluginConfig.addElement("id").setText(String.valueOf(sequence++));
			pluginConfig.addElement("pluginId")
					.setText("com.welremex.quickbuild.plugin.scm.vss");
			pluginConfig.addElement("enabled").setText("true");
			
			Element setting = pluginConfig.addElement("settingDOM")
					.addElement("com.welremex.quickbuild.plugin.scm.vss.VssSetting")
					.addAttribute("version", "0");
            
			setting.addElement("vssExecutablePath").setText(ssPath);
			if (isDynamic(ssPath)) {
				logger.warn("Please edit Visual SourceSafe plugin setting and rewrite enclosed expression of " 
						+ "property 'Vss Executable Path' according to the scripting help.");
			}
		}

		if (antPath != null) {
			Element pluginConfig = list.addElement("com.welremex.quickbuild.model.PluginConfig")
					.addAttribute("version", "0");
			pluginConfig.addElement("id").setText(String.valueOf(sequence++));
			pluginConfig.addElement("pluginId")
					.setText("com.welremex.quickbuild.plugin.builder.ant");
			pluginConfig.addElement("enabled").setText("true");
			
			Element setting = pluginConfig.addElement("settingDOM")
					.addElement("com.welremex.quickbuild.plugin.builder.ant.AntSetting")
					.addAttribute("version", "0");
            
			setting.addElement("antExecutablePath").setText(antPath);
			if (isDynamic(antPath)) {
				logger.warn("Please edit Ant plugin setting and rewrite enclosed expression of " 
						+ "property 'Ant Executable Path' according to the scripting help.");
			}
		}

		if (nantPath != null) {
			Element pluginConfig = list.addElement("com.welremex.quickbuild.model.PluginConfig")
					.addAttribute("version", "0");
			pluginConfig.addElement("id").setText(String.valueOf(sequence++));
			pluginConfig.addElement("pluginId")
					.setText("com.welremex.quickbuild.plugin.builder.nant");
			pluginConfig.addElement("enabled").setText("true");
			
			Element setting = pluginConfig.addElement("settingDOM")
					.addElement("com.welremex.quickbuild.plugin.builder.nant.NAntSetting")
					.addAttribute("version", "0");
            
			setting.addElement("nantExecutablePath").setText(nantPath);
			if (isDynamic(nantPath)) {
				logger.warn("Please edit NAnt plugin setting and rewrite enclosed expression of "  
						+ "property 'NAnt Executable Path' according to the scripting help.");
			}
		}

		if (rakePath != null) {
			Element pluginConfig = list.addElement("com.welremex.quickbuild.model.PluginConfig")
					.addAttribute("version", "0");
			pluginConfig.addElement("id").setText(String.valueOf(sequence++));
			pluginConfig.addElement("pluginId")
					.setText("com.welremex.quickbuild.plugin.builder.rake");
			pluginConfig.addElement("enabled").setText("true");
			
			Element setting = pluginConfig.addElement("settingDOM")
					.addElement("com.welremex.quickbuild.plugin.builder.rake.RakeSetting")
					.addAttribute("version", "0");
            
			setting.addElement("rakeExecutablePath").setText(rakePath);
			if (isDynamic(rakePath)) {
				logger.warn("Please edit Rake plugin setting and rewrite enclosed expression of "  
						+ "property 'Rake Executable Path' according to the scripting help.");
			}
		}

		if (mavenPath != null) {
			Element pluginConfig = list.addElement("com.welremex.quickbuild.model.PluginConfig")
					.addAttribute("version", "0");
			pluginConfig.addElement("id").setText(String.valueOf(sequence++));
			pluginConfig.addElement("pluginId")
					.setText("com.welremex.quickbuild.plugin.builder.maven");
			pluginConfig.addElement("enabled").setText("true");
			
			Element setting = pluginConfig.addElement("settingDOM")
					.addElement("com.welremex.quickbuild.plugin.builder.maven.MavenSetting")
					.addAttribute("version", "0");
            
			setting.addElement("mavenExePath").setText(mavenPath);
			if (isDynamic(mavenPath)) {
				logger.warn("Please edit Maven plugin setting and rewrite enclosed expression of " 
						+ "property 'Maven Executable Path' according to the scripting help.");
			}
		}
		
		// A GTalk account wins over a Jabber one; only one Jabber plugin config is written.
		if (gtalkAccount != null) {
			Element pluginConfig = list.addElement("com.welremex.quickbuild.model.PluginConfig")
					.addAttribute("version", "0");
			pluginConfig.addElement("id").setText(String.valueOf(sequence++));
			pluginConfig.addElement("pluginId")
					.setText("com.welremex.quickbuild.plugin.notifier.jabber");
			pluginConfig.addElement("enabled").setText("true");
			
			Element setting = pluginConfig.addElement("settingDOM")
					.addElement("com.welremex.quickbuild.plugin.notifier.jabber.JabberSetting")
					.addAttribute("version", "0");
			setting.addElement("jabberServer").setText("talk.google.com");
			setting.addElement("jabberPort").setText("5222");
			setting.addElement("serviceName").setText("gmail.com");
			setting.addElement("senderAccount").setText(gtalkAccount);
			setting.addElement("senderPassword").setText(StringUtils.encrypt(gtalkPassword));
		} else if (jabberAccount != null) {
			Element pluginConfig = list.addElement("com.welremex.quickbuild.model.PluginConfig")
					.addAttribute("version", "0");
			pluginConfig.addElement("id").setText(String.valueOf(sequence++));
			pluginConfig.addElement("pluginId")
					.setText("com.welremex.quickbuild.plugin.notifier.jabber");
			pluginConfig.addElement("enabled").setText("true");
			
			Element setting = pluginConfig.addElement("settingDOM")
					.addElement("com.welremex.quickbuild.plugin.notifier.jabber.JabberSetting")
					.addAttribute("version", "0");
			setting.addElement("jabberServer").setText(jabberServer);
			setting.addElement("jabberPort").setText(String.valueOf(jabberPort));
			setting.addElement("senderAccount").setText(jabberAccount);
			setting.addElement("senderPassword").setText(StringUtils.encrypt(jabberPassword));
		}
		
		if (msnAccount != null) {
			Element pluginConfig = list.addElement("com.welremex.quickbuild.model.PluginConfig")
					.addAttribute("version", "0");
			pluginConfig.addElement("id").setText(String.valueOf(sequence++));
			pluginConfig.addElement("pluginId")
					.setText("com.welremex.quickbuild.plugin.notifier.msn");
			pluginConfig.addElement("enabled").setText("true");
			
			Element setting = pluginConfig.addElement("settingDOM")
					.addElement("com.welremex.quickbuild.plugin.notifier.msn.MsnSetting")
					.addAttribute("version", "0");
			setting.addElement("senderAccount").setText(msnAccount);
			setting.addElement("senderPassword").setText(StringUtils.encrypt(msnPassword));
		}
		
		return pluginConfigsDOM;
	}
	
	// One destination writes direct values. Several destinations add a "target" selection variable
	// and map expressions keyed by display name, collapsed to plain values when every destination
	// agrees.
	private static void migratePromotionConfig(Element promotionSetting, List<PromoteDestinationFacade> promoteDestinations,  
			PromoteSettingFacade promoteSetting, String configurationPath) {
		logger.info("Processing promotion config...");
		
		promotionSetting.addElement("recommendedOnly").setText("false");
		Element variablesDOM = promotionSetting.addElement("variables");
		
		if (promoteDestinations.size() == 1) {
			PromoteDestinationFacade promoteDestination = promoteDestinations.get(0);
			String promoteConfigurationPath = promoteDestination.getConfigurationHierarchyName();
			
			if (isDynamic(promoteConfigurationPath)) {
				promotionSetting.addElement("configurationPath")
							.setText(promoteConfigurationPath);
				logger.warn("Can not migrate property 'configuration path' of promotion setting of " 
						+ "configuration '" + configurationPath + "'. Please refer to scripting help " 
						+ "and rewrite enclosed expressions.");
			} else {
				promoteConfigurationPath = correctConfigurationPath(promoteConfigurationPath);
				promotionSetting.addElement("configurationPath")
							.setText(promoteConfigurationPath);
			}
			
			// A server section is written only for URLs other than "${system.url}".
			String servletUrl = promoteDestination.getServletUrl().trim();
			if (!servletUrl.equals("${system.url}")) {
				logger.warn("Builds on a QuickBuild2 server can not be promoted to a 1.x server. You " 
    					+ "will need to upgrade the server '" + servletUrl + "' as well and then edit " 
						+ "advanced setting of configuration '" + configurationPath + "' to specify "
						+ "server url of the promotion.");
				
				Element serverDOM = promotionSetting.addElement("server"); 
				serverDOM.addElement("setting").addAttribute("reference", "../..");
				serverDOM.addElement("url").setText(servletUrl);
				String userName = promoteDestination.getUser();
				if (StringUtils.isNotBlank(userName)) {
					userName = userName.trim();
					if (userName.equals("${system.currentUser.name}")) {
						serverDOM.addElement("userName").setText("${user!=null?user.name:\"\"}");
					} else if (!isDynamic(userName)) {
						serverDOM.addElement("userName").setText(userName);
					} else {
						serverDOM.addElement("userName").setText(userName);
						logger.warn("Can not migrate 'server/user name' property of promotion setting of " 
								+ "configuration '" + configurationPath + "'. Please refer to scripting " 
								+ "help and rewrite the enclosed expression ");
					}
				}
				
				String password = promoteDestination.getPassword();
				if (StringUtils.isNotBlank(password)) {
					password = password.trim();
					if (password.equals("${system.currentUser.password}")) {
						serverDOM.addElement("password").setText(StringUtils.encrypt("${user!=null?user.password:\"\"}"));
					} else if (!isDynamic(password)) {
						serverDOM.addElement("password").setText(StringUtils.encrypt(password));
					} else {
						serverDOM.addElement("password").setText(StringUtils.encrypt(password));
						logger.warn("Can not migrate 'server/password' property of promotion setting of " 
								+ "configuration '" + configurationPath + "'. Please refer to scripting " 
								+ "help and rewrite the enclosed expression ");
					}
				}
			}
		} else {
			String targets = "";
			String serverUrlExpression = "var target=current.setting.getVarValue(\"target\");[";
			String configurationPathExpression = "var target=current.getVarValue(\"target\");[";
			String userNameExpression = "var target=current.setting.getVarValue(\"target\");[";
			String passwordExpression = "var target=current.setting.getVarValue(\"target\");[";
			
			int count = 0;
			String commonServletUrl = null;
			String commonUser = null;
			String commonPassword = null;
			Set<String> warnServletUrls = new HashSet<String>();
			
			for (PromoteDestinationFacade promoteDestination: promoteDestinations) {
				if (++count != 1)
					targets += "\n";
				targets += promoteDestination.getDisplayName();
				
				if (count != 1)
					serverUrlExpression += ",";
				serverUrlExpression += "\"" + promoteDestination.getDisplayName() + "\":";  
				String servletUrl = promoteDestination.getServletUrl().trim();
				// "${system.url}" becomes "" in the comparison, so if every destination uses it,
				// commonServletUrl is "" and no server section is written.
				if (servletUrl.equals("${system.url}")) {
					servletUrl = "";
				} else {
					warnServletUrls.add(servletUrl);
				}
				if (servletUrl.length() != 0)
					serverUrlExpression += "\"" + servletUrl + "\"";
				else
					serverUrlExpression += "system.url";
				// Each common value starts from the first destination and becomes null at the
				// first mismatch.
				if (count == 1)
					commonServletUrl = servletUrl;
				else if (commonServletUrl != null) {
					if (!commonServletUrl.equals(servletUrl))
						commonServletUrl = null;
				}
				
				if (count != 1)
					configurationPathExpression += ",";
				configurationPathExpression += "\"" + promoteDestination.getDisplayName() + "\":";
				String promoteConfigurationPath = promoteDestination.getConfigurationHierarchyName();
				if (isDynamic(promoteConfigurationPath)) {
					configurationPathExpression += "\"" + promoteConfigurationPath + "\"";
					logger.warn("Can not migrate property 'configuration path' of promotion setting " 
							+ "of configuration '" + configurationPath + "'. Please refer to scripting " 
							+ "help and rewrite enclosed expressions.");
				} else {
					configurationPathExpression += "\"" + correctConfigurationPath(promoteConfigurationPath) + "\"";
				}
				
				if (count != 1)
					userNameExpression += ",";
				userNameExpression += "\"" + promoteDestination.getDisplayName() + "\":";
				
				String user = promoteDestination.getUser();
				if (user == null)
					user = "";
				else 
					user = user.trim();
				
				if (!user.equals("${system.currentUser.name}") && isDynamic(user)) {
					logger.warn("Can not migrate 'serve/user name' property of promotion setting " 
							+ "of configuration '" + configurationPath + "'. Please refer to " 
							+ "scripting help and rewrite the enclosed expression ");
				}
				
				if (!user.equals("${system.currentUser.name}")) {
					userNameExpression += "\"" + user + "\"";
				} else {
					userNameExpression += "(user!=null?user.name:\"\")";
				}
				if (count == 1)
					commonUser = user;
				else if (commonUser != null) {
					if (!commonUser.equals(user))
						commonUser = null;
				}

				if (count != 1)
					passwordExpression += ",";
				passwordExpression += "\"" + promoteDestination.getDisplayName() + "\":";
				
				String password = promoteDestination.getPassword();
				if (password == null)
					password = "";
				else 
					password = password.trim();
				
				if (!password.equals("${system.currentUser.password}") && isDynamic(password)) {
					logger.warn("Can not migrate 'server/password' property of promotion setting of " 
							+ "configuration '" + configurationPath + "'. Please refer to scripting " 
							+ "help and rewrite the enclosed expression ");
				}
				
				if (!password.equals("${system.currentUser.password}")) {
					passwordExpression += "\"" + password + "\"";
				} else {
					passwordExpression += "(user!=null?user.password:\"\")";
				}
				if (count == 1)
					commonPassword = password;
				else if (commonPassword != null) {
					if (!commonPassword.equals(password))
						commonPassword = null;
				}
			}
			
			configurationPathExpression += "]";
			serverUrlExpression += "]";
			userNameExpression += "]";
			passwordExpression += "]";
			// Example: destinations "QA" and "Prod" give a map expression from the display names
			// to corrected paths, read with .get(target).
			promotionSetting.addElement("configurationPath")
						.setText("${" + configurationPathExpression + ".get(target)}");
			
			// The server section appears whenever URLs differ or share a value other than
			// "${system.url}".
			if (commonServletUrl == null || !commonServletUrl.equals("")) {
				Element serverDOM = promotionSetting.addElement("server"); 
				serverDOM.addElement("setting").addAttribute("reference", "../..");
				if (commonServletUrl == null) {
					serverDOM.addElement("url").setText("${" + serverUrlExpression + ".get(target)}");
				} else if (!commonServletUrl.equals("")) {
					serverDOM.addElement("url").setText(commonServletUrl);
				} else {
					serverDOM.addElement("url").setText("${system.url}");
				}
				if (commonUser == null) {
					serverDOM.addElement("userName").setText("${" + userNameExpression + ".get(target)}");
				} else if (commonUser.equals("${system.currentUser.name}")) {
					serverDOM.addElement("userName").setText("${user!=null?user.name:\"\"}");
				} else {	
					serverDOM.addElement("userName").setText(commonUser);
				}
				if (commonPassword == null) {
					serverDOM.addElement("password").setText(StringUtils.encrypt("${" + passwordExpression + ".get(target)}"));
				} else if (commonPassword.equals("${system.currentUser.password}")) {
					serverDOM.addElement("password").setText(StringUtils.encrypt("${user!=null?user.password:\"\"}"));
				} else {
					serverDOM.addElement("password").setText(StringUtils.encrypt(commonPassword));
				}
			}
			
			// The selection box offers each display name on its own line.
			Element variableDOM = variablesDOM.addElement("com.welremex.quickbuild.variable.Variable");
			variableDOM.addElement("name").setText("target");
			Element promptSetting = variableDOM.addElement("promptSetting")
							.addAttribute("class", "com.welremex.quickbuild.variable.PromptAsSelectionBox");
			promptSetting.addElement("allowEmpty").setText("false");
			promptSetting.addElement("choices").setText(targets);
			
			// Each distinct remote URL is warned about once.
			for (String servletUrl: warnServletUrls) {
				logger.warn("Builds on a QuickBuild2 server can not be promoted to a 1.x server. You " 
    					+ "will need to upgrade the server '" + servletUrl + "' as well and then edit " 
						+ "advanced setting of configuration '" + configurationPath + "' to specify "
						+ "destination server url of the promotion.");
			}
		}
		
		promotionSetting.addElement("filesToPromote");
		
		if (promoteSetting != null) {
			// Promote setting variables become text prompts allowing empty input.
			for (Map.Entry variable: (Set<Map.Entry>) promoteSetting.getVariables().entrySet()) {
				Element variableDOM = variablesDOM.addElement("com.welremex.quickbuild.variable.Variable");
				variableDOM.addElement("name").setText((String) variable.getKey());
				variableDOM.addElement("promptSetting").addAttribute("class", "com.welremex.quickbuild.variable.PromptAsTextInput")
					.addElement("allowEmpty").setText("true");
			}
		}
	}

	// Splits a dotted 1.x name, honouring double quotes, and joins corrected parts with "/".
	// Example: root.child."a.b" gives "root/child/a.b".
	private static String correctConfigurationPath(String configurationPath) {
		List<String> correctedNames = new ArrayList<>();
		for (String each: parseQuotationParts(configurationPath, ".", true))
			correctedNames.add(correctName(each));
		return StringUtils.join(correctedNames.iterator(), '/');
	}
	
	/**
	 * Splits the line on any of the splitter characters; splitters inside double quotes are kept
	 * as the first splitter character, and empty fields are dropped.
	 */
	private static List<String> parseQuotationParts(String line, String splitters, boolean interpretBackQuote) {
		List<String> parts = new ArrayList<>();
		char[] inputChars = line.toCharArray();
		boolean quoted = false;
		String field = "";
		for (int i=0; i<inputChars.length; i++) {
			char inputChar = inputChars[i];
			// Quote characters toggle quoting and are not kept.
			if (inputChar == '"') {
				quoted = !quoted;
			} else if (StringUtils.contains(splitters, inputChar)) {
				// A splitter inside quotes is replaced by the first splitter character.
				if (quoted)
					field += splitters.charAt(0);
				else {
					field = field.trim();
					if (field.length() != 0) {
						// Backquotes become double quotes, so a quote can appear in a name.
						if (interpretBackQuote)
							parts.add(StringUtils.replace(field, "`", "\""));
						else
							parts.add(field);
						field = "";
					}
				}
			} else {
				field += inputChar;
			}
		}
		// The final field is flushed after the loop, since no splitter follows it.
		field = field.trim();
		if (field.length() != 0) {
			if (interpretBackQuote)
				parts.add(StringUtils.replace(field, "`", "\""));
			else
				parts.add(field);
		}
		return parts;
	}
	
	private static XStream getXStream() {
    	// Uses the XStream 1.1 XML-friendly name mapping, matching how the 1.x backup was written.
    	XStream xstream = new XStream(new Qb1ReflectionProvider(), 
    			new XppDriver(new XStream11XmlFriendlyReplacer())) {

					@Override
					protected boolean useXStream11XmlFriendlyMapper() {
						return true;
					}
    		
    	};
    	// Only classes under the migration package may be instantiated while reading the backup.
    	xstream.allowTypesByWildcard(new String[] {"com.welremex.quickbuild.migration.qb1.**"});
    	// The facades hold only the properties this migration reads, so other 1.x properties are skipped.
    	xstream.ignoreUnknownElements();
    	// Aliases map 1.x serialized class names onto the facade classes of this package.
    	xstream.alias("DataCollection", DataCollectionFacade.class);
    	xstream.alias("MetaData", MetaDataFacade.class);
    	xstream.alias("com.welremex.quickbuild.authenticationprovider.LdapAuthenticationProviderFacade", LdapAuthenticationProviderFacade.class);
    	xstream.alias("com.welremex.quickbuild.authenticationprovider.SelfBindingLdapAuthenticationProviderFacade", SelfBindingLdapAuthenticationProviderFacade.class);
    	xstream.alias("com.welremex.quickbuild.buildcleanupstrategy.DoNotCleanupBuildFacade", DoNotCleanupBuildFacade.class);
    	xstream.alias("com.welremex.quickbuild.buildcleanupstrategy.ReserveBuildsByCountFacade", ReserveBuildsByCountFacade.class);
    	xstream.alias("com.welremex.quickbuild.buildcleanupstrategy.ReserveBuildsByDaysFacade", ReserveBuildsByDaysFacade.class);
    	xstream.alias("com.welremex.quickbuild.builder.AntBuilderFacade", AntBuilderFacade.class);
    	xstream.alias("com.welremex.quickbuild.builder.CommandBuilderFacade", CommandBuilderFacade.class);
    	xstream.alias("com.welremex.quickbuild.builder.NAntBuilderFacade", NAntBuilderFacade.class);
    	xstream.alias("com.welremex.quickbuild.builder.DummyBuilderFacade", DummyBuilderFacade.class);
    	xstream.alias("com.welremex.quickbuild.builder.MavenBuilderFacade", MavenBuilderFacade.class);
    	xstream.alias("com.welremex.quickbuild.builder.Maven2BuilderFacade", Maven2BuilderFacade.class);
    	xstream.alias("com.welremex.quickbuild.builder.RakeBuilderFacade", RakeBuilderFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.AuthenticatorFacade", AuthenticatorFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.AuthenticatorGroupRelationFacade", AuthenticatorGroupRelationFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.BuildDependentGuidRelationFacade", BuildDependentGuidRelationFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.BuildFacade", BuildFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.BuildLabelRelationFacade", BuildLabelRelationFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.BuildSettingFacade", BuildSettingFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.BuildSubscriptionFacade", BuildSubscriptionFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.ConfigurationAuthorizationFacade", ConfigurationAuthorizationFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.ConfigurationDependentGuidRelationFacade", ConfigurationDependentGuidRelationFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.ConfigurationFacade", ConfigurationFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.DependentGuidFacade", DependentGuidFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.GroupFacade", GroupFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.LabelFacade", LabelFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.LoginMappingFacade", LoginMappingFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.MetaInfoFacade", MetaInfoFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.PathFacade", PathFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.QueueFacade", QueueFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.SequenceFacade", SequenceFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.SystemLicenseFacade", SystemLicenseFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.SystemSettingFacade", SystemSettingFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.UserFacade", UserFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.UserGroupRelationFacade", UserGroupRelationFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.UserPreferenceFacade", UserPreferenceFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.VariableFacade", VariableFacade.class);
    	xstream.alias("com.welremex.quickbuild.notifier.DummyNotifierFacade", DummyNotifierFacade.class);
    	xstream.alias("com.welremex.quickbuild.notifier.EmailNotifierFacade", EmailNotifierFacade.class);
    	xstream.alias("com.welremex.quickbuild.notifier.GoogleTalkNotifierFacade", GoogleTalkNotifierFacade.class);
    	xstream.alias("com.welremex.quickbuild.notifier.JabberNotifierFacade", JabberNotifierFacade.class);
    	xstream.alias("com.welremex.quickbuild.notifier.MsnNotifierFacade", MsnNotifierFacade.class);
    	xstream.alias("com.welremex.quickbuild.notifier.DummyNotifierFacade", DummyNotifierFacade.class);
    	xstream.alias("com.welremex.quickbuild.promotion.PromoteDestinationFacade", PromoteDestinationFacade.class);
    	xstream.alias("com.welremex.quickbuild.promotion.PromoteSettingFacade", PromoteSettingFacade.class);
    	xstream.alias("com.welremex.quickbuild.promotion.PromoteSourceFacade", PromoteSourceFacade.class);
    	xstream.alias("com.welremex.quickbuild.promotion.PromotionFacade", PromotionFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.AccurevRepositoryFacade", AccurevRepositoryFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.BaseClearcaseRepositoryFacade", BaseClearcaseRepositoryFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.CvsModuleFacade", CvsModuleFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.CvsRepositoryFacade", CvsRepositoryFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.DummyRepositoryFacade", DummyRepositoryFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.FileSystemRepositoryFacade", FileSystemRepositoryFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.PerforceModuleFacade", PerforceModuleFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.PerforceRepositoryFacade", PerforceRepositoryFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.QuickBuildModuleFacade", QuickBuildModuleFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.QuickBuildRepositoryFacade", QuickBuildRepositoryFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.StarTeamModuleFacade", StarTeamModuleFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.StarTeamRepositoryFacade", StarTeamRepositoryFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.SvnModuleFacade", SvnModuleFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.SvnRepositoryFacade", SvnRepositoryFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.TemplatedPerforceRepositoryFacade", TemplatedPerforceRepositoryFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.UCMClearcaseRepositoryFacade", UCMClearcaseRepositoryFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.VssModuleFacade", VssModuleFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.VssRepositoryFacade", VssRepositoryFacade.class);
    	xstream.alias("com.welremex.quickbuild.schedule.CronScheduleFacade", CronScheduleFacade.class);
    	xstream.alias("com.welremex.quickbuild.schedule.ManualScheduleFacade", ManualScheduleFacade.class);
    	xstream.alias("com.welremex.quickbuild.schedule.NotBuildableScheduleFacade", NotBuildableScheduleFacade.class);
    	xstream.alias("com.welremex.quickbuild.schedule.PeriodicalScheduleFacade", PeriodicalScheduleFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.BuildStepFacade", BuildStepFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.ChangePermissionsFacade", ChangePermissionsFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.CheckoutStepFacade", CheckoutStepFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.DummyStepFacade", DummyStepFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.FailStepFacade", FailStepFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.FixEolEofFacade", FixEolEofFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.LabelPromotionStepFacade", LabelPromotionStepFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.LabelStepFacade", LabelStepFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.NotifyStepFacade", NotifyStepFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.ParallelStepFacade", ParallelStepFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.PublishStepFacade", PublishStepFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.SerialStepFacade", SerialStepFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.TemplateEvaluationStepFacade", TemplateEvaluationStepFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.TriggerBuildStepFacade", TriggerBuildStepFacade.class);
    	xstream.alias("com.welremex.quickbuild.web.util.BackupSettingFacade", BackupSettingFacade.class);
    	xstream.alias("com.welremex.quickbuild.web.util.MigrationSettingFacade", MigrationSettingFacade.class);
    	xstream.alias("com.welremex.quickbuild.web.util.RestoreSettingFacade", RestoreSettingFacade.class);
    	xstream.alias("com.welremex.quickbuild.web.util.VisitFacade", VisitFacade.class);
    	return xstream;
	}

	private static String correctName(String name) {
		// Every user, group, configuration, repository and step name goes through the same
		// correction, so references stay consistent.
		return NameValidator.correct(name);
	}
	
	private static boolean isDynamic(String str) {
		// Asks the script engine whether the text holds an interpolated expression; that result
		// decides the warnings and several branches.
		return Quickbuild.getInstance(ScriptEngine.class).interpolative(str);
	}
	
}
