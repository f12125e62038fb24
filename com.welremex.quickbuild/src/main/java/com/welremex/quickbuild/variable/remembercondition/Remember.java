/*
 * Fixed remember choice labelled "Yes" whose satisfied() returns true unconditionally.
 */
package com.welremex.quickbuild.variable.remembercondition;

import com.welremex.quickbuild.annotation.Editable;

@Editable(name="Yes", order=20)
public class Remember implements RememberCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied() {
		return true;
	}

}
