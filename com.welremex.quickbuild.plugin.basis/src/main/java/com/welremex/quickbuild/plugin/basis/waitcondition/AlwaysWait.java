/*
 * Wait condition that reports satisfied for every step, so triggered builds are always waited for.
 */
package com.welremex.quickbuild.plugin.basis.waitcondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.stepsupport.Step;

@Editable(name="Always wait", order=100)
public class AlwaysWait implements WaitCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Step step) {
		return true;
	}

}
