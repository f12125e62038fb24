/*
 * A typed object that performs a single action through execute.
 */
package com.welremex.quickbuild.plugin.report.engine.extensionpoint;

public interface ReportAction extends TypedObject {
	void execute();
}
