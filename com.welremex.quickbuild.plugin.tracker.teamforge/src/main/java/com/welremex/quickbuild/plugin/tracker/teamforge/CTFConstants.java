/*
 * Holds string keys for TeamForge artifact fields as public constants, with one key for the
 * flexible-field group and a "flex:" prefix string.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge;

public final class CTFConstants {
	public final static String TRACKER										= "tracker";
	public final static String TITLE 										= "title";
	public final static String DESCRIPTION 								= "description";
	public final static String GROUP 										= "group";
	public final static String STATUS 										= "status";
	public final static String CATEGORY 									= "category";
	public final static String CUSTOMER 									= "customer";
	public final static String PRIORITY 									= "priority";
	public final static String ESTIMATEDEFFORT 							= "estimatedEffort";
	public final static String REMAININGEFFORT 							= "remainingEffort";
	public final static String AUTOSUMMING									= "autosumming";
	public final static String POINTS										= "points";
	/**
	 * The constant name and its value differ here ("assignee"), so code must use the value when
	 * matching field keys.
	 */
	public final static String ASSIGNEDTO									= "assignee";
	public final static String RELEASEID 									= "releaseId";
	public final static String PLANNINGFOLDER 								= "planningFolder";
	public final static String ACTUAL_EFFORT 								= "actualEffort";
	public final static String FOLDERID 									= "folderId";
	/**
	 * Reported and resolved releases map to the keys "reportedIn" and "fixedIn", not to names like
	 * their constant names.
	 */
	public final static String REPORTED_RELEASE_ID							= "reportedIn";
	public final static String RESOLVED_RELEASE_ID							= "fixedIn";
	public final static String COMMENT 									= "comment";
	public final static String FLEXFIELDS									= "flexFields";
	public final static String FLEX_PREFIX 								= "flex:";
}
