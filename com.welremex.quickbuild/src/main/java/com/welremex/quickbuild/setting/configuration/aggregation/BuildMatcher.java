/*
 * Contract for deciding whether a build is aggregated into a configuration; implementations are
 * serializable settings objects.
 */
package com.welremex.quickbuild.setting.configuration.aggregation;

import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;

import java.io.Serializable;

public interface BuildMatcher extends Serializable {

	boolean matches(Configuration configuration, Build build);
	
}
