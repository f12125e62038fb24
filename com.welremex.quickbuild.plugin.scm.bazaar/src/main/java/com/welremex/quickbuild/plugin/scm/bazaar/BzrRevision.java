/*
 * Holds one Bazaar revision as a string value together with the URL of its branch, with a
 * no-argument constructor and setters so it can also be filled after construction.
 */
package com.welremex.quickbuild.plugin.scm.bazaar;

import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.repositorysupport.Revision;

public class BzrRevision extends Revision {
	
    private static final long serialVersionUID = 1L;

	private String value;
    
    private String branchUrl;
    
    public BzrRevision() {
    	
    }

    public BzrRevision(String value, String branchUrl) {
        this.value = value;
        this.branchUrl = branchUrl;
    }

    @ScriptApi("Get revno of the commit")
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getBranchUrl() {
        return branchUrl;
    }

    public void setBranchUrl(String branchUrl) {
        this.branchUrl = branchUrl;
    }

    @Override
    public String toString() {
        return value;
    }
}
