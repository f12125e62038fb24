/*
 * A proof condition that holds unconditionally: satisfied returns true for any repository without
 * reading any state.
 */
package com.welremex.quickbuild.setting.repository.proofcondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.repositorysupport.Repository;

@Editable(name="Always", order=30)
public class AlwaysProof implements ProofCondition {
	
	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Repository<?> repository) {
		return true;
	}

}
