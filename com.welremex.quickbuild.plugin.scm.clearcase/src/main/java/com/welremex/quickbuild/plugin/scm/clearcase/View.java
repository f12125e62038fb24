/*
 * Describes a ClearCase view the build checks out from: its name, root directory, config spec,
 * dynamic flag, and the sub paths used to detect changes and create labels.
 */
package com.welremex.quickbuild.plugin.scm.clearcase;

import com.welremex.quickbuild.annotation.ScriptApi;

import java.io.File;
import java.io.Serializable;

@ScriptApi
public interface View extends Serializable {
	
	@ScriptApi("Get view config spec.")
	String getCfgSpec();
	
	@ScriptApi("Get sub paths under the view root directory. Sub paths are used to detect changes and create labels.")
	String getSubPaths();
	
	@ScriptApi("Get view name.")
	String getName();
	
	@ScriptApi("Whether or not the view is dynamic.")
	boolean isDynamic();
	
	@ScriptApi("Get root directory of the view.")
	File getRootDir();
	
}
