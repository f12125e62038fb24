/*
 * Report action that adds generate alongside the inherited execute.
 */
package com.welremex.quickbuild.plugin.report.engine.extensionpoint;

public interface ReportGenerator extends ReportAction {

	void generate();
}
