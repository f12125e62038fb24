package com.welremex.quickbuild.migration.qb1;

import com.welremex.quickbuild.migration.qb1.facade.BaseClearcaseRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.BuildFacade;
import com.welremex.quickbuild.migration.qb1.facade.ConfigurationFacade;
import com.welremex.quickbuild.migration.qb1.facade.CvsModuleFacade;
import com.welremex.quickbuild.migration.qb1.facade.CvsRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.NotifyStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.ParallelStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.SerialStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.SvnModuleFacade;
import com.welremex.quickbuild.migration.qb1.facade.SvnRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.UCMClearcaseRepositoryFacade;
import com.welremex.quickbuild.util.StringUtils;
import com.thoughtworks.xstream.converters.extended.ISO8601DateConverter;
import java.util.List;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts QB1 facade objects into dom4j elements for the new configuration format. Properties
 * that cannot be carried over are still written, and a warning tells the user to rewrite them by
 * hand.
 */
public class Qb1Migrator {
	
	private static final Logger logger = LoggerFactory.getLogger(Qb1Migrator.class);
	
    /**
     * These executable paths are shared by every call. Each repository with a non-blank path
     * overwrites the value, so the last one migrated wins.
     */
    private static String cleartoolPath;

	private static String cvsPath;
	
	private static String svnPath;

	private static void migrateNotification(Element notificationElement, 
			NotifyStepFacade notifyStep, String configurationPath, String notifierName) {
		// Only exact matches of the trimmed text are mapped. Any other condition is written
		// unchanged after the warning, so the user has something to start the rewrite from.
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
			// The warning names the notifier and configuration so the condition can be found and
			// rewritten.
			logger.warn("Can not migrate property force condition '" + condition 
					+ "' of '" + notifierName + "' notify setting of configuration '" 
					+ configurationPath + "'. Please rewrite the condition according to scripting help.");
		}
		notificationElement.addElement("condition").setText(condition);
		Element receiversElement = notificationElement.addElement("receivers");
		// The specific placeholders must be tested before the generic angle-bracket branch, or
		// they would become bracketed names. All three commit-based placeholders collapse to
		// "<committers>". Any other "<x>" becomes "[x]", and strip removes every leading and
		// trailing '<' or '>', so "<<admins>>" also becomes "[admins]".
		for (String email: (List<String>) notifyStep.getReceivers()) {
			if (email.equals("<user who triggered current build>")) {
				receiversElement.addElement("string").setText("<trigger>");
			} else if(email.equals("<users who checked in recently>") 
					|| email.equals("<users who checked in since last build>")
					|| email.equals("<users who checked in since last success build>")) {
				receiversElement.addElement("string").setText("<committers>");
			} else if (email.startsWith("<") && email.endsWith(">")) {
				receiversElement.addElement("string").setText("[" + StringUtils.strip(email, "<>") + "]");
			} else {
				receiversElement.addElement("string").setText(email);
			}				
		}
	}
	
	/**
	 * Walks serial and parallel steps recursively and collects every notify step reached. Member
	 * names are resolved across the configuration hierarchy, and names that resolve to nothing are
	 * skipped. A notify step reached through two composites is added twice.
	 */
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
	
	private static void migrateUCMClearcaseRepository(ConfigurationFacade configuration, BuildFacade build, 
			UCMClearcaseRepositoryFacade ucmClearcaseRepository, Element repositoryElement) {
		String configurationPath = getConfigurationPath(configuration.getId());
		String correctedName = correctName(ucmClearcaseRepository.getName());
		
		repositoryElement.addElement("name").setText(correctedName);
		if (StringUtils.isNotBlank(ucmClearcaseRepository.getDescription()))
			repositoryElement.addElement("description").setText(ucmClearcaseRepository.getDescription());
		
		repositoryElement.addElement("quietPeriod").setText(String.valueOf(ucmClearcaseRepository.getQuietPeriod()));
		
		// Checkout is turned on only when a build is being migrated.
		if (build != null)
			repositoryElement.addElement("checkout").setText("true");
		else
			repositoryElement.addElement("checkout").setText("false");
		
		// The checkout date is written in ISO 8601 form under a revision element of class "date".
		if (ucmClearcaseRepository.getCheckoutDate() != null) {
			repositoryElement.addElement("revision").addAttribute("class", "date")
				.setText(new ISO8601DateConverter().toString(ucmClearcaseRepository.getCheckoutDate()));
		} 
		
		String viewName = ucmClearcaseRepository.getUserSuppliedViewName();
		if (StringUtils.isNotBlank(viewName)) {
			repositoryElement.addElement("viewName").setText(viewName);
			// Dynamic-expression warnings are issued only when migrating a configuration, that is,
			// when build is null. The value is written either way.
			if (build == null && isDynamic(viewName)) {
				logger.warn("Can not migrate property 'view name' of repository '" + ucmClearcaseRepository.getName()
						+ "' of configuration '" + configurationPath + "'. Please rewrite the enclosed "
						+ "expression according to the scripting help.");
			}
		} else {
			// When no view name is supplied, a per-node default is built from new-format
			// variables.
			repositoryElement.addElement("viewName").setText("qb-${node.hostName}-${current.viewDirId}");
		}
		
		String mkviewExtraOpts = ucmClearcaseRepository.getMkviewExtraOpts();
		if (StringUtils.isNotBlank(mkviewExtraOpts))
			repositoryElement.addElement("mkviewOptions").setText(mkviewExtraOpts);
		
		Element cfgSpecProviderElement = repositoryElement.addElement("configSpecProvider")
				.addAttribute("class", "com.welremex.quickbuild.plugin.scm.clearcase.UCMConfigSpecProvider");
		// The XStream-style relative reference "../.." climbs from this element past
		// configSpecProvider to the enclosing repository element. Moving either element breaks the
		// reference.
		cfgSpecProviderElement.addElement("repository").addAttribute("reference", "../..");
		// Stream and project VOB are joined as stream@vob, for example "dev" and "pvob" give
		// "dev@pvob".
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
			// The three known QB1 baseline expressions map from "this." to "current.", and any
			// other expression is copied as is. A literal space-separated list becomes
			// comma-separated: "bl1 bl2" gives "bl1,bl2".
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
				baselines = baselines.replace(' ', ',');
				baselineSelectorsElement.setText(baselines);
			}
		}
		
		// The user mapping script is derived from the repository's login mapping name within this
		// configuration.
		repositoryElement.addElement("userMappingScript").setText(
				getUserMappingScript(configuration, ucmClearcaseRepository.getLoginMappingName()));
		
		// The trimmed cleartool path replaces any value set by an earlier ClearCase repository.
		if (StringUtils.isNotBlank(ucmClearcaseRepository.getCleartoolExePath()))
			cleartoolPath = ucmClearcaseRepository.getCleartoolExePath().trim();
	}
	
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
		// The QB1 view config spec is carried over verbatim.
		cfgSpecProviderElement.addElement("configSpec").setText(baseClearcaseRepository.getViewCfgSpec());
		
		repositoryElement.addElement("userMappingScript").setText(
				getUserMappingScript(configuration, baseClearcaseRepository.getLoginMappingName()));
		
		if (StringUtils.isNotBlank(baseClearcaseRepository.getCleartoolExePath()))
			cleartoolPath = baseClearcaseRepository.getCleartoolExePath().trim();
	}
	
	private static void migrateCvsRepository(ConfigurationFacade configuration, BuildFacade build, 
			CvsRepositoryFacade cvsRepository, Element repositoriesElement) {
		String configurationPath = getConfigurationPath(configuration.getId());
		String correctedName = correctName(cvsRepository.getName());
		// Each CVS module becomes its own repository. The first keeps the corrected name and later
		// ones get a numeric suffix: repository "src" with three modules yields "src", "src-2" and
		// "src-3". With no modules nothing is written, but the cvs path below is still recorded.
		int index = 1;
		for (CvsModuleFacade module: (List<CvsModuleFacade>) cvsRepository.getModules()) {
			String name;
			if (index == 1)
				name  = correctedName;
			else
				name = correctedName + "-" + index;
			index++;
			// The CVS repository element carries version "0", while SVN uses "0.0.1". Each value
			// is tied to its own repository class.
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
				// The password is stored encrypted. A blank password adds no element.
				repositoryElement.addElement("cvsPassword").setText(StringUtils.encrypt(cvsPassword));
			}
			
			String label = module.getLabel();
			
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
			// The QB1 source path serves as both the module list and the destination path.
			repositoryElement.addElement("modules").setText(srcPath);
			repositoryElement.addElement("destPath").setText(srcPath);
			
			// A revision is added only for a build, and only when a tag or a checkout date exists.
			// It may hold either or both.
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
			
			// For a build, the repository-level checkout revision is used. For a configuration,
			// the module's own revision is used instead.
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
			// Externals are never ignored in the migrated repository.
			repositoryElement.addElement("ignoreExternals").setText("false");
			
			repositoryElement.addElement("recursive").setText(String.valueOf(module.isRecursively()));
			
			// The URL is the URL base joined with the normalized source path, remapped by the
			// module's branch or label onto the trunk, tags or branches layout.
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
			
			String destPath;
			// A blank destination falls back to the normalized source path. Leading slashes and
			// backslashes are then stripped so the path stays relative: "/proj/lib" becomes
			// "proj/lib".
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
			
			// "{0}" is kept literally as the label position in the tags path. Trailing separators
			// are stripped from the joined URL.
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
	
}
