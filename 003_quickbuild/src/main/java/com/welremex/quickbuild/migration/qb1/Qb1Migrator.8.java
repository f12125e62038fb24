package com.welremex.quickbuild.migration.qb1;

import com.welremex.quickbuild.migration.qb1.facade.ConfigurationFacade;
import com.welremex.quickbuild.migration.qb1.facade.TriggerBuildStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.VariableFacade;
import com.welremex.quickbuild.util.StringUtils;
import java.util.Map;
import java.util.Set;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Qb1Migrator {
	private static final Logger logger = LoggerFactory.getLogger(Qb1Migrator.class);

	/**
	 * Migrates a trigger-build step into its new element form, carrying over variables, 
	 * server settings and warnings for features that no longer exist.
	 */
	private static void migrateTriggerBuildStep(ConfigurationFacade configuration, 
			TriggerBuildStepFacade triggerBuildStep, Element stepElement) {
		String configurationPath = getConfigurationPath(configuration.getId());
		String correctedStepName = correctStepName(triggerBuildStep.getName());
			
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
		
		Element propertiesElement = stepElement.addElement("variables");
		// The map is raw. Keys must be String and values VariableFacade, or the casts throw
		// ClassCastException.
		for (Map.Entry entry: (Set<Map.Entry>) triggerBuildStep.getVariables().entrySet()) {
			Element propertyElement = propertiesElement.addElement("com.welremex.quickbuild.Property");
			String key = (String) entry.getKey();
			VariableFacade variable = (VariableFacade) entry.getValue();
			propertyElement.addElement("name").setText(key);
			// A blank value yields a property with a name but no value element.
			if (StringUtils.isNotBlank(variable.getValue())) {
				propertyElement.addElement("value").setText(variable.getValue());
				if (isDynamic(variable.getValue())) {
					logger.warn("Can not migrate build property '" + key + "' of step '" 
							+ correctedStepName + "' of configuration '" + configurationPath 
							+ "'. Please refer to scripting help to re-write the enclosed expression.");
				}
			}
		}
		
		// These two warnings are logged for every trigger-build step, whatever it contained.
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
		stepElement.addElement("configurationPaths").setText(
				correctConfigurationPath(triggerBuildStep.getConfigurationHierarchyName()));
				
		String servletUrl = triggerBuildStep.getServletUrl();

		// A blank URL or "${system.url}" means the target is this same server, so no server
		// element is written. Any other URL is taken as a remote 1.x server.
		if (StringUtils.isNotBlank(servletUrl) && !servletUrl.trim().equals("${system.url}")) {
			logger.warn("Can not trigger build on a 1.x server. You will need to upgrade the server '" 
					+ servletUrl + "' as well and then correct the property 'Server/URL' of step '" 
					+ correctedStepName + "' of configuration '" + configurationPath + "'.");
			
			Element serverElement = stepElement.addElement("server");
			// Points back to the step element two levels up (step, then server, then the step
			// element itself).
			serverElement.addElement("step").addAttribute("reference", "../..");
			serverElement.addElement("url").setText(servletUrl);
			
			String userName = triggerBuildStep.getUser();
			
			if (StringUtils.isNotBlank(userName)) {
				// The value is trimmed before comparing, so padded variable names still match, and
				// the trimmed form is what gets written.
				userName = userName.trim();
				// The 1.x initiating-user variable becomes an expression that yields an empty
				// string when no user is present.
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
					// The expression text itself is encrypted. It is meant to be evaluated after
					// decryption, not stored as a literal password.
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

		// Migrated steps never wait for the triggered build to finish.
		stepElement.addElement("waitForFinish").setText("false");
	}	
}
