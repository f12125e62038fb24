/*
 * Serializable type with no fields or methods, so its instances carry no state.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class DoNotCleanupBuildFacade implements Serializable {
}
