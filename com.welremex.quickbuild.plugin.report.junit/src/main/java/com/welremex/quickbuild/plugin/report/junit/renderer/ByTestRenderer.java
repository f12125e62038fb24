/*
 * Table renderer whose column and layout settings all come from the class resource that
 * initFromClassResource loads for ByTestRenderer.
 */
package com.welremex.quickbuild.plugin.report.junit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class ByTestRenderer extends TableRenderer {
	
	private static final long serialVersionUID = 1L;
	
	public ByTestRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(ByTestRenderer.class);
	}
}
