/*
 * Contract for deriving one custom column's string value from a build; implementations are
 * Serializable.
 */
package com.welremex.quickbuild.setting.configuration.customcolumn.build;

import com.welremex.quickbuild.model.Build;

import java.io.Serializable;

public interface ValueProvider extends Serializable {
	
	String getValue(Build build);

}
