/*
 * Shelve condition that is never met, whatever the repository; it is offered as the "Never"
 * choice.
 */
package com.welremex.quickbuild.plugin.scm.perforce.shelvecondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.repositorysupport.Repository;

@Editable(name="Never", order=40)
public class NeverShelve implements ShelveCondition {

	private static final long serialVersionUID = 1L;
	
	@Override
	public boolean satisfied(Repository<?> repository) {
		return false;
	}

}
