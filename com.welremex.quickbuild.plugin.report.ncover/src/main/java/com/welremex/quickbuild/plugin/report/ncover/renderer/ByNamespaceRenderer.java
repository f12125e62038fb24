/*
 * Coverage table renderer for the by-namespace breakdown, set up first from its own class resource
 * and then from templateRenderer.xml.
 */
package com.welremex.quickbuild.plugin.report.ncover.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

public class ByNamespaceRenderer extends AbstractCoverageRenderer {

	private static final long serialVersionUID = 1L;

	public ByNamespaceRenderer(ReportCategory category) {
		super(category);
		this.initFromClassResource(ByNamespaceRenderer.class);
		this.initFromStream(ByNamespaceRenderer.class, "templateRenderer.xml");
	}
}
