/*
 * A repository condition that never holds: satisfied returns false for every repository without
 * inspecting it.
 */
package com.welremex.quickbuild.setting.repository.condition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.repositorysupport.Repository;

@Editable(name="Never", order=40)
public class NeverCondition implements Condition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Repository<?> repository) {
		return false;
	}

}
