/*
 * Serializable read-only check answered by a no-argument satisfied() method.
 */
package com.welremex.quickbuild.variable.readonlycondition;

import java.io.Serializable;

public interface ReadOnlyCondition extends Serializable {
	
	boolean satisfied();
	
}
