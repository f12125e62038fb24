package com.atlassian.plugin.webresource;

/*
 * Stand-in for WebResourceManager of the JIRA host API: the issue tracker that the JIRA add-on runs
 * inside, which cannot be had here and is not rebuilt. Plain type with only the members the
 * add-on calls, so its code compiles and runs under a small host harness.
 */
public interface WebResourceManager {

	/** Asks for the web resource (plugin key:module key) to be included in the page. */
	void requireResource(String moduleCompleteKey);
}
