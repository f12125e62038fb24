/*
 * Declares an empty serializable class with no fields or methods, so an instance carries only its
 * type.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class ManualScheduleFacade implements Serializable {
	
}
