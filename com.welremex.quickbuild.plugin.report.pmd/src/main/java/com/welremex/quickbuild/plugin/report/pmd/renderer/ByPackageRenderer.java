/*
 * Renderer for a PMD report category. TemplateRenderer's constructor calls initFromClassResource
 * first, and then this one calls it again with ByPackageRenderer.class.
 */
package com.welremex.quickbuild.plugin.report.pmd.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

public class ByPackageRenderer extends TemplateRenderer {

	private static final long serialVersionUID = 1L;

	public ByPackageRenderer(ReportCategory category) {
		super(category);
		this.initFromClassResource(ByPackageRenderer.class);
	}

}
