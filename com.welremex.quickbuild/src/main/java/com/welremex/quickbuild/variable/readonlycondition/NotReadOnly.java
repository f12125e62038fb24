/*
 * Fixed read-only choice labelled "No" whose satisfied() returns false unconditionally.
 */
package com.welremex.quickbuild.variable.readonlycondition;

import com.welremex.quickbuild.annotation.Editable;

@Editable(name="No", order=30)
public class NotReadOnly implements ReadOnlyCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied() {
		return false;
	}

}
