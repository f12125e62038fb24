/*
 * Table renderer configured from resources bound to this class, read only after the TableRenderer
 * constructor has received the category.
 */
package com.welremex.quickbuild.plugin.report.fxcop.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class TopIssuedClassRenderer extends TableRenderer {

	private static final long serialVersionUID = 1L;

	public TopIssuedClassRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(TopIssuedClassRenderer.class);
	}
	
}
