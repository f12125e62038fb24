/*
 * Converts single-precision float values between text, Java objects and JDBC columns for the FLOAT
 * data type, which SQL stores as REAL. Text parsing and formatting use plain Float conversion when
 * no pattern is given and the Commons Validator float routines otherwise. Object conversion goes
 * through the inherited toNumber before narrowing to float.
 */
package com.welremex.quickbuild.plugin.report.engine.datatype;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.exception.DatabaseException;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.apache.commons.validator.routines.FloatValidator;

public class FloatType extends AbstractNumericType {
    private static final long serialVersionUID = 1L;

    @Override
    public Float getDefaultValue() {
        return 0.0f;
    }

    @Override
    public Object fromString(String text, String pattern, Locale locale) {
        if (Strings.isNullOrEmpty(text)) {
            return null;
        }

        // Only a null pattern takes the plain-parse path. An empty but non-null pattern goes to
        // the validator, which returns null when the text does not match.
        if (pattern == null) {
            try {
                return Float.valueOf(text);
            } catch (NumberFormatException e) {
                // If BigDecimal also rejects the text, the NumberFormatException it throws is not
                // caught and reaches the caller.
                return new BigDecimal(text).floatValue();
            }
        } else {
            return FloatValidator.getInstance().validate(text, pattern, locale);
        }
    }

    @Override
    public String asString(Object value, String pattern, Locale locale) {
        Float f = typeCast(value);
        if (f == null) {
            return null;
        }

        if(Strings.isNullOrEmpty(pattern)) {
            return f.toString();
        } else {
            return FloatValidator.getInstance().format(f, pattern, locale);
        }
    }
    
    @Override
    public Float typeCast(Object from) {
        Number n = toNumber(from);
        if (n == null) {
            return null;
        } else {
            return n.floatValue();
        }
    }

    @Override
    public String getDefaultPattern() {
        return "#,##0.00";
    }

    @Override
    public Class<?> getReturnedClass() {
        return Float.class;
    }

    @Override
    public String getSqlType() {
        return "REAL";
    }

    @Override
    public String getType() {
        return "FLOAT";
    }

    @Override
    public Object fromDbObject(ResultSet rs, String columnName) {
        try {
            // getFloat returns 0 for SQL NULL, so wasNull is checked right after it to return null
            // rather than 0.0.
            float value = rs.getFloat(columnName);
            return rs.wasNull() ? null : value;
        } catch (SQLException e) {
            throw new DatabaseException("Retrieve column " + columnName + " with data type " + this + " failed.", e);
        }
    }
}
