/*
 * Marker type shared by every build cleanup strategy; it adds nothing beyond Serializable.
 */
package com.welremex.quickbuild.setting.configuration.buildcleanup;

import com.welremex.quickbuild.annotation.ScriptApi;

import java.io.Serializable;

@ScriptApi("Build auto-cleanup strategy")
public interface BuildCleanupStrategy extends Serializable {

}
