/*
 * Fixed remember choice labelled "No" whose satisfied() returns false unconditionally.
 */
package com.welremex.quickbuild.variable.remembercondition;

import com.welremex.quickbuild.annotation.Editable;

@Editable(name="No", order=30)
public class DoNotRemember implements RememberCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied() {
		return false;
	}

}
