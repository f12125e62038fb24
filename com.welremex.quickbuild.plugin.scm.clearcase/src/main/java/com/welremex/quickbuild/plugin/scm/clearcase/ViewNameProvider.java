/*
 * Supplies the ClearCase view name; implementations either generate it or return a user-given
 * value.
 */
package com.welremex.quickbuild.plugin.scm.clearcase;

import com.welremex.quickbuild.annotation.ScriptApi;

import java.io.Serializable;

@ScriptApi("This class provides name of ClearCase view.")
public interface ViewNameProvider extends Serializable {

	@ScriptApi("Get name of the ClearCase view.")
	String getViewName();

}
