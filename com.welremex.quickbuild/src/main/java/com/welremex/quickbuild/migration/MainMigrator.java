/*
 * Upgrades an exported data directory in place. It reads the recorded data version out of
 * Settings.xml, hands the directory to MigrationHelper together with this class, and, when that
 * returns true, rewrites the version element to the application's version. migrate2 rewrites the
 * setting, authorization, queue, configuration, build and user files through DOM helpers and saves
 * each file through writeDom, which rebuilds its indentation. Files are found by the prefix entity
 * name plus "s.xml", so an entity's numbered batch files are handled together with its main file.
 */
package com.welremex.quickbuild.migration;

import com.thoughtworks.xstream.converters.basic.DateConverter;
import com.thoughtworks.xstream.converters.extended.ISO8601DateConverter;
import com.welremex.quickbuild.model.Authorization;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.model.Membership;
import com.welremex.quickbuild.model.PluginConfig;
import com.welremex.quickbuild.model.Setting;
import com.welremex.quickbuild.model.Subscription;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.repositorysupport.CheckoutStep;
import com.welremex.quickbuild.setting.configuration.buildcleanup.DisableAutoCleanupBuild;
import com.welremex.quickbuild.setting.configuration.buildcleanup.ReserveBuildsByCount;
import com.welremex.quickbuild.setting.configuration.buildcleanup.ReserveBuildsByDays;
import com.welremex.quickbuild.setting.configuration.buildcondition.AlwaysBuild;
import com.welremex.quickbuild.setting.configuration.buildcondition.NeverBuild;
import com.welremex.quickbuild.setting.configuration.buildcondition.ScriptBuildCondition;
import com.welremex.quickbuild.setting.configuration.loglevel.DebugLogLevel;
import com.welremex.quickbuild.setting.configuration.loglevel.InfoLogLevel;
import com.welremex.quickbuild.setting.configuration.loglevel.WarnLogLevel;
import com.welremex.quickbuild.setting.configuration.notification.Notification;
import com.welremex.quickbuild.setting.configuration.snapshot.ScriptSnapshotTaking;
import com.welremex.quickbuild.setting.configuration.version.UseSpecifiedVersion;
import com.welremex.quickbuild.setting.configuration.workspace.UseSpecifiedWorkspace;
import com.welremex.quickbuild.setting.system.AutoBackupSetting;
import com.welremex.quickbuild.setting.system.EmailSetting;
import com.welremex.quickbuild.setting.system.SecuritySetting;
import com.welremex.quickbuild.setting.system.SystemSetting;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migrates exported data (one XML file per entity type plus Settings.xml, as written by
 * DataManager.exportData or Qb1Migrator) to the data version of this application. The data
 * version is the object of the setting with id {@link Setting#DATA_VERSION_ID}; the application's
 * version is {@link MigrationHelper#getVersion(Class)} of this class. Each migrateN method turns
 * the files of version N-1 into version N in place.
 * <p>
 * Version 1 is the first version, the format Qb1Migrator writes, so there is no migrate1.
 */
public class MainMigrator {

	private static final Logger logger = LoggerFactory.getLogger(MainMigrator.class);
	
	/**
	 * Gives "Settings.xml", the same entity-plus-"s.xml" pattern that getDataFiles matches.
	 */
	private static final String SETTINGS_FILE = Setting.class.getSimpleName() + "s.xml";
	
	/**
	 * The version is written only after MigrationHelper.migrate returns true. If migration throws
	 * or returns false, Settings.xml keeps the old version.
	 */
	public static void migrate(File dataDir) {
		String dataVersion = readDataVersion(dataDir);
		if (dataVersion == null) {
			throw new RuntimeException("Data version not found in '" 
					+ new File(dataDir, SETTINGS_FILE).getAbsolutePath() + "'.");
		}
		String appVersion = MigrationHelper.getVersion(MainMigrator.class);
		logger.info("Migrating data from version " + dataVersion + " to version " + appVersion + "...");
		if (MigrationHelper.migrate(dataVersion, MainMigrator.class, dataDir))
			writeDataVersion(dataDir, appVersion);
	}
	
	private static Element getDataVersionElement(VersionedDocument settingsDOM) {
		for (Element element: getElements(settingsDOM.getRootElement())) {
			// Compares the trimmed id text of each setting with DATA_VERSION_ID as a string and
			// returns the first match, or null when none matches.
			if (String.valueOf(Setting.DATA_VERSION_ID).equals(element.elementTextTrim("id")))
				return element;
		}
		return null;
	}
	
	private static String readDataVersion(File dataDir) {
		VersionedDocument settingsDOM = FileUtils.readFileAsDom(new File(dataDir, SETTINGS_FILE));
		Element element = getDataVersionElement(settingsDOM);
		// Null both when the setting is missing and when it has no object child; migrate turns
		// either case into an exception.
		if (element != null && element.element("object") != null)
			return element.elementTextTrim("object");
		else
			return null;
	}
	
	private static void writeDataVersion(File dataDir, String version) {
		File settingsFile = new File(dataDir, SETTINGS_FILE);
		VersionedDocument settingsDOM = FileUtils.readFileAsDom(settingsFile);
		// Relies on the data version setting still being in the file, as readDataVersion found it
		// before the migration.
		Element objectElement = getDataVersionElement(settingsDOM).element("object");
		// The class attribute "string" makes XStream read the object as a String, whatever type it
		// had before.
		objectElement.addAttribute("class", "string");
		objectElement.setText(version);
		writeDom(settingsFile, settingsDOM);
	}

	/**
	 * The files are read with the indentation of the previous write, so that whitespace is
	 * dropped before they are indented again.
	 */
	private static void writeDom(File file, VersionedDocument dom) {
		removeIndentation(dom.getRootElement());
		FileUtils.writeFile(file, dom);
	}
	
	/**
	 * Only elements with child elements are stripped, so a leaf's text, even if it is only
	 * whitespace, is kept as a value.
	 */
	private static void removeIndentation(Element element) {
		if (!element.elements().isEmpty()) {
			// Iterates over a copy of the content because text nodes are removed from the live
			// list inside the loop.
			for (Object node: new ArrayList<Object>(element.content())) {
				if (node instanceof Text && ((Text) node).getText().trim().length() == 0)
					element.remove((Text) node);
			}
			for (Element child: getElements(element))
				removeIndentation(child);
		}
	}
	
	@SuppressWarnings("unchecked")
	private static List<Element> getElements(Element element) {
		// Returns a copy, so callers can detach and add children while looping, as the stepDOMs
		// wrapping in migrateConfiguration does.
		return new ArrayList<Element>(element.elements());
	}
	
	/**
	 * Files of the entity type, "Configurations.xml" as well as the batches 
	 * "Configurations.xml.2" and so on written by the export.
	 */
	private static List<File> getDataFiles(File dataDir, String entityName) {
		List<File> dataFiles = new ArrayList<>();
		File[] files = dataDir.listFiles();
		if (files != null) {
			for (File file: files) {
				// Prefix match: "Configurations.xml.2" is picked up for "Configuration", but
				// "ConfigurationAuthorizations.xml" is not, since it does not start with
				// "Configurations.xml". If the directory cannot be listed, the result is empty.
				if (file.getName().startsWith(entityName + "s.xml"))
					dataFiles.add(file);
			}
		}
		return dataFiles;
	}
	
	private static void removeElement(Element parent, String name) {
		Element element = parent.element(name);
		if (element != null)
			element.detach();
	}
	
	/**
	 * XStream reads dates in its own format, not in the ISO 8601 form of version 1 (such as
	 * "2008-03-01T10:20:30.000+08:00").
	 */
	private static void convertDate(Element parent, String name) {
		Element element = parent.element(name);
		// The yyyy-MM-dd part is 10 characters, so a 'T' at index 10 marks the ISO form. Text in
		// any other form, including text already converted, is left unchanged.
		if (element != null && element.getTextTrim().length() > 10 && element.getTextTrim().charAt(10) == 'T') {
			Object date = new ISO8601DateConverter().fromString(element.getTextTrim());
			element.setText(new DateConverter().toString(date));
		}
	}
	
	/**
	 * Renames elements (and class attributes) in the whole tree below the element.
	 */
	private static void renameClasses(Element element, String oldName, String newName) {
		// Both element names and class attribute values must match exactly. The recursion walks a
		// copy of the children, so renamed elements stay in place.
		if (element.getName().equals(oldName))
			element.setName(newName);
		Attribute classAttribute = element.attribute("class");
		if (classAttribute != null && classAttribute.getValue().equals(oldName))
			classAttribute.setValue(newName);
		for (Element child: getElements(element))
			renameClasses(child, oldName, newName);
	}
	
	/**
	 * Adds the properties the element lacks with the values a new bean of the class has, as
	 * XStream leaves missing properties at zero or null instead of the field defaults.
	 */
	private static void addDefaults(Element beanElement, Class<?> beanClass) {
		Object defaultBean;
		try {
			// Needs a public no-argument constructor; any failure is rethrown unchecked.
			defaultBean = beanClass.newInstance();
		} catch (Exception e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
		Element defaultElement = VersionedDocument.fromBean(defaultBean).getRootElement();
		// Only direct properties are added, and an existing property keeps its value even when it
		// differs from the default. createCopy is needed because an element can belong to only one
		// parent.
		for (Element child: getElements(defaultElement)) {
			if (beanElement.element(child.getName()) == null)
				beanElement.add(child.createCopy());
		}
	}
	
	private static Element addBean(Element parent, String name, Class<?> beanClass) {
		// Returns the new element so callers can add the bean's properties to it.
		return parent.addElement(name).addAttribute("class", beanClass.getName());
	}
	
	/**
	 * Version 1 (Qb1Migrator) to 2: the settings, entities and setting classes of the current
	 * model.
	 */
	@SuppressWarnings("unused")
	private void migrate2(File dataDir, Stack<Integer> versions) {
		// Settings: setting classes moved to package setting.system.
		for (File file: getDataFiles(dataDir, "Setting")) {
			VersionedDocument dom = FileUtils.readFileAsDom(file);
			for (Element settingElement: getElements(dom.getRootElement())) {
				Element objectElement = settingElement.element("object");
				// Settings with no typed object are passed over unchanged.
				if (objectElement == null || objectElement.attributeValue("class") == null)
					continue;
				String className = objectElement.attributeValue("class");
				Class<?> settingClass;
				if (className.equals("com.welremex.quickbuild.settings.EmailSetting")) {
					settingClass = EmailSetting.class;
				} else if (className.equals("com.welremex.quickbuild.settings.SystemSetting")) {
					settingClass = SystemSetting.class;
				} else if (className.equals("com.welremex.quickbuild.settings.AutoBackupSetting")) {
					settingClass = AutoBackupSetting.class;
				} else if (className.equals("com.welremex.quickbuild.settings.SecuritySetting")) {
					settingClass = SecuritySetting.class;
					// Each of these properties is removed with a warning, so the rest of the
					// security setting can still be read by the new class.
					for (String name: new String[] {"anonymousGroup", "registerGroup"}) {
						Element groupElement = objectElement.element(name);
						if (groupElement != null) {
							logger.warn("Security setting '" + name + "' (group '" + groupElement.getTextTrim() 
									+ "') no longer exists and is dropped; grant the permissions to the group instead.");
							groupElement.detach();
						}
					}
				} else {
					// Any other setting class, the data version setting included, is left exactly
					// as it is.
					continue;
				}
				// The class is replaced first, and then defaults are added, so properties that are
				// new to the class get their initial values rather than zero or null.
				objectElement.addAttribute("class", settingClass.getName());
				addDefaults(objectElement, settingClass);
			}
			writeDom(file, dom);
		}
		
		// Configuration authorizations are now plain authorizations.
		for (File file: getDataFiles(dataDir, "ConfigurationAuthorization")) {
			VersionedDocument dom = FileUtils.readFileAsDom(file);
			for (Element element: getElements(dom.getRootElement())) 
				element.setName("com.welremex.quickbuild.model.Authorization");
			// Keeps the batch suffix: "ConfigurationAuthorizations.xml.2" gives ".2" and becomes
			// "Authorizations.xml.2". The old file is deleted only after the new one is written.
			String suffix = file.getName().substring("ConfigurationAuthorizations.xml".length());
			writeDom(new File(dataDir, "Authorizations.xml" + suffix), dom);
			file.delete();
		}
		
		// Build queues no longer exist.
		for (File file: getDataFiles(dataDir, "Queue")) {
			logger.warn("Build queues are no longer supported; queue data in '" + file.getName() + "' is dropped.");
			file.delete();
		}
		
		for (File file: getDataFiles(dataDir, "Configuration")) {
			VersionedDocument dom = FileUtils.readFileAsDom(file);
			for (Element element: getElements(dom.getRootElement())) 
				migrateConfiguration(element);
			writeDom(file, dom);
		}
		
		for (File file: getDataFiles(dataDir, "Build")) {
			VersionedDocument dom = FileUtils.readFileAsDom(file);
			for (Element element: getElements(dom.getRootElement())) {
				// The request date equals the begin date in version 1.
				removeElement(element, "requestDate");
				convertDate(element, "beginDate");
				convertDate(element, "statusDate");
				// Repository and step states of old builds are not kept with the build any more.
				removeElement(element, "repositoryDOMs");
				removeElement(element, "stepDOMs");
			}
			writeDom(file, dom);
		}
		
		// Version 1 keeps user passwords encrypted; they are now kept as hashes.
		for (File file: getDataFiles(dataDir, "User")) {
			VersionedDocument dom = FileUtils.readFileAsDom(file);
			for (Element element: getElements(dom.getRootElement())) {
				Element passwordElement = element.element("password");
				// The stored value is decrypted to plain text and then hashed, so afterwards the
				// file holds only the hash.
				if (passwordElement != null)
					passwordElement.setText(StringUtils.hash(StringUtils.decrypt(passwordElement.getTextTrim())));
			}
			writeDom(file, dom);
		}
		
		// Properties version 1 does not write get the defaults of the current entities, as
		// several of them must not be null in the database.
		for (Class<?> entityClass: new Class<?>[] {User.class, Group.class, Membership.class, Authorization.class, 
				Configuration.class, Build.class, Subscription.class, PluginConfig.class}) {
			// Runs after every rewrite above, so it only fills in what those rewrites left
			// missing. Run earlier, it would add a default "disabled" beside the one that
			// migrateConfiguration adds.
			for (File file: getDataFiles(dataDir, entityClass.getSimpleName())) {
				VersionedDocument dom = FileUtils.readFileAsDom(file);
				for (Element element: getElements(dom.getRootElement())) 
					addDefaults(element, entityClass);
				writeDom(file, dom);
			}
		}
	}
	
	private void migrateConfiguration(Element element) {
		// Read first so the warnings below can name the configuration.
		String name = element.elementTextTrim("name");
		
		removeElement(element, "queue");
		removeElement(element, "status");
		convertDate(element, "statusDate");
		
		Element buildableElement = element.element("buildable");
		if (buildableElement != null) {
			// parseBoolean gives true only for "true" in any case, so an empty or unexpected value
			// becomes disabled=true.
			boolean buildable = Boolean.parseBoolean(buildableElement.getTextTrim());
			buildableElement.detach();
			element.addElement("disabled").setText(String.valueOf(!buildable));
		}
		
		Element workspacePathElement = element.element("workspacePath");
		if (workspacePathElement != null) {
			// Untrimmed, so the path keeps its exact text.
			String path = workspacePathElement.getText();
			workspacePathElement.detach();
			addBean(element, "workspaceSetting", UseSpecifiedWorkspace.class).addElement("path").setText(path);
		}
		
		Element cleanupStrategyElement = element.element("cleanupStrategy");
		if (cleanupStrategyElement != null) {
			// The class is read before detaching, and the detached element can still be read for
			// reserveCount or reserveDays. An unknown class leaves no strategy at all, which the
			// later addDefaults fills in.
			String className = cleanupStrategyElement.attributeValue("class");
			cleanupStrategyElement.detach();
			if ("com.welremex.quickbuild.buildcleanup.DoNotCleanup".equals(className)) {
				addBean(element, "buildCleanupStrategy", DisableAutoCleanupBuild.class);
			} else if ("com.welremex.quickbuild.buildcleanup.ReserveByCount".equals(className)) {
				addBean(element, "buildCleanupStrategy", ReserveBuildsByCount.class)
						.addElement("reserveCount").setText(cleanupStrategyElement.elementTextTrim("reserveCount"));
			} else if ("com.welremex.quickbuild.buildcleanup.ReserveByDays".equals(className)) {
				addBean(element, "buildCleanupStrategy", ReserveBuildsByDays.class)
						.addElement("reserveDays").setText(cleanupStrategyElement.elementTextTrim("reserveDays"));
			} else {
				logger.warn("Unknown build cleanup strategy '" + className + "' of configuration '" + name + "' is dropped.");
			}
		}
		
		Element logLevelElement = element.element("logLevel");
		// Only the old plain-text form, which has no class attribute, is converted, so an element
		// that already has a class is untouched. Any text other than DEBUG or INFO maps to WARN;
		// for example, "ERROR" becomes WarnLogLevel.
		if (logLevelElement != null && logLevelElement.attributeValue("class") == null) {
			String logLevel = logLevelElement.getTextTrim();
			logLevelElement.clearContent();
			if (logLevel.equals("DEBUG"))
				logLevelElement.addAttribute("class", DebugLogLevel.class.getName());
			else if (logLevel.equals("INFO"))
				logLevelElement.addAttribute("class", InfoLogLevel.class.getName());
			else
				logLevelElement.addAttribute("class", WarnLogLevel.class.getName());
		}
		
		Element nextBuildVersionElement = element.element("nextBuildVersion");
		if (nextBuildVersionElement != null) {
			String nextBuildVersion = nextBuildVersionElement.getText();
			nextBuildVersionElement.detach();
			// Builds a nested document whose element is named after the class and carries that
			// class's current version as an attribute.
			element.addElement("versionManagerDOM")
					.addElement(UseSpecifiedVersion.class.getName())
					.addAttribute("version", MigrationHelper.getVersion(UseSpecifiedVersion.class))
					.addElement("version").setText(nextBuildVersion);
		}
		
		Element snapshotTakingScriptElement = element.element("snapshotTakingScript");
		if (snapshotTakingScriptElement != null) {
			String script = snapshotTakingScriptElement.getText();
			snapshotTakingScriptElement.detach();
			addBean(element, "snapshotTaking", ScriptSnapshotTaking.class).addElement("script").setText(script);
		}
		
		Element buildConditionElement = element.element("buildCondition");
		if (buildConditionElement != null && buildConditionElement.attributeValue("class") == null) {
			String script = buildConditionElement.getText();
			buildConditionElement.detach();
			// A script whose trimmed text is "true" or "false" becomes a fixed condition; any
			// other script is kept untrimmed.
			if (script.trim().equals("true")) 
				addBean(element, "buildCondition", AlwaysBuild.class);
			else if (script.trim().equals("false"))
				addBean(element, "buildCondition", NeverBuild.class);
			else
				addBean(element, "buildCondition", ScriptBuildCondition.class).addElement("script").setText(script);
		}
		
		Element promotionConfigElement = element.element("promotionConfig");
		if (promotionConfigElement != null) {
			logger.warn("Promotion setting of configuration '" + name + "' can not be migrated; please define "
					+ "the promotions of this configuration again.");
			promotionConfigElement.detach();
		}
		
		// Steps and repositories were a list of documents and are now maps keyed by their names.
		for (String domsName: new String[] {"stepDOMs", "repositoryDOMs"}) {
			Element domsElement = element.element(domsName);
			if (domsElement != null) {
				for (Element domElement: getElements(domsElement)) {
					// Children already wrapped in "entry" are skipped. Otherwise <step><name>
					// build </name>…</step> becomes
					// <entry><string>build</string><step>…</step></entry>. Each wrapped document
					// must have a name child. New entries are not visited again because the loop
					// runs over a copy.
					if (!domElement.getName().equals("entry")) {
						domElement.detach();
						Element entryElement = domsElement.addElement("entry");
						entryElement.addElement("string").setText(domElement.elementText("name").trim());
						entryElement.add(domElement);
					}
				}
			}
		}
		
		// Class names in the step, repository and plugin setting documents
		for (String domsName: new String[] {"stepDOMs", "repositoryDOMs", "pluginSettingDOMs"}) {
			Element domsElement = element.element(domsName);
			if (domsElement != null) {
				// Runs after the wrapping above, so every nested document is searched, entries
				// included.
				renameClasses(domsElement, "com.welremex.quickbuild.plugin.basis.checkout.CheckoutStep", CheckoutStep.class.getName());
				renameClasses(domsElement, "com.welremex.quickbuild.Notification", Notification.class.getName());
			}
		}
	}
	
}
