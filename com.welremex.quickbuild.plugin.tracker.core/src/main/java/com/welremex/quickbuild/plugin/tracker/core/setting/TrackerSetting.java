/*
 * Serializable read-only contract for tracker host, account, password and issue pattern.
 */
package com.welremex.quickbuild.plugin.tracker.core.setting;

import java.io.Serializable;

public interface TrackerSetting extends Serializable {
	
    String getHost();
    
    String getUser();
    
    String getPassword();
    
    String getIssuePattern();
}
