/*
 * Shelve condition that is met when the current request is not scheduled, meaning the build was
 * triggered by hand; it reads the request from Context and ignores the repository.
 */
package com.welremex.quickbuild.plugin.scm.perforce.shelvecondition;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.repositorysupport.Repository;

@Editable(name="If build is manually triggered", order=47)
public class ManualBuildShelve implements ShelveCondition {

	private static final long serialVersionUID = 1L;
	
	@Override
	public boolean satisfied(Repository<?> repository) {
		return !Context.getRequest().isScheduled();
	}

}
