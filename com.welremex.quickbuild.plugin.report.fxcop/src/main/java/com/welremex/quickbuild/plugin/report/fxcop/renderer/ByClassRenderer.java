/*
 * TemplateRenderer table whose template resources load first, then initFromLocal adjusts the
 * settings for this view.
 */
package com.welremex.quickbuild.plugin.report.fxcop.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

public class ByClassRenderer extends TemplateRenderer {

	private static final long serialVersionUID = 1L;

	public ByClassRenderer(ReportCategory category) {
		super(category);
		initFromLocal();
	}

}
