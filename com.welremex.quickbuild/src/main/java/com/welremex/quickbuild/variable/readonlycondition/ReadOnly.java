/*
 * Fixed read-only choice labelled "Yes" whose satisfied() returns true unconditionally.
 */
package com.welremex.quickbuild.variable.readonlycondition;

import com.welremex.quickbuild.annotation.Editable;

@Editable(name="Yes", order=20)
public class ReadOnly implements ReadOnlyCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied() {
		return true;
	}

}
