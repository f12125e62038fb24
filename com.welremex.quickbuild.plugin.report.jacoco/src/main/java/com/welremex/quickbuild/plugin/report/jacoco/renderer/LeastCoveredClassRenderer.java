/*
 * Table renderer configured from this class's resources that also registers a script applying
 * trunctext to the .trunc-text elements inside its own panel.
 */
package com.welremex.quickbuild.plugin.report.jacoco.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class LeastCoveredClassRenderer extends TableRenderer {

	private static final long serialVersionUID = 1L;

	public LeastCoveredClassRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(LeastCoveredClassRenderer.class);
		setScript("$('#$panelId .trunc-text').trunctext();");
	}
}
