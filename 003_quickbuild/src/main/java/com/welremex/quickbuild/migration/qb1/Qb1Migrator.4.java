package com.welremex.quickbuild.migration.qb1;

import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.migration.qb1.facade.BuildSettingFacade;
import com.welremex.quickbuild.migration.qb1.facade.BuildStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.ConfigurationFacade;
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
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.StringUtils;
import com.thoughtworks.xstream.converters.extended.ISO8601DateConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state here is static and shared across every configuration. The notifier credential fields
 * keep whatever the last matching notifier wrote, both in the notify-step loop and in the
 * subscription-notifier loop.
 */
@SuppressWarnings("unchecked")
public class Qb1Migrator {
	
	private static final Logger logger = LoggerFactory.getLogger(Qb1Migrator.class);
		
	private static DataCollectionFacade dataCollection;
	
	/**
	 * Must be filled before migrateConfigurations runs. A queue name missing from this map only
	 * logs a warning, and no queue element is written.
	 */
	private static Map<String, Long> queueIds = new HashMap<String, Long>();
	
	private static String jabberServer;
	
	private static long jabberPort;
	
	private static String jabberAccount;
	
	private static String jabberPassword;
	
	private static String gtalkAccount;
	
	private static String gtalkPassword;
	
	private static String msnAccount;
	
	private static String msnPassword;
	
	/**
	 * Builds a "list" root holding one Configuration element per configuration returned by
	 * dataCollection, which must be set before this is called.
	 */
	private static VersionedDocument migrateConfigurations() {
		VersionedDocument configurationsDOM = new VersionedDocument();
		
		Element rootElement = configurationsDOM.addElement("list");
		
		for (ConfigurationFacade configuration: (List<ConfigurationFacade>)dataCollection.getConfigurations()) {
			String configurationPath = getConfigurationPath(configuration.getId());
			logger.info("Processing configuration '" + configurationPath + "'...");
			Element configurationElement = rootElement.addElement("com.welremex.quickbuild.model.Configuration").addAttribute("version", "0");

			String checkoutsDir = configuration.getConfigurationSpecificCheckoutsDir();
			// isDynamic is checked first, so a dynamic path never reaches the File test. A
			// relative or dynamic path is dropped. Only the configuration with id 1 then gets
			// "${current.name}"; the others get no workspacePath.
			if (!isDynamic(checkoutsDir) && new File(checkoutsDir).isAbsolute()) {
				configurationElement.addElement("workspacePath").setText(checkoutsDir);
			} else if (configuration.getId().equals(1L)) {
				configurationElement.addElement("workspacePath").setText("${current.name}");
			}
			
			// Any strategy that is neither of the first two is cast to ReserveBuildsByDaysFacade.
			// Another type fails with ClassCastException.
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
			
			// Only "verbose" and "normal" are recognised. Any other value, including an unknown
			// one, becomes WARN. The log level must not be null.
			if (configuration.getLogLevel().equals("verbose"))
				configurationElement.addElement("logLevel").setText("DEBUG");
			else if (configuration.getLogLevel().equals("normal"))
				configurationElement.addElement("logLevel").setText("INFO");
			else
				configurationElement.addElement("logLevel").setText("WARN");
			
			String nextBuildVersion = configuration.getNextBuildVersion();
			if (StringUtils.isNotBlank(nextBuildVersion)) {
				Element nextBuildVersionElement = configurationElement.addElement("nextBuildVersion");
				nextBuildVersionElement.setText(nextBuildVersion);
				// A dynamic value is still written verbatim. The warning is the only signal that
				// it needs rewriting.
				if (isDynamic(nextBuildVersion)) {
					logger.warn("Can not migrate next build version of configuration '" + configurationPath + "'. Please refer"
							+ " to scripting help to re-write the enclosed expression");
				}
			}
			
			configurationElement.addElement("id").setText(configuration.getId().toString());

			if (StringUtils.isNotBlank(configuration.getQueueName())) {
				Long queueId = queueIds.get(configuration.getQueueName());
				if (queueId != null) {
					configurationElement.addElement("queue").setText(queueId.toString());
				} else {
					logger.warn("Configuration '{}' is associated with queue '{}' which does not exist.", 
							configurationPath, configuration.getQueueName());
				}
			}
			
			// The name is written corrected, and a warning shows the old name only when it
			// actually changed.
			String correctedName = correctName(configuration.getName());
			if (!correctedName.equals(configuration.getName()))
				logger.warn("Name is changed to '" + correctedName + "' for configuration '" + configuration.getName() + "' (full path:{}) since it contains not allowed characters.", configurationPath);
			configurationElement.addElement("name").setText(correctedName);
			
			// Only the configuration with id 1 receives the snapshot script, priority and timeout.
			if (configuration.getId().equals(1L)) {
				configurationElement.addElement("snapshotTakingScript").setText(
						"for(repository: current.getInvolvedRepositories()) {\n"
						+ "  repository.takeSnapshot();\n"
						+ "}");
				configurationElement.addElement("priority").setText("5");
				configurationElement.addElement("timeout").setText(String.valueOf(720));
			}
			
			if (StringUtils.isNotBlank(configuration.getBuildNecessaryCondition())) {
				Element buildConditionElement = configurationElement.addElement("buildCondition");
				
				// The condition is trimmed before matching, and only these four exact forms are
				// translated into scripts. Anything else is copied verbatim and a warning is
				// logged.
				String buildNecessaryCondition = configuration.getBuildNecessaryCondition().trim();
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
			
			// A configuration whose parent equals its own id gets no parent element.
			if (!configuration.getParent().equals(configuration.getId()))
				configurationElement.addElement("parent").setText(configuration.getParent().toString());
			
			Element scheduleElement = configurationElement.addElement("schedule");
			// Not-buildable and manual schedules both become NoSchedule. The difference survives
			// only through the buildable flag written below.
			if (configuration.getSchedule() instanceof NotBuildableScheduleFacade) {
				scheduleElement.addAttribute("class", "com.welremex.quickbuild.taskschedule.schedule.NoSchedule");
			} else if (configuration.getSchedule() instanceof ManualScheduleFacade) {
				scheduleElement.addAttribute("class", "com.welremex.quickbuild.taskschedule.schedule.NoSchedule");
			} else if (configuration.getSchedule() instanceof PeriodicalScheduleFacade) {
				PeriodicalScheduleFacade schedule = (PeriodicalScheduleFacade) configuration.getSchedule();
				// The interval is multiplied by 60 as a long, so large values do not overflow int.
				// For example, 15 becomes 900.
				scheduleElement.addAttribute("class", "com.welremex.quickbuild.taskschedule.schedule.PeriodicalSchedule").addElement("repeatInterval").setText(String.valueOf(schedule.getRepeatInterval()*60L));
			} else {
				// Any other schedule type is assumed to be a cron schedule.
				CronScheduleFacade schedule = (CronScheduleFacade) configuration.getSchedule();
				scheduleElement.addAttribute("class", "com.welremex.quickbuild.taskschedule.schedule.CronSchedule").addElement("expression").setText(schedule.getExpression());
			}
			if (configuration.getSchedule() instanceof NotBuildableScheduleFacade) {
				configurationElement.addElement("buildable").setText("false");
			} else { 
				configurationElement.addElement("buildable").setText("true");
			}
			
			Element statusElement = configurationElement.addElement("status");
			// "created" and "successful" both map to IDLE. Any status other than the three listed
			// maps to RUNNING.
			if (configuration.getStatus().equals("created")) {
				statusElement.setText("IDLE");
			} else if (configuration.getStatus().equals("successful")) {
				statusElement.setText("IDLE");
			} else if (configuration.getStatus().equals("failed")) {
				statusElement.setText("ERROR");
			} else {
				statusElement.setText("RUNNING");
			}

			// The status date is written as an ISO 8601 string through the XStream converter.
			configurationElement.addElement("statusDate").setText(new ISO8601DateConverter().toString(configuration.getStatusDate()));

			Element variablesElement = configurationElement.addElement("variables");
			// Every declared variable starts as non-prompted with allowEmpty false. A blank value
			// produces no value element.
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
			// This must run after the variables loop, because it searches the variable elements
			// written there. A build-setting variable whose trimmed name matches an existing one
			// is switched to a prompted input that allows empty input. Otherwise a new variable is
			// added with no value element.
			BuildSettingFacade buildSetting = configuration.getBuildSetting();
			if (buildSetting != null) {
				for (Map.Entry<String, String> entry: (Set<Map.Entry<String, String>>)configuration.getBuildSetting().getVariables().entrySet()) {
					Element variableElement = null;
					for (Element element: (List<Element>)variablesElement.elements()) {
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
			
			List<PromoteDestinationFacade> promoteDestinations = configuration.getPromoteDestinations();
			if (!promoteDestinations.isEmpty()) {
				Element promotionSettingElement = configurationElement.addElement("promotionConfig").addAttribute("class", "com.welremex.quickbuild.promotion.PromotionSetting");
				migratePromotionConfig(promotionSettingElement, promoteDestinations, configuration.getPromoteSetting(), configurationPath);
			}
			
			// Created here so it precedes repositoryDOMs in the output. It is filled later, in the
			// notify-setting section.
			Element pluginSettingsElement = configurationElement.addElement("pluginSettingDOMs");
			
			Element repositoriesElement = configurationElement.addElement("repositoryDOMs");
			migrateRepositories(configuration, null, configuration.getRepositories(), repositoriesElement);
			
			List<ConfigurationFacade> configurationHierarchy = getConfigurationHierarchy(configuration.getId());
			
			Set<String> builderNames = new HashSet<String>();
			// getDeclaredMethod only finds a getName declared by the concrete class itself, not an
			// inherited one. Otherwise NoSuchMethodException is thrown, wrapped unchecked, and the
			// whole migration stops.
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
			
			// Steps of all configurations in the hierarchy are merged by name. A later
			// configuration in the hierarchy list replaces an earlier one's step of the same name,
			// so the list order decides which definition is visible.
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
			
			// Inherited build steps whose builder is defined in this configuration, and which no
			// local step of the same name overrides, are appended to this configuration's own step
			// list. This changes the facade's list in place, so the later migrateSteps call emits
			// them as local steps bound to the local builder.
			for (Map.Entry<String, Object> entry: visibleSteps.entrySet()) {
				if (!(entry.getValue() instanceof BuildStepFacade))
					continue;
				BuildStepFacade buildStep = (BuildStepFacade) entry.getValue();
				if (builderNames.contains(buildStep.getBuilderName()) && !stepNames.contains(entry.getKey())) {
					configuration.getSteps().add(entry.getValue());
				}
			}

			// This must run after the inherited steps are appended above, or they would not be
			// migrated.
			Element stepsElement = configurationElement.addElement("stepDOMs");
			migrateSteps(configuration, configuration.getSteps(), stepsElement);
			
			// The notify settings are written only when a step named "default" is found in the
			// hierarchy. Without one, no plugin setting entry is added at all, not even a
			// NullPluginSetting.
			Object defaultStep = getStep(configurationHierarchy, "default");
			
			if (defaultStep != null) {
				logger.info("Processing notify setting...");
				List<NotifyStepFacade> usedNotifySteps = new ArrayList<NotifyStepFacade>();
				fillUsedNotifySteps(configurationHierarchy, defaultStep, usedNotifySteps);
				
				List<NotifyStepFacade> usedEmailNotifySteps = new ArrayList<NotifyStepFacade>();
				List<NotifyStepFacade> usedJabberNotifySteps = new ArrayList<NotifyStepFacade>();
				List<NotifyStepFacade> usedMsnNotifySteps = new ArrayList<NotifyStepFacade>();
				
				for (NotifyStepFacade notifyStep: usedNotifySteps) {
					// A notify step whose notifier cannot be found in the hierarchy is skipped
					// with a warning.
					Object notifier = getNotifier(configurationHierarchy, notifyStep.getNotifierName());
					if (notifier == null) {
						logger.warn("Can not find notifier '" + notifyStep.getNotifierName() + "' in configuation hierarchy '" + configurationPath + "', ignoring notify step '" + notifyStep.getName() + "'.");
					} else if (notifier instanceof EmailNotifierFacade) {
						usedEmailNotifySteps.add(notifyStep);
					} else if (notifier instanceof JabberNotifierFacade) {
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
						// Google Talk steps are grouped with Jabber, so they end up in the Jabber
						// plugin setting.
						usedJabberNotifySteps.add(notifyStep);
					} else if (notifier instanceof DummyNotifierFacade) {
						// ignore dummy notify step
					} else {
						logger.warn("Unrecognized notifier type '" + notifier.getClass().getName() + "': ignoring notify step '" + notifyStep.getName() + "' in configuration hierarchy '" + configurationPath + "'.");
					}
				}
				
				// When a "default" step exists, each of the email, MSN and Jabber keys always gets
				// one entry: a real setting if any step uses it, otherwise a NullPluginSetting.
				if (!usedEmailNotifySteps.isEmpty()) {
					Element entryElement = pluginSettingsElement.addElement("entry");
					entryElement.addElement("string").setText("com.welremex.quickbuild.plugin.notifier.email");
					
					Element emailNotifySettingElement = entryElement.addElement("com.welremex.quickbuild.plugin.notifier.email.EmailNotifySetting").addAttribute("version", "0");
					emailNotifySettingElement.addElement("emailSubject").setText("Build '${build.version}' of configuration '${configuration.pathName}' is ${build.status.name()}");
					emailNotifySettingElement.addElement("emailBody").setText("#parse (\"default_html_notification.vm\")");
					
					Element notificationsElement = emailNotifySettingElement.addElement("notifications");
					for (NotifyStepFacade emailNotifyStep: usedEmailNotifySteps) {
						// Blank receivers are removed from the step's own receiver list. A step
						// left with no receivers produces no Notification element, though the
						// plugin setting is still written.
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
			
			// Subscription notifiers only update the shared credential fields here. No XML is
			// written for them in this loop.
			for (Object notifier: configuration.getNotifiers()) {
				String result;
				try {
					result = (String)notifier.getClass().getDeclaredMethod("getName").invoke(notifier);
				} catch (Exception e) {
					throw ExceptionUtils.wrapAsUnchecked(e);
				}
				if (!result.equals("subscription_notifier") || notifier instanceof EmailNotifierFacade) {
					// only subscription notifiers other than email are processed here
				} else if (notifier instanceof JabberNotifierFacade) {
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
}
