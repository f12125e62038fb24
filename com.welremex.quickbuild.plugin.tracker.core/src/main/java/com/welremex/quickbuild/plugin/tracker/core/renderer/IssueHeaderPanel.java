/*
 * Changes header panel reused for issue reports; it only changes the label of the comparison build
 * chooser to read View issues since.
 */
package com.welremex.quickbuild.plugin.tracker.core.renderer;

import com.welremex.quickbuild.plugin.report.changes.renderer.ChangesHeaderPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.DefaultReportPanel;

public class IssueHeaderPanel extends ChangesHeaderPanel {

	private static final long serialVersionUID = 1L;

	public IssueHeaderPanel(String id, DefaultReportPanel parentPanel) {
		super(id, parentPanel);
	}

	@Override
	protected String getBuildChoiceLabel() {
		return "View issues since: ";
	}

}
