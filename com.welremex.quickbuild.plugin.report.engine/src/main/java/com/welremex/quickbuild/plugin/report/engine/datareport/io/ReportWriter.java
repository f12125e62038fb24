/*
 * Typed writer that emits a DataReport to a resource; close is declared with no throws clause, so
 * callers need not catch checked exceptions.
 */
package com.welremex.quickbuild.plugin.report.engine.datareport.io;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ResourceWriter;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.TypedObject;

public interface ReportWriter extends ResourceWriter<DataReport>, TypedObject {

	@Override
	void close();

}
