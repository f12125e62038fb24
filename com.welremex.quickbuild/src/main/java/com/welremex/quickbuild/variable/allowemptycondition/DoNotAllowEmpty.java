/*
 * Fixed allow-empty choice labelled "No" whose satisfied() returns false unconditionally, the
 * opposite of AllowEmpty.
 */
package com.welremex.quickbuild.variable.allowemptycondition;

import com.welremex.quickbuild.annotation.Editable;

@Editable(name="No", order=30)
public class DoNotAllowEmpty implements AllowEmptyCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied() {
		return false;
	}

}
