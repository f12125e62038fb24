/*
 * Table renderer set up for test results: it sets the CSS class "velocity" and uses
 * FailedTestScript.js, loaded from beside this class, as its script.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.xunit;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

public class AbstractTestRenderer extends TableRenderer {

	private static final long serialVersionUID = 1L;
	
	public AbstractTestRenderer(ReportCategory category){
		super(category);
		setCss("velocity");
		String template = ReportHelper.readClassResource(AbstractTestRenderer.class, "FailedTestScript.js");
		setScript(template);
	}
}
