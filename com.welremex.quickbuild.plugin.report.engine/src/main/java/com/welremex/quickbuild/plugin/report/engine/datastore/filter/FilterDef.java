/*
 * Describes a filter that can be stored as XML and turned into a Filter, either directly or with a
 * map of parameters, and reports whether it needs evaluating.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore.filter;

import com.welremex.quickbuild.plugin.report.engine.extensionpoint.TypedObject;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.XMLSerializable;

import java.util.Map;

public interface FilterDef extends TypedObject, XMLSerializable {

	public abstract String getColumn();

	public abstract Filter toFilter();

	public abstract Filter toFilter(Map<String, Object> params);

	public abstract boolean isNeedEvaluate();

}
