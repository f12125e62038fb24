package com.welremex.quickbuild.migration.qb1;

import com.welremex.quickbuild.migration.qb1.facade.AntBuilderFacade;
import com.welremex.quickbuild.migration.qb1.facade.BuildStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.CommandBuilderFacade;
import com.welremex.quickbuild.migration.qb1.facade.ConfigurationFacade;
import com.welremex.quickbuild.migration.qb1.facade.DummyBuilderFacade;
import com.welremex.quickbuild.migration.qb1.facade.Maven2BuilderFacade;
import com.welremex.quickbuild.migration.qb1.facade.MavenBuilderFacade;
import com.welremex.quickbuild.migration.qb1.facade.NAntBuilderFacade;
import com.welremex.quickbuild.migration.qb1.facade.RakeBuilderFacade;
import com.welremex.quickbuild.migration.qb1.facade.VariableFacade;
import com.welremex.quickbuild.util.StringUtils;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class Qb1Migrator {
	
	private static final Logger logger = LoggerFactory.getLogger(Qb1Migrator.class);
	
	/**
	 * The executable paths are static and shared by every step migrated, so after a run each holds
	 * the last non-blank path seen among steps of that builder kind. A blank path never clears an
	 * earlier one.
	 */
	private static String antPath;
	
	private static String rakePath;
	
	/**
	 * Both the Maven 1.x and Maven2 branches write this one field, so the last non-blank path from
	 * either kind is kept.
	 */
	private static String mavenPath;
	
	private static String nantPath;
	
	// Converts a build step into the step element matching its builder type; returns null
	// when the builder is undefined or of an unrecognized type.
	private static Element migrateBuildStep(ConfigurationFacade configuration, 
			BuildStepFacade buildStep, Element stepsElement) {
		// The corrected name is used in the property warnings below. The missing-builder warning
		// uses the name as given on the step.
		String stepName = correctStepName(buildStep.getName());
		String builderName = buildStep.getBuilderName();
		List<ConfigurationFacade> configurationHierarchy = getConfigurationHierarchy(configuration.getId());
		String configurationPath = getConfigurationPath(configuration.getId());
		
		// The builder is found by name in the configuration hierarchy, not only in this
		// configuration. A null result means no level of that hierarchy defines it, and then no
		// step element is appended.
		Object builder = getBuilder(configurationHierarchy, builderName);
		if (builder == null) {
			logger.warn("Can not migrate build step '" + buildStep.getName() + "' of configuration " +
					"'" + configurationPath + "': builder '" + builderName + "' is not defined in " +
					"configuration hierarchy.");
			return null;
		} else if (builder instanceof AntBuilderFacade) {
			AntBuilderFacade antBuilder = (AntBuilderFacade) builder;
			
			// The step element is attached to stepsElement before any field is read. An exception
			// later in this branch therefore leaves a partly filled step in the document. Every
			// step type is written with version "0".
			Element stepElement = stepsElement.addElement("com.welremex.quickbuild.plugin.builder.ant.AntBuildStep")
											.addAttribute("version", "0");
			
			if (StringUtils.isNotBlank(antBuilder.getAntExecutablePath())) 
				antPath = antBuilder.getAntExecutablePath();
			
			Element propertiesElement = stepElement.addElement("buildProperties");
			// The map is raw, so each key must be a String and each value a VariableFacade. Any
			// other entry fails with a ClassCastException at the casts below.
			for (Map.Entry entry: (Set<Map.Entry>) antBuilder.getBuildProperties().entrySet()) {
				Element propertyElement = propertiesElement.addElement("com.welremex.quickbuild.Property");
				String key = (String)entry.getKey();
				VariableFacade variable = (VariableFacade)entry.getValue();
				// The name is always written. A value element is added only for a non-blank value,
				// so a blank variable becomes a property with a name and no value.
				propertyElement.addElement("name").setText(key);
				if (StringUtils.isNotBlank(variable.getValue())) {
					propertyElement.addElement("value").setText(variable.getValue());
					// A dynamic value is still copied verbatim. The warning only tells the user to
					// rewrite it by hand.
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
			
			// The script path is written even when blank, unlike targets, options and working
			// directory, which are left out when blank.
			if (isDynamic(antBuilder.getBuildScriptPath())) {
				logger.warn("Can not migrate property 'Build Script Path' of step '" + stepName 
						+ "' of configuration '" + configurationPath + "'. " + 
						"Please refer to scripting help to re-write the enclosed expression.");
			}
			stepElement.addElement("buildScriptPath").setText(antBuilder.getBuildScriptPath());
			
			// With blank targets no buildTargets element is written at all, rather than an empty
			// one.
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
			
			// The old "directory to run" value maps to antWorkingPath for Ant. Each builder uses
			// its own element name for the working directory.
			if (StringUtils.isNotBlank(antBuilder.getDirToRunAnt())) {
				if (isDynamic(antBuilder.getDirToRunAnt())) {
					logger.warn("Can not migrate property 'Directory To Run Ant' of step '" + stepName 
							+ "' of configuration '" + configurationPath + "'. " +
							"Please refer to scripting help to re-write the enclosed expression");
				}
				stepElement.addElement("antWorkingPath").setText(antBuilder.getDirToRunAnt());
			}
			
			// The condition must not be null, since trim() is called on it directly. Only the
			// exact default text is translated. "this." becomes "current." and "and" becomes "&&".
			// Any other text is copied through unchanged with a warning, and that includes a
			// single extra space inside the expression.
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
			
			// Same rule as for Ant: a blank executable path leaves nantPath as it was.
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
				// For NAnt the working directory goes to nantWorkingPath.
				stepElement.addElement("nantWorkingPath").setText(nantBuilder.getDirToRunNAnt());
			}
			
			String buildCondition = nantBuilder.getBuildSuccessCondition().trim();
			// The NAnt default matches "BUILD SUCCEEDED", not the "BUILD SUCCESSFUL" used by Ant
			// and Maven. Each builder is compared against its own default string.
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
			
			// The Rake file path is stored under buildScriptPath, the same element name the Ant
			// and NAnt steps use. It is written even when blank.
			if (isDynamic(rakeBuilder.getRakeFilePath())) {
				logger.warn("Can not migrate property 'Build Script Path' of step '" + stepName 
						+ "' of configuration '" + configurationPath + "'. " + 
						"Please refer to scripting help to re-write the enclosed expression.");
			}
			stepElement.addElement("buildScriptPath").setText(rakeBuilder.getRakeFilePath());
			
			// Rake tasks are stored under buildTargets.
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
				// For Rake the working directory goes to rakeWorkingPath.
				stepElement.addElement("rakeWorkingPath").setText(rakeBuilder.getDirToRunRake());
			}
			
			String buildCondition = rakeBuilder.getBuildSuccessCondition().trim();
			// Rake's default has three clauses. The translated text puts a line break after the
			// second "&&", so the output differs from a plain word-for-word substitution.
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
			// A Maven 1.x builder is still migrated, into the same MavenBuildStep element type as
			// Maven2, after this warning. Its settings are carried over one for one.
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
			
			// Goals are treated as required. When they are blank no goals element is written and
			// the user is asked to supply them, but the step is still returned.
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
				// The Maven working directory element is dirToRunMaven, not a "...WorkingPath"
				// name like the other builders.
				stepElement.addElement("dirToRunMaven").setText(mavenBuilder.getDirToRunMaven());
			}
			
			String buildCondition = mavenBuilder.getBuildSuccessCondition().trim();
			// The Maven default is matched against the "BUILD SUCCESSFUL" expression, the same
			// text as the Ant default.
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
			// Maven2 produces exactly the same element layout as the Maven 1.x branch above. Only
			// the source type and the deprecation warning differ.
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
			
			// A command step carries environment variables but no buildProperties element.
			Element stepElement = stepsElement.addElement("com.welremex.quickbuild.plugin.basis.CommandBuildStep")
											.addAttribute("version", "0");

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
			
			// The command is written even when blank. Only a dynamic expression in it triggers the
			// warning.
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
				// For a command step the working directory goes to dirToRunCommand.
				stepElement.addElement("dirToRunCommand").setText(cmdBuilder.getDirToRunCmd());
			}
			
			String buildCondition = cmdBuilder.getBuildSuccessCondition().trim();
			// For commands the default condition is the exit code alone, translated to
			// "current.result==0".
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
			// A dummy builder yields an empty step element with only the version attribute. No
			// properties, environment or condition are written.
			return stepsElement.addElement("com.welremex.quickbuild.plugin.basis.DummyStep")
											.addAttribute("version", "0");
		}
		// The builder is never null here, because the null case has already returned. It is simply
		// of a type none of the branches above handle, and no element is appended for it.
		logger.warn("Ignore migration of unrecognized builder type: " + builder.getClass().getName());
		return null;
	}
	
}
