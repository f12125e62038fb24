/*
 * Supplies the View used for checkout together with the proof build support tied to it.
 */
package com.welremex.quickbuild.plugin.scm.clearcase;

import com.welremex.quickbuild.annotation.ScriptApi;

import java.io.Serializable;

@ScriptApi("This interface represents the view provider.")
public interface ViewProvider extends Serializable {

	View getView();
	
	ClearCaseProofBuildSupport getProofBuildSupport();
	
}
