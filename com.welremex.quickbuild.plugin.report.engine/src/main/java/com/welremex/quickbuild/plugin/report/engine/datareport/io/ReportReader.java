/*
 * Typed reader that produces a DataReport from a resource; close is declared with no throws
 * clause, so callers need not catch checked exceptions.
 */
package com.welremex.quickbuild.plugin.report.engine.datareport.io;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ResourceReader;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.TypedObject;

public interface ReportReader extends ResourceReader<DataReport>, TypedObject {

	@Override
	void close();

}
