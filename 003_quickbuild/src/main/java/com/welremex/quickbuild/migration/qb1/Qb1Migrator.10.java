package com.welremex.quickbuild.migration.qb1;

import com.welremex.quickbuild.migration.qb1.facade.ChangePermissionsFacade;
import com.welremex.quickbuild.migration.qb1.facade.CheckoutStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.ConfigurationFacade;
import com.welremex.quickbuild.migration.qb1.facade.CvsRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.FixEolEofFacade;
import com.welremex.quickbuild.migration.qb1.facade.LabelPromotionStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.NotifyStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.ParallelStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.PerforceRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.PublishStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.SerialStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.StarTeamRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.SvnRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.VssRepositoryFacade;
import com.welremex.quickbuild.util.StringUtils;
import java.util.ArrayList;
import java.util.List;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns old step and repository settings into new step XML under a given steps element.
 * Expressions it can't map are copied through unchanged and a warning is logged, so migration
 * never stops on them.
 */
public class Qb1Migrator {

	private static final Logger logger = LoggerFactory.getLogger(Qb1Migrator.class);
	
	/**
	 * Returns the element the caller should treat as this step. That is a new SequentialStep when
	 * the repository maps to several migrated names, otherwise a single CheckoutStep.
	 */
	private static Element migrateCheckoutStep(ConfigurationFacade configuration, 
			CheckoutStepFacade checkoutStep, Element stepsElement) {
		String correctedRepositoryName = correctName(checkoutStep.getRepositoryName());
		
		// repository could have multiple name if it contains multiple modules.
		List<String> migratedRepositoryNames = getMigratedRepositoryNames(configuration, checkoutStep.getRepositoryName());
		
		// The single-step branch also covers an empty list, meaning the repository isn't found in
		// the hierarchy or has no modules. It then falls back to the corrected name; for one name
		// the list holds that same corrected name.
		if (migratedRepositoryNames.size() > 1) {
			/*
			 * A checkout step on a repository with multiple modules is split into one checkout 
			 * step per migrated repository, grouped under a new sequential step.
			 */
			Element stepElement = stepsElement.addElement("com.welremex.quickbuild.stepsupport.SequentialStep").addAttribute("version", "0");
			stepElement.addElement("successCondition").setText("!current.anyChildFailed");
			Element stepNamesElement = stepElement.addElement("listOfStepNames");
			for (String migratedRepositoryName: migratedRepositoryNames) {
				// For example, repository "src" with three modules gives children "checkout
				// migrated src", "checkout migrated src-2" and "checkout migrated src-3".
				String childStepName = "checkout migrated " + migratedRepositoryName;
				stepNamesElement.addElement("string").setText(childStepName);
				
				// Child steps are added as siblings under stepsElement, not nested in the
				// sequential step. They are linked only by the names listed above, so each child's
				// name must match its listOfStepNames entry exactly.
				Element childStepElement = stepsElement.addElement("com.welremex.quickbuild.plugin.basis.checkout.CheckoutStep").addAttribute("version", "0");
				childStepElement.addElement("repositoryName").setText(migratedRepositoryName);
				childStepElement.addElement("name").setText(childStepName);
				// This is the same text migrateStepCondition produces for
				// "!this.parent.anyChildStepFailed", so a failed sibling skips the remaining
				// checkouts.
				childStepElement.addElement("executeCondition").setText("current.parent==null || !(current.parent.anyChildFailed)");
				// A step without a parent runs on the server; otherwise it runs on the parent's
				// node so all modules land in one workspace.
				childStepElement.addElement("nodeMatchCondition").setText("current.parent==null?node.isServer():(node==current.parent.node)");
				childStepElement.addElement("workspaceCleanupCondition").setText("false");
				childStepElement.addElement("status").setText("IDLE");
			}
			return stepElement;
		} else {
			Element stepElement = stepsElement.addElement("com.welremex.quickbuild.plugin.basis.checkout.CheckoutStep").addAttribute("version", "0");
			stepElement.addElement("repositoryName").setText(correctedRepositoryName);
			return stepElement;
		}
	}
	
	/**
	 * Same splitting scheme as migrateCheckoutStep. Label and destination are copied from the
	 * original step into every child.
	 */
	private static Element migrateLabelPromotionStep(ConfigurationFacade configuration, 
			LabelPromotionStepFacade labelPromotionStep, Element stepsElement) {
		String configurationPath = getConfigurationPath(configuration.getId());
		String correctedRepositoryName = correctName(labelPromotionStep.getRepositoryName());
		String correctedStepName = correctStepName(labelPromotionStep.getName());
		
		// repository could have multiple name if it contains multiple modules.
		List<String> migratedRepositoryNames = getMigratedRepositoryNames(configuration, labelPromotionStep.getRepositoryName());
		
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
				// Dynamic values are still written verbatim; the warning tells the user to rewrite
				// them by hand. Warnings here name the child step, because the original step name
				// isn't used in this branch.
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
			// Falls back to the corrected name when the lookup found zero or one migrated names.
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
	
	/**
	 * Member order is kept, since it becomes a list. The parallel variant below writes a set
	 * instead.
	 */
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
			// Notify members are dropped. A name that resolves to no step is still kept, so
			// unresolved references survive migration.
			if (memberStep == null || !(memberStep instanceof NotifyStepFacade)) {
				String correctedStepName = correctName(memberName);
				stepNamesElement.addElement("string").setText(correctedStepName);
			}
		}
	}
	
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

	/**
	 * For example, "default" becomes "master", while other names pass through correctName
	 * unchanged.
	 */
	private static String correctStepName(String stepName) {
		String correctedName = correctName(stepName);
		
		if (correctedName.equals("default")) {
			// a step named "default" is renamed to "master"
			return "master";
		} else {
			return correctedName;
		}
	}
	
	/**
	 * Only four exact forms, after trimming, are recognised. Anything else is returned trimmed but
	 * otherwise untouched, with a warning. A null condition throws at trim().
	 */
	private static String migrateStepCondition(String configurationPath, String stepName, String stepCondition) {
		stepCondition = stepCondition.trim();

		if (stepCondition.equals("!this.parent.anyChildStepFailed")) {
			// The null check treats a top-level step as having no failed siblings, so it still
			// runs.
			return "current.parent==null || !(current.parent.anyChildFailed)";
		} else if (stepCondition.equals("this.parent.anyChildStepFailed")) {
			// A top-level step has no parent, so this "run on failure" form is false for it.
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
	
	/**
	 * Same rules as migrateStepCondition, for the success condition of sequential and parallel
	 * steps.
	 */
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
	
	/**
	 * The result has one entry per module, or per Perforce label group. The first entry is the
	 * corrected name and later ones get "-2", "-3", and so on. For example, an SVN repository
	 * "app" with 3 modules gives [app, app-2, app-3]. The list is empty if the repository isn't
	 * found or has no modules.
	 */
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
				// Perforce counts label groups rather than raw modules, so the name count can be
				// smaller than the module count.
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
		// A blank source directory leaves sourcePath out entirely.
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
		// Permissions are always written, even when empty or dynamic.
		stepElement.addElement("permissions").setText(changePermissionsStep.getPermissions());
		
		String patterns = changePermissionsStep.getFileNamePatterns();
		if (StringUtils.isNotBlank(patterns)) {
			if (isDynamic(patterns)) {
				logger.warn("Can not migrate property 'Files To Change' of step '" 
						+ correctedStepName 
						+ "' of configuration '" + configurationPath 
						+ "'. Please rewrite the expression according to scripting help.");
				// A dynamic pattern string can't be split safely, so it is kept whole and the
				// recursive flag is not applied.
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
			// Without patterns, every file is matched: the whole tree when recursive, otherwise
			// the top level only.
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
		
		// Unlike sourceDir, the destination is trimmed. A value of "." means the default location,
		// so destPath is omitted.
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
		
		// publishAsLinks is always written, either "true" or "false".
		Element publishAsLinksElement = stepElement.addElement("publishAsLinks");
		if (publishStep.isCreateSymbolLinks())
			publishAsLinksElement.setText("true");
		else
			publishAsLinksElement.setText("false");
	}
	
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
		
		// The pattern handling matches migrateChangePermissionStep: dynamic patterns are kept
		// whole, literal ones are split and prefixed when recursive, and blank patterns become
		// "**" or "*".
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
}
