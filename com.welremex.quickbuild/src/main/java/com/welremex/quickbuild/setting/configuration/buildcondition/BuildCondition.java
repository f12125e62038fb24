/*
 * Contract for a build test: satisfied takes a configuration and answers whether the condition
 * holds for it. Every implementation is Serializable.
 */
package com.welremex.quickbuild.setting.configuration.buildcondition;

import com.welremex.quickbuild.model.Configuration;

import java.io.Serializable;

public interface BuildCondition extends Serializable {

	boolean satisfied(Configuration current);
	
}
