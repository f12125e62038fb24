/*
 * Binds the Level enum to EnumType through the superclass constructor and reports the type name
 * "LEVEL".
 */
package com.welremex.quickbuild.plugin.report.engine.commons;

import com.welremex.quickbuild.plugin.report.engine.datatype.EnumType;

public class LevelType extends EnumType {

	private static final long serialVersionUID = 1L;

	public LevelType() {
		super(Level.class);
	}

	@Override
	public String getType() {
		return "LEVEL";
	}

}
