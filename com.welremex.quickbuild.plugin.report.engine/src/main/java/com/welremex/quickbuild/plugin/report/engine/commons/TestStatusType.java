/*
 * Binds the TestStatus enum to EnumType through the superclass constructor and reports the type
 * name "TEST_STATUS".
 */
package com.welremex.quickbuild.plugin.report.engine.commons;

import com.welremex.quickbuild.plugin.report.engine.datatype.EnumType;

public class TestStatusType extends EnumType {

	private static final long serialVersionUID = 1L;

	public TestStatusType() {
		super(TestStatus.class);
	}

	@Override
	public String getType() {
		return "TEST_STATUS";
	}

}
