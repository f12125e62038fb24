/*
 * Serializable remember check answered by a no-argument satisfied() method.
 */
package com.welremex.quickbuild.variable.remembercondition;

import java.io.Serializable;

public interface RememberCondition extends Serializable {
	
	boolean satisfied();
	
}
