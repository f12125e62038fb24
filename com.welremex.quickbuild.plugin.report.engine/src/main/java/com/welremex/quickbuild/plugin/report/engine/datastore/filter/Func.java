/*
 * Pairs an operator's display name with the SQL operator it renders.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore.filter;

public interface Func {

	String getDisplayName();

	String getSqlOp();

}
