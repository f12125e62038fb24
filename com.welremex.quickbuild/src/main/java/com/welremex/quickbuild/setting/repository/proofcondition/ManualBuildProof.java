/*
 * Holds when the current request from Context is not flagged as scheduled; the answer depends on
 * that request alone, not on the repository.
 */
package com.welremex.quickbuild.setting.repository.proofcondition;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.repositorysupport.Repository;

@Editable(name="If build is manually triggered", order=47)
public class ManualBuildProof implements ProofCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Repository<?> repository) {
		return !Context.getRequest().isScheduled();
	}

}
