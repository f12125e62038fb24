/*
 * Serializable source of the issue keys a step acts on.
 */
package com.welremex.quickbuild.plugin.tracker.core.step.issueprovider;

import java.io.Serializable;
import java.util.Set;

public interface IssueProvider extends Serializable {
	
    Set<String> getIssueKeys();
    
}
