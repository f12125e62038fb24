/*
 * Shows long values as data sizes. Only the "DEFAULT" pattern formats a value through
 * Data.formatBytes and turns null into an empty string; any other pattern falls back to LongType's
 * formatting.
 */
package com.welremex.quickbuild.plugin.report.engine.datatype;

import com.google.common.base.Objects;
import com.welremex.quickbuild.plugin.report.engine.util.quantity.Data;

import java.util.Locale;

public class DataSizeType extends LongType {

	private static final long serialVersionUID = 1L;

	@Override
	public String asString(Object value, String pattern, Locale locale) {
        if(!Objects.equal(pattern, getDefaultPattern()))
            return super.asString(value, pattern, locale);
        if(value == null)
        	return "";
        else
        	return Data.formatBytes(((Number)value).doubleValue());
	}

	@Override
	public String getDefaultPattern() {
		return "DEFAULT";
	}

	@Override
	public String getType() {
		return "DATA_SIZE";
	}
}
