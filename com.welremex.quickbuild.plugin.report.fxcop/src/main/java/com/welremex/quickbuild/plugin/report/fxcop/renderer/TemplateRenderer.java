/*
 * Shared table renderer base. Its constructor passes TemplateRenderer.class rather than
 * getClass(), so subclasses also load these template resources first.
 */
package com.welremex.quickbuild.plugin.report.fxcop.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class TemplateRenderer extends TableRenderer {

	private static final long serialVersionUID = 1L;

	public TemplateRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(TemplateRenderer.class);
	}

}
