/*
 * Counterpart of AlwaysProof: satisfied returns false for every repository without reading any
 * state, so the condition never holds.
 */
package com.welremex.quickbuild.setting.repository.proofcondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.repositorysupport.Repository;

@Editable(name="Never", order=40)
public class NeverProof implements ProofCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Repository<?> repository) {
		return false;
	}

}
