/*
 * Shelve condition that is met for every build, whatever the repository; it is offered as the
 * "Always" choice.
 */
package com.welremex.quickbuild.plugin.scm.perforce.shelvecondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.repositorysupport.Repository;

@Editable(name="Always", order=30)
public class AlwaysShelve implements ShelveCondition {

	private static final long serialVersionUID = 1L;
	
	@Override
	public boolean satisfied(Repository<?> repository) {
		return true;
	}

}
