/*
 * Contract for a step that folds a list of data rows into a ReportStats summary; as TypedObject
 * and XMLSerializable, implementations also carry a type and an XML form.
 */
package com.welremex.quickbuild.plugin.report.engine.datareport;

import com.welremex.quickbuild.plugin.report.engine.extensionpoint.TypedObject;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.XMLSerializable;

import java.util.List;

public interface ReportStatsEvaluator extends TypedObject, XMLSerializable {

	void evaluate(List<DataRow> rows, ReportStats stats);

}
