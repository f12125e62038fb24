/*
 * A repository condition that holds unconditionally: satisfied returns true for any repository,
 * including null, without inspecting it.
 */
package com.welremex.quickbuild.setting.repository.condition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.repositorysupport.Repository;

@Editable(name="Always", order=30)
public class AlwaysCondition implements Condition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Repository<?> repository) {
		return true;
	}

}
