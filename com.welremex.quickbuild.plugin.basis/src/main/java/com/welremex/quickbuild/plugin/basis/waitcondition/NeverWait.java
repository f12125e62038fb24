/*
 * Wait condition that reports unsatisfied for every step, so triggered builds are never waited
 * for.
 */
package com.welremex.quickbuild.plugin.basis.waitcondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.stepsupport.Step;

@Editable(name="Do not wait", order=200)
public class NeverWait implements WaitCondition {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean satisfied(Step step) {
		return false;
	}

}
