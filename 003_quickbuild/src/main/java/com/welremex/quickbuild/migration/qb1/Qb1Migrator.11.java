package com.welremex.quickbuild.migration.qb1;

import com.welremex.quickbuild.migration.qb1.facade.AccurevRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.BaseClearcaseRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.BuildFacade;
import com.welremex.quickbuild.migration.qb1.facade.BuildStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.ChangePermissionsFacade;
import com.welremex.quickbuild.migration.qb1.facade.CheckoutStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.ConfigurationFacade;
import com.welremex.quickbuild.migration.qb1.facade.CvsRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.DummyRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.DummyStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.FailStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.FileSystemRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.FixEolEofFacade;
import com.welremex.quickbuild.migration.qb1.facade.LabelPromotionStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.LabelStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.NotifyStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.ParallelStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.PerforceRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.PublishStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.QuickBuildRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.SerialStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.StarTeamRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.SvnRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.TemplateEvaluationStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.TemplatedPerforceRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.TriggerBuildStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.UCMClearcaseRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.VssRepositoryFacade;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.StringUtils;
import java.util.List;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Qb1Migrator {
	
	private static final Logger logger = LoggerFactory.getLogger(Qb1Migrator.class);

	/**
	 * Appends one child element per migrated step to stepsElement, in list order. Parallel and
	 * serial steps recurse through their helpers for their children.
	 */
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
				// A dynamic message is still copied verbatim below; the warning only tells the
				// user to rewrite it by hand.
				if (isDynamic(failStep.getFailureMessage())) {
					logger.warn("Can not migrate property 'Fail Message' of step '"
							+ correctStepName(failStep.getName())
							+ "' of configuration '" + configurationPath + "'. "
							+ "Please rewrite enclosed expression according to scripting help.");
				}
				stepElement.addElement("message").setText(failStep.getFailureMessage());
				// Logged for every fail step, whether or not it had a failure condition.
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
				// The label is trimmed before matching and written trimmed. A null label
				// expression throws here.
				String label = labelStep.getLabelExpression().trim();
				// This maps the value to itself, but the branch still matters: without it this
				// common expression would fall through to the isDynamic warning.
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
				
				// Blank comments are left out instead of written empty.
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
				// The template text is copied as is, and the warning is logged for every template
				// step regardless of content.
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
				// Like the fail message, a dynamic save path is still written unchanged after the
				// warning.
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
			
			// Notify steps and unrecognized types leave stepElement null, so no common children
			// are written for them. Steps built by a helper that returns null are skipped the same
			// way.
			if (stepElement != null) {
				try {
					// Every step facade reaching this block must expose public getName,
					// getDescription and getStepNecessaryCondition methods returning String; a
					// missing method or another return type ends the whole migration through the
					// catch below.
					String stepName = (String) step.getClass().getMethod("getName").invoke(step);
					String correctedStepName = correctStepName(stepName);
					
					stepElement.addElement("name").setText(correctedStepName);
					String description = (String) step.getClass().getMethod("getDescription").invoke(step);
					// A blank description adds no element at all.
					if (StringUtils.isNotBlank(description))
						stepElement.addElement("description").setText(description);
					// Top-level steps run on the server; nested steps run on whatever node their
					// parent step runs on.
					stepElement.addElement("nodeMatchCondition")
							.setText("current.parent==null?node.isServer():(node==current.parent.node)");
					stepElement.addElement("workspaceCleanupCondition").setText("false");
					
					String stepNecessaryCondition = (String) step.getClass()
							.getMethod("getStepNecessaryCondition").invoke(step);
					// The old necessary condition becomes the new execute condition;
					// migrateStepCondition gets the path and corrected name, presumably for its
					// own messages.
					stepElement.addElement("executeCondition").setText(
							migrateStepCondition(configurationPath, correctedStepName, stepNecessaryCondition));
	
					stepElement.addElement("status").setText("IDLE");
				} catch (Exception e) {
					// The step element is already attached to stepsElement at this point, so a
					// failure leaves a partly filled element in the tree when the exception
					// propagates.
					throw ExceptionUtils.wrapAsUnchecked(e);
				}
			}
		}
	}

	/**
	 * Appends migrated repositories to repositoriesElement in list order. A null build means the
	 * repository is migrated without checkout settings.
	 */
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
				// Base and UCM ClearCase repositories both become the same target element type;
				// only the helper that fills it differs.
				Element repositoryElement = repositoriesElement
						.addElement("com.welremex.quickbuild.plugin.scm.clearcase.ClearCaseRepository")
						.addAttribute("version", "0");
				migrateUCMClearcaseRepository(configuration, build, ucmClearcaseRepository, repositoryElement);
			} else if (repository instanceof CvsRepositoryFacade) {
				CvsRepositoryFacade cvsRepository = (CvsRepositoryFacade) repository;
				// CVS, Perforce, StarTeam, SVN and VSS helpers get the parent element and add
				// their own children, unlike the other types, which get a ready element.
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
				// Exact string match with no trimming; any other spelling is migrated normally. A
				// null build version throws here.
				if (qbRepository.getBuildVersion().equals("${promotion==null?blank:promotion.source.buildVersion}")) {
					logger.warn("Repository '" + correctName(qbRepository.getName()) + 
							"' of configuration '" + configurationPath + "' is not migrated since retrieving " +
							"artifacts from promotion source through QuickBuild repository is not suggested now. " +
							"Instead, please promotion config section of advanced settings of source configuration " +
							"allows to specify files to be delivered to destination configuration upon a build promotion.");
					// Skips creating any element, so the repository disappears from the migrated
					// configuration apart from this warning.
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
				// The quiet period is written as its decimal string form.
				repositoryElement.addElement("quietPeriod").setText(String.valueOf(dummyRepository.getQuietPeriod()));
				// Checkout is on only when migrating in the context of a build.
				if (build != null)
					repositoryElement.addElement("checkout").setText("true");
				else
					repositoryElement.addElement("checkout").setText("false");
				
				repositoryElement.addElement("userMappingScript").setText(
						getUserMappingScript(configuration, dummyRepository.getLoginMappingName()));
				
				// The revision is written as a long of 0, and only together with checkout=true.
				if (build != null)
					repositoryElement.addElement("revision").addAttribute("class", "long").setText("0");
			} else {
				logger.warn("Unrecognized repository type ignored (configuration: {}, repository type: {})", 
						getConfigurationPath(configuration.getId()), repository.getClass().getName());
			}
		}
	}
	
}
