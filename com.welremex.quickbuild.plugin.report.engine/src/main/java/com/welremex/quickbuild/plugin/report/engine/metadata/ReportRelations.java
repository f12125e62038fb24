package com.welremex.quickbuild.plugin.report.engine.metadata;

import java.util.ArrayList;

/**
 * Stores the relations in a data model(the set of all the report meta data).
 *
 */
public class ReportRelations extends ArrayList<ReportRelation> {

	/**
	 * Adds nothing to ArrayList. The fixed ID keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;

}
