/*
 * Table renderer that calls initFromClassResource with TemplateRenderer.class. Subclasses such as
 * ByFileRenderer run this call first and then make their own call with their own class.
 */
package com.welremex.quickbuild.plugin.report.pmd.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class TemplateRenderer extends TableRenderer {

	private static final long serialVersionUID = 1L;

	public TemplateRenderer(ReportCategory category) {
		super(category);
		this.initFromClassResource(TemplateRenderer.class);
	}

}
