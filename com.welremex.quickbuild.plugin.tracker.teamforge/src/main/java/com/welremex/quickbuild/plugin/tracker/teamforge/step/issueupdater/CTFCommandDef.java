/*
 * Commit command definition for this tracker that adds nothing to the base definition and keeps a
 * no-argument constructor next to the name-and-description one.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.step.issueupdater;

import com.welremex.quickbuild.plugin.tracker.core.commitcomand.CommitCommandDef;

public class CTFCommandDef extends CommitCommandDef {

	private static final long serialVersionUID = 1L;

	public CTFCommandDef() {
	}
	
	public CTFCommandDef(String name, String description) {
		super(name, description);
	}
	
}
