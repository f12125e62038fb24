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

/**
 * All state is static and the maps are never cleared here, so one call to toVersion1 sees whatever
 * earlier calls in the same JVM left behind; calls must not overlap.
 */
public class Qb1Migrator {
	private static final Logger logger = LoggerFactory.getLogger(Qb1Migrator.class);
	
	private static File qb1Dir;
	
	private static File storageDir;
	
	private static String globalPublishDir;
	
	private static DataCollectionFacade dataCollection;
	
	private static Map<Long, ConfigurationFacade> configurationFacades = new HashMap<Long, ConfigurationFacade>();
	
	private static Map<Long, Long> userIds = new HashMap<Long, Long>();
	
	private static Map<String, Long> queueIds = new HashMap<String, Long>();
	
	private static Map<Long, String> configurationPaths = new HashMap<Long, String>();
	
	private static String accurevPath;
	
	private static String cleartoolPath;
	
	private static String cvsPath;
	
	private static String p4Path;
	
	private static String svnPath;
	
	private static String ssPath;
	
	private static String antPath;
	
	private static String rakePath;
	
	private static String mavenPath;
	
	private static String nantPath;
	
	private static String jabberServer;
	
	private static long jabberPort;
	
	private static String jabberAccount;
	
	private static String jabberPassword;
	
	private static String gtalkAccount;
	
	private static String gtalkPassword;
	
	private static String msnAccount;
	
	private static String msnPassword;
	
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
		Qb1Migrator.qb1Dir = qb1Dir;
		Qb1Migrator.storageDir = storageDir;
		
		try {
			// A non-null relative path means storageDir is the install directory or lies under it.
			// Canonical paths make links and ".." resolve before the comparison.
			if (FileUtils.getRelativePath(storageDir.getCanonicalPath(), Bootstrap.installDir.getCanonicalPath()) != null)
				throw new RuntimeException("Storage directory should not be identical to or placed under QuickBuild install directory.");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		FileReader fileReader = null;
		try {
			// backup.xml must deserialize to a DataCollectionFacade, otherwise the cast fails and
			// the failure is rethrown unchecked.
			fileReader = new FileReader(new File(qb1Dir, "backup.xml"));
			dataCollection = (DataCollectionFacade) getXStream().fromXML(fileReader);
		} catch (Exception e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		} finally {
			IOUtils.closeQuietly(fileReader);
		}
		
		Properties configProps = new Properties();
		InputStream configIs = null;
		try {
			// config.properties is required. A missing or unreadable file aborts the migration as
			// an unchecked exception.
			configIs = new FileInputStream(new File(qb1Dir, "config.properties"));
			configProps.load(configIs);
		} catch (FileNotFoundException e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		} catch (IOException e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		} finally {
			IOUtils.closeQuietly(configIs);
		}
		
		// A blank admin password falls back to a fixed default. The password is stored encrypted
		// either way.
		adminPassword = configProps.getProperty("admin.password");
		if (StringUtils.isNotBlank(adminPassword)) {
			adminPassword = StringUtils.encrypt(adminPassword);
		} else {
			adminPassword = StringUtils.encrypt("123456");
		}
		
		// Fill configurationFacades before any migrate step runs, so every step can look up
		// configurations by id.
		for (ConfigurationFacade configuration: (List<ConfigurationFacade>) dataCollection.getConfigurations()) 
			configurationFacades.put(configuration.getId(), configuration);
		
		// Order matters. migrateSettings runs first because it sets globalPublishDir.
		// migrateSubscriptions runs last because it reads userIds and expects an entry for every
		// subscribed user.
		FileUtils.writeFile(new File(dataDir, "Settings.xml"), migrateSettings());
		FileUtils.writeFile(new File(dataDir, "Users.xml"), migrateUsers());
		FileUtils.writeFile(new File(dataDir, "Groups.xml"), migrateGroups());
		FileUtils.writeFile(new File(dataDir, "Memberships.xml"), migrateMemberships());
		FileUtils.writeFile(new File(dataDir, "ConfigurationAuthorizations.xml"), migrateConfigurationAuthorizations());
		FileUtils.writeFile(new File(dataDir, "Queues.xml"), migrateQueues());
		FileUtils.writeFile(new File(dataDir, "Configurations.xml"), migrateConfigurations());		
		FileUtils.writeFile(new File(dataDir, "Builds.xml"), migrateBuilds());
		FileUtils.writeFile(new File(dataDir, "PluginConfigs.xml"), migratePluginConfigs());
		FileUtils.writeFile(new File(dataDir, "Subscriptions.xml"), migrateSubscriptions());
	}

	private static VersionedDocument migrateSubscriptions() {
		logger.info("Processing subscriptions...");
		
		VersionedDocument subscriptionsDOM = new VersionedDocument();
		Element rootElement = subscriptionsDOM.addElement("list");
		
		// Ids start at 1 and advance once per emitted condition, not once per legacy subscription.
		// For example, a "true" subscription followed by a "build.failed" one gets ids 1, 2 and 3.
		int id = 1;
		for (BuildSubscriptionFacade subscription: (List<BuildSubscriptionFacade>) dataCollection.getBuildSubscriptions()) {
			// Names are passed through correctName before they appear in messages, so logs show
			// the corrected names.
			String correctedUserName = correctName(getUser(subscription.getUser()).getName());
			String configurationPath = getConfigurationPath(subscription.getConfiguration());
			
			List<String> conditions = new ArrayList<String>();
			
			// Legacy conditions are matched as exact strings, so any variation in spacing or
			// wording falls through to the warning. "false" and unknown conditions yield no
			// entries, so that subscription is dropped. The condition must not be null.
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
			
			// GoogleTalk and Jabber both map to the single "Jabber/Google Talk" notifier. Any
			// unrecognized method is kept as Email instead of being dropped.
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
			
			for (String condition: conditions) {
				Element subscriptionElement = rootElement.addElement("com.welremex.quickbuild.model.Subscription").addAttribute("version", "0");
				subscriptionElement.addElement("id").setText(String.valueOf(id));
				subscriptionElement.addElement("configuration").setText(subscription.getConfiguration().toString());
				// The configuration id is copied unchanged, but the user id is remapped through
				// userIds. If a user has no mapping, toString throws here.
				subscriptionElement.addElement("user").setText(userIds.get(subscription.getUser()).toString());
				subscriptionElement.addElement("commitOnly").setText("false");
				subscriptionElement.addElement("subscribeDescendents").setText("true");
				subscriptionElement.addElement("condition").setText(condition);
				subscriptionElement.addElement("notifier").setText(notifier);
				id++;
			}
		}
		
		return subscriptionsDOM;
	}

	private static VersionedDocument migrateSettings() {
		logger.info("Processing settings...");
		
		VersionedDocument settingsDOM = new VersionedDocument();
		Element rootElement = settingsDOM.addElement("list");

		Element settingElement = rootElement.addElement("com.welremex.quickbuild.model.Setting");
		settingElement.addAttribute("version", "0");
		settingElement.addElement("id").setText("1");
		settingElement.addElement("object").addAttribute("class", "string").setText("1");
		
		// The metadata is stored encrypted, so it must be decrypted before XStream can deserialize
		// it.
		MetaDataFacade metaData = (MetaDataFacade) getXStream().fromXML(StringUtils.decrypt(dataCollection.getMetaData()));
		SystemSettingFacade systemSetting = metaData.getSystemSetting();

		globalPublishDir = systemSetting.getPublishDir();		
		
		settingElement = rootElement.addElement("com.welremex.quickbuild.model.Setting");
		settingElement.addAttribute("version", "0");
		settingElement.addElement("id").setText("4");
		
		// If no SMTP host is set, setting 4 is written with no object element. Optional SMTP
		// fields are emitted only when non-blank, and the password is re-encrypted.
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
		systemSettingElement.addElement("storagePath").setText(storageDir.getAbsolutePath());
		
		settingElement = rootElement.addElement("com.welremex.quickbuild.model.Setting");
		settingElement.addAttribute("version", "0");
		settingElement.addElement("id").setText("6");

		// Auto backup is migrated only when a schedule exists. A blank folder becomes "backup".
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
		
		// Anonymous and register group references are emitted only if groups with exactly those
		// names exist.
		for (GroupFacade group: (List<GroupFacade>) dataCollection.getGroups()) {
			if (group.getName().equals("anonymous")) {
				securityElement.addElement("anonymousGroup").setText("anonymous");
			} else if (group.getName().equals("register")) {
				securityElement.addElement("registerGroup").setText("register");
			}
		}

		// Sorts the collection's own list in place, so authenticators are written in ascending
		// order and later reads of getAuthenticators see the sorted list.
		Collections.sort(dataCollection.getAuthenticators(), new Comparator<AuthenticatorFacade>() {

			@Override
			public int compare(AuthenticatorFacade authenticator1,
					AuthenticatorFacade authenticator2) {
				return (int) (authenticator1.getOrder()-authenticator2.getOrder());
			}
			
		});
		
		Element authenticatorsElement = securityElement.addElement("authenticatorDOMs");
		
		for (AuthenticatorFacade authenticator: (List<AuthenticatorFacade>) dataCollection.getAuthenticators()) {
			// Only LDAP-backed authenticators are migrated. All others are skipped with a warning.
			if (!(authenticator.getAuthenticationProvider() instanceof LdapAuthenticationProviderFacade)) {
				logger.warn("Authenticator '" + authenticator.getName() + "' is not migrated since the self-binding"
						+ " authenticator is no longer supported.");
				continue;
			}
			
			// An additive strategy is still migrated, but with replace semantics. Only the warning
			// records the change.
			if (authenticator.getGroupAssociationStrategy().equals("add")) {
				logger.warn("The additive group association strategy is no longer supported. Groups retrieved"
						+ " from LDAP will always replace groups in QuickBuild for a particular user.");
			}
			
			// Collects every group linked to this authenticator, in relation order. Only the first
			// becomes the default group.
			List<Long> groupIds = new ArrayList<Long>();
			for (AuthenticatorGroupRelationFacade relation: (List<AuthenticatorGroupRelationFacade>) dataCollection.getAuthenticatorGroupRelations()) {
				if (relation.getAuthenticator().equals(authenticator.getId()))
					groupIds.add(relation.getGroup());
			}
			
			String groupName = null;
			if (!groupIds.isEmpty()) {
				for (GroupFacade groupFacade: (List<GroupFacade>) dataCollection.getGroups()) {
					if (groupFacade.getId().equals(groupIds.get(0))) {
						groupName = correctName(groupFacade.getName());
						break;
					}
				}
				
				// A relation that points to a missing group aborts the whole migration instead of
				// leaving the default group unset.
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
			
			// A blank group name attribute means groups are not retrieved. If a user groups
			// attribute is also set, groups are read from that attribute. Otherwise they are found
			// with the search base and filter.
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

}
