/*
 * Serializable allow-empty check answered by a no-argument satisfied() method.
 */
package com.welremex.quickbuild.variable.allowemptycondition;

import java.io.Serializable;

public interface AllowEmptyCondition extends Serializable {
	
	boolean satisfied();
	
}
