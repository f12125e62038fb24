/*
 * Fixed allow-empty choice labelled "Yes" whose satisfied() returns true unconditionally.
 */
package com.welremex.quickbuild.variable.allowemptycondition;

import com.welremex.quickbuild.annotation.Editable;

@Editable(name="Yes", order=20)
public class AllowEmpty implements AllowEmptyCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied() {
		return true;
	}

}
