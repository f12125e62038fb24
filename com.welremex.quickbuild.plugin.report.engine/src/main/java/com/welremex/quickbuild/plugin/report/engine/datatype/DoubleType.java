/*
 * Converts double values between Java objects, text and a DOUBLE column, widening any number the
 * parent's conversion yields. Unpatterned text uses Double.valueOf and Double.toString, while
 * patterned text goes through the commons-validator double routine.
 */
package com.welremex.quickbuild.plugin.report.engine.datatype;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.exception.DatabaseException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.apache.commons.validator.routines.DoubleValidator;

public class DoubleType extends AbstractNumericType
{

	private static final long serialVersionUID = 1L;

	@Override
	public Object fromString(String str, String pattern, Locale locale)
	{
        if(Strings.isNullOrEmpty(str))
            return null;
        if(Strings.isNullOrEmpty(pattern))
            return Double.valueOf(str);
        else
            return DoubleValidator.getInstance().validate(str, pattern, locale);
	}

	@Override
	public String asString(Object value, String pattern, Locale locale)
	{
		Double d = typeCast(value);
		// NaN and the infinities yield null like a missing value and never reach the formatter, so
		// 1.0/0 prints nothing.
		if (d == null || d.isNaN() || d.isInfinite())
			return null;
        if(Strings.isNullOrEmpty(pattern))
            return d.toString();
        else
            return DoubleValidator.getInstance().format(d, pattern, locale);
	}

	@Override
	public Double getDefaultValue()
	{
		return 0.0d;
	}

	@Override
	public Double typeCast(Object from)
	{
		Number n = toNumber(from);
		if (n == null)
			return null;
		else
			return n.doubleValue();
	}

	@Override
	public String getDefaultPattern()
	{
		return "#,##0.00";
	}

	@Override
	public Class<?> getReturnedClass()
	{
		return Double.class;
	}

	@Override
	public String getSqlType()
	{
		return "DOUBLE";
	}

	@Override
	public String getType() {
		return "DOUBLE";
	}

    @Override
    public Object fromDbObject(ResultSet rs, String columnName) {
        try {
            // getDouble returns 0.0 for SQL NULL, so wasNull is checked to read a null column back
            // as null.
            double d = rs.getDouble(columnName);
            return rs.wasNull() ? null : d;
        } catch (SQLException e) {
        	throw new DatabaseException("Retrieve column " + columnName + " with data type " + this + " failed.", e);
        }
    }
}
