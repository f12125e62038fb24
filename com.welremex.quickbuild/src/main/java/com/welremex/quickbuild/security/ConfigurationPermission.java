package com.welremex.quickbuild.security;

/**
 * Defines permissions on the configurations.
 * 
 */
public enum ConfigurationPermission {
	
	/** Permission to batch download artifacts. */
	BATCH_DOWNLOAD_ARTIFACTS,
	
	/** Permission to browse and download artifacts, including test reports. */
	ACCESS_ARTIFACTS,
	
	/** Permission to browse recommended artifacts, including test reports. */
	ACCESS_RECOMMENDED_ARTIFACTS,
	
	/**
	 * Permission to view settings.
	 */
	ACCESS_SETTINGS, 
	
	/**
	 * Permission to view build log.
	 */
	ACCESS_BUILD_LOG, 
	
	/**
	 * Permission to view build changes.
	 */
	ACCESS_BUILD_CHANGES, 
	
	/**
	 * Permission to view build variables.
	 */
	ACCESS_BUILD_VARIABLES, 
	
	/**
	 * Permission to view build running progress and job details. 
	 */
	ACCESS_BUILD_STEPS, 
	
	/**
	 * Permission to view job source code, including files in workspace and source code used by the build itself.
	 */
	VIEW_SOURCE,
	
	/**
	 * Permission to view audit log.
	 */
	VIEW_AUDIT_LOG, 
	
	/**
	 * Permission to view statistics.
	 */
	ACCESS_STATISTICS, 
	
	/**
	 * Permission to access workspace.
	 */
	ACCESS_WORKSPACE, 
	
	/**
	 * Permission to access ad-hoc storage.
	 */
	ACCESS_STORAGE, 
	
	/**
	 * Permission to run a build.
	 */
	RUN_BUILD, 
	
	/**
	 * Permission to stop a build.
	 */
	STOP_BUILD, 
	
	/**
	 * Permission to stop build requests initiated by the same user.
	 */
	STOP_OWN_BUILD, 

	/** Permission to reorder build requests. */
	REORDER_BUILD_REQUESTS,
	
	/** Permission to recommend/disregard build. */
	RECOMMEND_BUILD, 
	
	/** Permission to edit build version and comment. */
	MODIFY_BUILD,
	
	/**
	 * Permission to clean up workspace. 
	 */
	CLEAN_WORKSPACE,
	
	/**
	 * Permission to promote a build.
	 */
	PROMOTE_BUILD,
	
	/**
	 * Permission to delete a build.
	 */
	DELETE_BUILD,
	
	/** Permission to delete reports. */
	DELETE_REPORT,
	
	/** 
	 * Permission to pause/resume schedule. 
	 */
	PAUSE_RESUME_SCHEDULE,
	
	/**
	 * Permission to update configuration settings.
	 */
	EDIT_SETTINGS,
	
	/**
	 * Permission to add child configurations.
	 */
	ADD_CHILDREN,
	
	/**
	 * Permission to delete child configurations.
	 */
	DELETE_CHILDREN,
	
	/** 
	 * Permission to move children configurations between parents. 
	 */
	MOVE_CHILDREN, 
	
	/**
	 * Permission to create scripts in this configuration in case 
	 * {@link com.welremex.quickbuild.extensionpoint.ScriptContribution} is used 
	 * to contribute APIs.
	 */
	CREATE_SCRIPT
	
}
