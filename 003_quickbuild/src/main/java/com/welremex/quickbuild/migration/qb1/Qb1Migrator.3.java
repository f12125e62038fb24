package com.welremex.quickbuild.migration.qb1;
import com.welremex.quickbuild.migration.qb1.facade.ConfigurationFacade;
import com.welremex.quickbuild.migration.qb1.facade.LoginMappingFacade;
import com.welremex.quickbuild.util.ExceptionUtils;
import java.util.List;

public class Qb1Migrator {

	private static Object getBuilder(List<ConfigurationFacade> configurationHierarchy, String builderName) {
    	// Walks from the last configuration back to the first, so a name defined in a later entry
    	// shadows the same name earlier; an empty list yields null.
    	for (int i=configurationHierarchy.size()-1; i>=0; i--) {
    		Object builder = getBuilder(configurationHierarchy.get(i), builderName);
    		if (builder != null)
    			return builder;
    	}
    	return null;
	}
	
	private static Object getBuilder(ConfigurationFacade configuration, String builderName) {
		for (Object builder: configuration.getBuilders()) {
			String result;
			try {
				// getDeclaredMethod sees only methods declared on the runtime class itself, so an
				// inherited getName raises NoSuchMethodException, which is rethrown unchecked.
				result = (String) builder.getClass().getDeclaredMethod("getName").invoke(builder);
			} catch (Exception e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			} 
				
			// A null name throws NullPointerException here; within one configuration, the first
			// builder with a matching name wins.
			if (result.equals(builderName))
				return builder;
		}
		return null;
	}
	
 	private static Object getNotifier(List<ConfigurationFacade> configurationHierarchy, String notifierName) {
    	// Same last-to-first precedence as for builders.
    	for (int i=configurationHierarchy.size()-1; i>=0; i--) {
    		Object notifier = getNotifier(configurationHierarchy.get(i), notifierName);
    		if (notifier != null)
    			return notifier;
    	}
    	return null;
	}
	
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
	
 	private static Object getRepository(List<ConfigurationFacade> configurationHierarchy, String repositoryName) {
    	// Same last-to-first precedence as for builders.
    	for (int i=configurationHierarchy.size()-1; i>=0; i--) {
    		Object repository = getRepository(configurationHierarchy.get(i), repositoryName);
    		if (repository != null)
    			return repository;
    	}
    	return null;
	}
	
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
	
 	private static LoginMappingFacade getLoginMapping(List<ConfigurationFacade> configurationHierarchy, String loginMappingName) {
    	// Same last-to-first precedence as for builders.
    	for (int i=configurationHierarchy.size()-1; i>=0; i--) {
    		LoginMappingFacade loginMapping = getLoginMapping(configurationHierarchy.get(i), loginMappingName);
    		if (loginMapping != null)
    			return loginMapping;
    	}
    	return null;
	}
	
	private static LoginMappingFacade getLoginMapping(ConfigurationFacade configuration, String loginMappingName) {
		// Unchecked cast: a non-LoginMappingFacade element fails with ClassCastException during
		// iteration.
		for (LoginMappingFacade loginMapping: (List<LoginMappingFacade>) configuration.getLoginMappings()) {
			if (loginMapping.getName().equals(loginMappingName)) {
				return loginMapping;
			}
		}
		return null;
	}
	
}
