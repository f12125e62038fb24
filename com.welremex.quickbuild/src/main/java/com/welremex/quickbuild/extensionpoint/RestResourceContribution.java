/*
 * Contributes a set of classes to register as REST resources.
 */
package com.welremex.quickbuild.extensionpoint;

import java.util.Set;

public interface RestResourceContribution {
	Set<Class<?>> getResourceClasses();
}
