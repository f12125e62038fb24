/*
 * Coverage table renderer for the by-class breakdown, set up first from its own class resource and
 * then from the templateRenderer.xml stream.
 */
package com.welremex.quickbuild.plugin.report.ncover.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

public class ByClassRenderer extends AbstractCoverageRenderer {

	private static final long serialVersionUID = 1L;

	public ByClassRenderer(ReportCategory category) {
		super(category);
		this.initFromClassResource(ByClassRenderer.class);
		this.initFromStream(ByClassRenderer.class, "templateRenderer.xml");
	}
}
