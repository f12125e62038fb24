/*
 * Converts 64-bit long values between text, Java objects and JDBC BIGINT columns for the LONG data
 * type, which IdType extends. Parsing tries Long.valueOf, then BigDecimal for scientific notation,
 * then a locale-aware BigDecimal validator. Formatting uses the Commons Validator long routines
 * when a pattern is given.
 */
package com.welremex.quickbuild.plugin.report.engine.datatype;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.exception.DatabaseException;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.apache.commons.validator.routines.BigDecimalValidator;
import org.apache.commons.validator.routines.LongValidator;

public class LongType extends AbstractNumericType {
    private static final long serialVersionUID = 1L;

    @Override
    public Object fromString(String text, String pattern, Locale locale) {
        if(Strings.isNullOrEmpty(text)) {
            return null;
        } else if("NaN".equalsIgnoreCase(text)) {
            // Text "NaN", in any case, maps to 0 rather than null.
            return 0L;
        } else {
            if(Strings.isNullOrEmpty(pattern)) {
                try {
                    return Long.valueOf(text);
                } catch (NumberFormatException e) {
                    // for scientific notation.
                    try {
                        // Covers text like "2.5E4", giving 25000. Fractional parts are dropped, so
                        // "7.8" gives 7.
                        return new BigDecimal(text).longValue();
                    } catch (NumberFormatException e1) {
                    }
                }
            }

            // Reached with a non-empty pattern, or when both plain parses failed. A null result
            // from the validator means the text could not be read, and it is returned as null.
            Number number = BigDecimalValidator.getInstance().validate(text, pattern, locale);
            if (number != null) {
                return number.longValue();
            } else {
                return null;
            }
        }
    }

    @Override
    public Long getDefaultValue() {
        return 0L;
    }

    @Override
    public String asString(Object value, String pattern, Locale locale) {
        Long l = typeCast(value);
        if (l == null) {
            return null;
        }

        if(Strings.isNullOrEmpty(pattern)) {
            return l.toString();
        } else {
            return LongValidator.getInstance().format(l, pattern, locale);
        }
    }

    @Override
    public Long typeCast(Object from) {
        Number number = toNumber(from);
        if (number == null) {
            return null;
        } else {
            return number.longValue();
        }
    }

    @Override
    public String getDefaultPattern() {
        return "#,###";
    }

    @Override
    public Class<?> getReturnedClass() {
        return Long.class;
    }

    @Override
    public String getSqlType() {
        return "BIGINT";
    }

    @Override
    public String getType() {
        return "LONG";
    }

    @Override
    public Object fromDbObject(ResultSet rs, String columnName) {
        try {
            // getLong returns 0 for SQL NULL, so wasNull is needed to tell a missing value from a
            // stored 0.
            long value = rs.getLong(columnName);
            return rs.wasNull() ? null : value;
        } catch (SQLException e) {
            throw new DatabaseException("Retrieve column " + columnName + " with data type " + this + " failed.", e);
        }
    }
}
