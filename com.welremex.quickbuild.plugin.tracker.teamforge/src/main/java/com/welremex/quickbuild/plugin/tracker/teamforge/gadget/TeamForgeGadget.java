/*
 * Dashboard gadget that lists TeamForge artifacts in a table, passing its category and itself to a
 * TeamForgeGadgetRenderer that does the rendering.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.tracker.core.gadget.AbstractIssueGadget;

@Editable(name="TeamForge Artifacts", category="Changes and Issues")
public class TeamForgeGadget extends AbstractIssueGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected TableRenderer createGadgetRenderer() {
		return new TeamForgeGadgetRenderer(getCategory(), this);
	}

}
