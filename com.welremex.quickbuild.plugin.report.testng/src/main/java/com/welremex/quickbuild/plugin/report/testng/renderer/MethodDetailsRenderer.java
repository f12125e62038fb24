/*
 * Test renderer that shows rows through MethodDetailsColumn and extends the script it inherits.
 */
package com.welremex.quickbuild.plugin.report.testng.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.xunit.AbstractTestRenderer;

public class MethodDetailsRenderer extends AbstractTestRenderer{
	private static final long serialVersionUID = 1L;

	public MethodDetailsRenderer(ReportCategory category) {
		super(category);
		addColumn(new MethodDetailsColumn(this));
		// The added code follows a semicolon so it runs as its own statement after the inherited
		// script; it calls showAll() and hides the grid's p.gotop elements.
		StringBuffer sb = new StringBuffer(getScript());
		sb.append(";").append("showAll();")
		  .append("$('#$gridId p.gotop').hide();");
		setScript(sb.toString());
	}

}
