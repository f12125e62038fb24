/*
 * Table renderer used by TopViolatedGadget, configured from its class resource, with a client
 * script that applies trunctext to elements of class trunc-text inside the panel.
 */
package com.welremex.quickbuild.plugin.report.checkstyle.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class TopViolatedRenderer extends TableRenderer {
	private static final long serialVersionUID = 1L;

	public TopViolatedRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(TopViolatedRenderer.class);
		setScript("$('#$panelId .trunc-text').trunctext();");
	}
}
