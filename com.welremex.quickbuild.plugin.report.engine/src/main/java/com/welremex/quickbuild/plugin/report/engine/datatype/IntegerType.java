/*
 * Converts 32-bit integer values between text, Java objects and JDBC INT columns for the INTEGER
 * data type. fromString tries plain and scientific parsing before a locale-aware BigDecimal
 * validation. asString formats with the Commons Validator integer routines when a pattern is
 * given, and typeCast narrows whatever toNumber yields with intValue.
 */
package com.welremex.quickbuild.plugin.report.engine.datatype;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.exception.DatabaseException;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Locale;

import org.apache.commons.validator.routines.BigDecimalValidator;
import org.apache.commons.validator.routines.IntegerValidator;

public class IntegerType extends AbstractNumericType {
    private static final long serialVersionUID = 1L;

    @Override
    public Integer getDefaultValue() {
        return 0;
    }

    @Override
    public Object fromString(String text, String pattern, Locale locale) {
        if(Strings.isNullOrEmpty(text)) {
            return null;
        } else if ("NaN".equalsIgnoreCase(text)) {
            return 0;
        } else {
            if(Strings.isNullOrEmpty(pattern)) {
                try {
                    return Integer.valueOf(text);
                } catch (NumberFormatException e) {
                    // for scientific notation.
                    try {
                        // Handles text such as "1e3", which Integer.valueOf rejects, giving 1000.
                        // Fractions are truncated, so "1.9" gives 1, and values beyond int range
                        // wrap as intValue does.
                        return new BigDecimal(text).intValue();
                    } catch (NumberFormatException e1) {
                    }
                }
            }

            // Reached with a pattern, or with no pattern when both plain parses failed. The
            // validator parses by pattern and locale and returns null for text it cannot read, and
            // this method passes that null on.
            Number number = BigDecimalValidator.getInstance().validate(text, pattern, locale);
            if (number != null) {
                return number.intValue();
            } else {
                return null;
            }
        }
    }

    @Override
    public String asString(Object value, String pattern, Locale locale) {
        Integer i = typeCast(value);
        if (i == null) {
            return null;
        }

        if(Strings.isNullOrEmpty(pattern)) {
            return i.toString();
        } else {
            return IntegerValidator.getInstance().format(i, pattern, locale);
        }
    }

    @Override
    public Integer typeCast(Object from) {
        Number number = toNumber(from);
        if (number == null) {
            return null;
        } else {
            return number.intValue();
        }
    }

    @Override
    public String getDefaultPattern() {
        return "#,###";
    }

    @Override
    public Class<?> getReturnedClass() {
        return Integer.class;
    }

    @Override
    public String getSqlType() {
        return "INT";
    }

    @Override
    public String getType() {
        return "INTEGER";
    }

    @Override
    public Object fromDbObject(ResultSet rs, String columnName) {
        try {
            // getInt returns 0 for SQL NULL, so wasNull decides between null and a real 0.
            int value = rs.getInt(columnName);
            return rs.wasNull() ? null : value;
        } catch (SQLException e) {
            throw new DatabaseException("Retrieve column " + columnName + " with data type " + this + " failed.", e);
        }
    }
    
    public static void main(String[] argv) throws ParseException{
        System.out.println(Math.round((DecimalFormat.getInstance(Locale.GERMANY).parse("19,9").doubleValue())));
    }
}
