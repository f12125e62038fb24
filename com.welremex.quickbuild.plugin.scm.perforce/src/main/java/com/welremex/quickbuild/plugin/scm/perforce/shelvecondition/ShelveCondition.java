/*
 * Serializable predicate that decides, for a given repository, whether shelving applies.
 */
package com.welremex.quickbuild.plugin.scm.perforce.shelvecondition;

import com.welremex.quickbuild.repositorysupport.Repository;

import java.io.Serializable;

public interface ShelveCondition extends Serializable {

	boolean satisfied(Repository<?> repository);
	
}
