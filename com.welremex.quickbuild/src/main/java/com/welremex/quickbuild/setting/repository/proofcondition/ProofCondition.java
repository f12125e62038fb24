/*
 * Single predicate over a repository, implemented by constant, script, variable and AND/OR
 * conditions.
 */
package com.welremex.quickbuild.setting.repository.proofcondition;

import com.welremex.quickbuild.repositorysupport.Repository;

import java.io.Serializable;

public interface ProofCondition extends Serializable {

	boolean satisfied(Repository<?> repository);
}
