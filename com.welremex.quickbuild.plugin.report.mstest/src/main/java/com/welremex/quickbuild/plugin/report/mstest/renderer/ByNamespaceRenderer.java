/*
 * A table renderer configured only through initFromClassResource with ByNamespaceRenderer; nothing
 * else is changed from TableRenderer.
 */
package com.welremex.quickbuild.plugin.report.mstest.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class ByNamespaceRenderer extends TableRenderer {

	private static final long serialVersionUID = 1L;

	public ByNamespaceRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(ByNamespaceRenderer.class);
	}

}
