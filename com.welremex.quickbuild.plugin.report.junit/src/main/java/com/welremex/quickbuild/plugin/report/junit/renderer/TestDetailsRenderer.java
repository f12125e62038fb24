/*
 * Test renderer that adds a TestDetailsColumn and the "velocity junit" CSS classes to the base
 * AbstractTestRenderer.
 */
package com.welremex.quickbuild.plugin.report.junit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.xunit.AbstractTestRenderer;

public class TestDetailsRenderer extends AbstractTestRenderer {
	
	private static final long serialVersionUID = 1L;
	
	public TestDetailsRenderer(ReportCategory category) {
		super(category);
		setCss("velocity junit");
		addColumn(new TestDetailsColumn(this));
		
		// Appends to the inherited script a call to showAll() and hides p.gotop elements in the
		// grid, with $gridId left as literal text.
		StringBuffer sb = new StringBuffer(getScript());
		sb.append(";showAll();$('#$gridId p.gotop').hide();");
		setScript(sb.toString());
	}
	
}
