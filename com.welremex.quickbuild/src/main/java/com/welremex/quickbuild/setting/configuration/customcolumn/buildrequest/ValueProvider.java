/*
 * Contract for deriving one custom column's string value from a build request; implementations are
 * Serializable.
 */
package com.welremex.quickbuild.setting.configuration.customcolumn.buildrequest;

import com.welremex.quickbuild.BuildRequest;

import java.io.Serializable;

public interface ValueProvider extends Serializable {
	
	String getValue(BuildRequest request);

}
