package com.welremex.quickbuild.migration.qb1;

import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.migration.qb1.facade.AuthenticatorFacade;
import com.welremex.quickbuild.migration.qb1.facade.BuildFacade;
import com.welremex.quickbuild.migration.qb1.facade.ConfigurationAuthorizationFacade;
import com.welremex.quickbuild.migration.qb1.facade.ConfigurationFacade;
import com.welremex.quickbuild.migration.qb1.facade.GroupFacade;
import com.welremex.quickbuild.migration.qb1.facade.QueueFacade;
import com.welremex.quickbuild.migration.qb1.facade.UserFacade;
import com.welremex.quickbuild.migration.qb1.facade.UserGroupRelationFacade;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.StringUtils;
import com.thoughtworks.xstream.converters.extended.ISO8601DateConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts QB1 data into XML documents for the model classes. All state is static and shared
 * between the migrate methods, so the order in which they run matters.
 */
public class Qb1Migrator {
	
	private static final Logger logger = LoggerFactory.getLogger(Qb1Migrator.class);
	
	private static DataCollectionFacade dataCollection;
	
	private static Map<Long, ConfigurationFacade> configurationFacades = new HashMap<Long, ConfigurationFacade>();
	
	private static Map<Long, String> configurationPaths = new HashMap<Long, String>();
	
	private static String adminPassword;
	
	/**
	 * Maps each QB1 user id to the id given in migrateUsers. migrateMemberships reads it, so users
	 * must be migrated before memberships.
	 */
	private static Map<Long, Long> userIds = new HashMap<Long, Long>();

	@SuppressWarnings("unchecked")
	private static VersionedDocument migrateBuilds() {
		logger.info("Processing builds...");
		
		VersionedDocument buildsDOM = new VersionedDocument();
		Element rootElement = buildsDOM.addElement("list");
		// Each build element is added before its files are copied. A build whose artifacts fail to
		// copy therefore still appears in the document.
		for (BuildFacade build: (List<BuildFacade>)dataCollection.getBuilds()) {
			String configurationPath = getConfigurationPath(build.getConfiguration());
			
			logger.info("Processing build '" + build.getVersion() + "' of configuration '" + configurationPath + "'...");
			Element buildElement = rootElement.addElement("com.welremex.quickbuild.model.Build").addAttribute("version", "0");
			buildElement.addElement("id").setText(String.valueOf(build.getId()));
			// QB1 has no separate request time, so both request and begin date use the start date.
			buildElement.addElement("requestDate").setText(new ISO8601DateConverter().toString(build.getStartDate()));
			buildElement.addElement("beginDate").setText(new ISO8601DateConverter().toString(build.getStartDate()));
			buildElement.addElement("configuration").setText(String.valueOf(build.getConfiguration()));
			buildElement.addElement("version").setText(build.getVersion());	
			Element statusElement = buildElement.addElement("status");
			// Any status other than "successful" or "failed" is migrated as RUNNING.
			if (build.getStatus().equals("successful"))
				statusElement.setText("SUCCESSFUL");
			else if (build.getStatus().equals("failed"))
				statusElement.setText("FAILED");
			else
				statusElement.setText("RUNNING");
			// For a finished build, duration is end minus start in milliseconds, e.g. 10:00:00 to
			// 10:02:30 gives 150000. Unfinished builds get no duration, and their status date
			// falls back to the start date.
			if (build.getEndDate() != null) {
				buildElement.addElement("statusDate").setText(new ISO8601DateConverter().toString(build.getEndDate()));
				buildElement.addElement("duration").setText(String.valueOf(build.getEndDate().getTime()-build.getStartDate().getTime()));
			} else {
				buildElement.addElement("statusDate").setText(new ISO8601DateConverter().toString(build.getStartDate()));
			}
			buildElement.addElement("scheduled").setText("false");
			
			Element repositoriesElement = buildElement.addElement("repositoryDOMs");
			migrateRepositories(getConfiguration(build.getConfiguration()), build, build.getRepositories(), repositoriesElement);
			
			buildElement.addElement("stepDOMs");
			
			// Resolving the publish dir may throw for a dynamic publish directory. That happens
			// outside the try below, so it stops the whole migration.
			File publishDir = getPublishDir(build);
			if (publishDir.exists()) {
				try {
					// Files go under storageDir/builds/<build id>. An existing directory is
					// emptied first, so a rerun does not mix old and new files.
					File buildDir = new File(new File(Qb1Migrator.storageDir, "builds"), build.getId().toString());
					if (buildDir.exists())
						FileUtils.cleanDir(buildDir);
					else
						FileUtils.createDir(buildDir);
					File artifactsDir = new File(publishDir, "artifacts");
					if (artifactsDir.exists()) {
						File newArtifactsDir = new File(buildDir, "artifacts");
						logger.info("Copying artifacts from directory '" + artifactsDir.getAbsolutePath() + "' to '" + newArtifactsDir.getAbsolutePath() + "'...");
						
						FileUtils.copyDir(artifactsDir, newArtifactsDir);
					}
					
					File cloverDir = new File(publishDir, "cloverHtmlReport");
					// A report is copied only when its start page exists. The ".startpage" file
					// next to the copied report records which page that is.
					if (new File(cloverDir, "index.html").exists()) {
						FileUtils.copyDir(cloverDir, new File(buildDir, "html/Clover Html Report"));
						FileUtils.writeFile(new File(buildDir, "html/Clover Html Report.startpage"), "index.html", "UTF-8");
					}
					
					File junitDir = new File(publishDir, "junitHtmlReport");
					// index.html is preferred, and junit-noframes.html is used only when it is
					// absent.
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
					
					// The logs go into artifacts. The directory is created because no artifacts
					// directory may have been copied above.
					File buildLogFile = new File(publishDir, "build_log.txt");
					if (buildLogFile.exists()) {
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

	/**
	 * For example, configuration publish dir "/qb1/publish/nightly" and build version "1.2" give
	 * "/qb1/publish/nightly/builds/1.2".
	 */
	private static File getPublishDir(BuildFacade build) {
		ConfigurationFacade configuration = getConfiguration(build.getConfiguration());
		return new File(getPublishDir(configuration) + "/builds/" + build.getVersion());
	}
	
	private static File qb1Dir;
	
	private static File storageDir;
	
	private static String globalPublishDir;
	
	/**
	 * Resolves the publish directory by walking up the parent chain. A blank or "." setting
	 * inherits the parent's directory. A relative setting is appended to the parent's, and an
	 * absolute one replaces it. For example, a root under qb1Dir "/qb1" with a child set to
	 * "nightly" gives "/qb1/publish/nightly".
	 */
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
		if (StringUtils.isBlank(configuration.getConfigurationSpecificPublishDir()) 
				|| configuration.getConfigurationSpecificPublishDir().trim().equals(".")) {
			publishDir = parentPublishDir;
		} else {
			String directory = configuration.getConfigurationSpecificPublishDir();
			// "${name}" is replaced with the raw configuration name, not the corrected one. Any
			// other expression that isDynamic flags aborts the whole migration.
			if (directory.equals("${name}"))
				directory = configuration.getName();
			else if (isDynamic(directory))  {
				throw new RuntimeException("Can not determine publish directory of "
						+ "configuration '" + getConfigurationPath(configuration.getId()) + "' "
						+ "since the property 'Publish Directory' contains expression which can not be evaluated. "
						+ "To do the migration, please substitute this expression with the real value, backup 1.x database and migrate again.");
			}
			if (new File(directory).isAbsolute()) 
				publishDir = directory;
			else
				publishDir = parentPublishDir + "/" + directory;
		} 
		
		return publishDir;
	}
	
	@SuppressWarnings("unchecked")
	private static AuthenticatorFacade getAuthenticator(Long authenticatorId) {
		// Performs a linear scan. An unknown id is an error, not a skipped field.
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
			// Users with blank names produce no element and get no userIds entry.
			if (StringUtils.isBlank(user.getName()))
				continue;
			
			Element userElement = rootElement.addElement("com.welremex.quickbuild.model.User").addAttribute("version", "0");
			
			Long newId;
			// Admin always gets id 1. Every other user is shifted up by one, so old id 5 becomes
			// 6. Memberships find the new value through userIds.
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
			
			if (user.getAuthenticator() != null)
				userElement.addElement("authenticator").setText(correctName(getAuthenticator(user.getAuthenticator()).getName()));
			userElement.addElement("name").setText(correctedName);
			
			if (StringUtils.isNotBlank(user.getFullName()))
				userElement.addElement("fullName").setText(user.getFullName());
			
			if (StringUtils.isNotBlank(user.getEmail()))
				userElement.addElement("email").setText(user.getEmail());
			
			// The admin check uses the corrected name here, while the id choice above uses the raw
			// name.
			if (correctedName.equals("admin"))
				userElement.addElement("password").setText(adminPassword);
			else if (StringUtils.isNotBlank(user.getPassword()))
				userElement.addElement("password").setText(user.getPassword());
			else {
				logger.warn("Empty password is not allowed for user '" + correctedName + "'. " 
						+ "The value '123456' is used as initial password.");
				userElement.addElement("password").setText(StringUtils.encrypt("123456"));
			}
			// Every branch above adds a password element, so this lookup always finds one.
			userElement.element("password").addAttribute("secret", "true");
			
			Element pluginSettingDOMs = userElement.addElement("pluginSettingDOMs");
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

			// A user ends up with at most one Jabber entry, and the GTalk account takes
			// precedence.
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
			
			// One "Admin" authorization on any configuration is enough to make the whole group an
			// admin group. The break keeps it to a single admin element and a single warning.
			for (ConfigurationAuthorizationFacade authorization: (List<ConfigurationAuthorizationFacade>)dataCollection.getConfigurationAuthorizations()) {
				if (authorization.getGroup().equals(group.getId()) && authorization.getPermission().equals("Admin")) {
					groupElement.addElement("admin").setText("true");
					
					logger.warn("Group '" + correctedName + "' has administrative right on configuration '" 
							+ getConfigurationPath(authorization.getConfiguration()) + "'. However for security reasons, "
							+ "only administrators can now modify configuration setting. Therefore, the group is migrated as an admin group.");
					
					break;
				}
			}
			
			// Groups without an Admin authorization still get an explicit false.
			if (groupElement.element("admin") == null)
				groupElement.addElement("admin").setText("false");

			// Only the group named "anonymous" is denied system log and agent access.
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
			// "Build" gets the same view set as "View" plus the run, stop, recommend, remove,
			// promote and delete rights. Any other permission value, such as "Admin", leaves the
			// permissions element empty. Admin rights are instead carried by the group's admin
			// flag.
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

	private static Map<String, Long> queueIds = new HashMap<String, Long>();
	
	@SuppressWarnings("unchecked")
	private static VersionedDocument migrateQueues() {
		logger.info("Processing queues...");
		
		// The metadata is stored encrypted and has to be decrypted before XStream can parse it.
		MetaDataFacade metaData = (MetaDataFacade) getXStream().fromXML(StringUtils.decrypt(dataCollection.getMetaData()));
		VersionedDocument queuesDOM = new VersionedDocument();
		// Queue ids are numbered from 1 in the order of the system queues.
		Long id = 0L;
		Element rootElement = queuesDOM.addElement("list");
		for (QueueFacade queueFacade: (List<QueueFacade>)metaData.getSystemQueues()) {
			Element queueElement = rootElement.addElement("com.welremex.quickbuild.model.Queue").addAttribute("version", "0");
			
			queueElement.addElement("id").setText(String.valueOf(id=id+1));
			
			// queueIds is keyed by name, so if two queues share a name, the later id replaces the
			// earlier one in the map.
			queueIds.put(queueFacade.getName(), id);
			
			queueElement.addElement("name").setText(queueFacade.getName());
			
			// A thread count of zero or less becomes a single worker.
			if (queueFacade.getThreadCount() <= 0)
				queueElement.addElement("workerCount").setText("1");
			else
				queueElement.addElement("workerCount").setText(String.valueOf(queueFacade.getThreadCount()));
			queueElement.addElement("aggregateAdjacentBuilds").setText(String.valueOf(queueFacade.isAggregateAdjacentBuilds()));
		}
		
		return queuesDOM;
	}

	/**
	 * configurationFacades must be filled before any lookup, because a missing id throws instead
	 * of returning null.
	 */
	private static ConfigurationFacade getConfiguration(Long configurationId) {
		ConfigurationFacade configuration = configurationFacades.get(configurationId);
		if (configuration == null) 
			throw new RuntimeException("Can not find configuration with identifier: " + configurationId);
		return configuration;
	}

	/**
	 * Returns the chain ordered root first. The root is the configuration whose parent is its own
	 * id, and every parent chain has to reach such a root for the recursion to end.
	 */
	private static List<ConfigurationFacade> getConfigurationHierarchy(Long configurationId) {
		List<ConfigurationFacade> hierarchy = new ArrayList<ConfigurationFacade>();
		
		ConfigurationFacade configuration = getConfiguration(configurationId);
		if (!configuration.getParent().equals(configuration.getId()))
			hierarchy.addAll(getConfigurationHierarchy(configuration.getParent()));
		
		hierarchy.add(configuration);
		
		return hierarchy;
	}

	/**
	 * Builds the path from the corrected names, joined with '/', for example "root/app/nightly".
	 * The result is cached per id, so later name changes are not reflected.
	 */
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

	/**
	 * Searches from the last entry, the configuration itself, back to the root. A step defined on
	 * a child therefore wins over an inherited step with the same name.
	 */
	private static Object getStep(List<ConfigurationFacade> configurationHierarchy, String stepName) {
		for (int i=configurationHierarchy.size()-1; i>=0; i--) {
			Object step = getStep(configurationHierarchy.get(i), stepName);
			if (step != null) {
				return step;
			}
		}
		return null;
	}

	private static Object getStep(ConfigurationFacade configuration, String stepName) {
		for (Object step : configuration.getSteps()) {
			// steps have no common type, so their name is read reflectively
			String result;
			try {
				// getDeclaredMethod only sees methods declared on the step's own class. A step
				// class that inherits getName fails here with a wrapped exception.
				result = (String)step.getClass().getDeclaredMethod("getName").invoke(step);
			} catch (Exception e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
		    if (result.equals(stepName))
		    	return step;
		}
		return null;
	}
	
}
