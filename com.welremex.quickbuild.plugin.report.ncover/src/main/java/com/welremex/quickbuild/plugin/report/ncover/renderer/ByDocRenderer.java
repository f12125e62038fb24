/*
 * Coverage table renderer for the by-document breakdown, set up first from its own class resource
 * and then from templateRenderer.xml.
 */
package com.welremex.quickbuild.plugin.report.ncover.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

public class ByDocRenderer extends AbstractCoverageRenderer {

	private static final long serialVersionUID = 1L;

	public ByDocRenderer(ReportCategory category) {
		super(category);
		this.initFromClassResource(ByDocRenderer.class);
		this.initFromStream(ByDocRenderer.class, "templateRenderer.xml");
	}
}
