/*
 * Build cleanup strategy with no fields; only its editor label and order tell it apart.
 */
package com.welremex.quickbuild.setting.configuration.buildcleanup;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;

@Editable(name="Do not clean up builds automatically", order=100)
@ScriptApi
public class DisableAutoCleanupBuild implements BuildCleanupStrategy {

	private static final long serialVersionUID = 1L;

}
