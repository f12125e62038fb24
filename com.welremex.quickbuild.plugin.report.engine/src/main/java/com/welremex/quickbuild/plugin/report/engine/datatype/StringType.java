/*
 * Passes text through unchanged for the STRING data type and maps it to VARCHAR columns. The
 * collection types use it as their fallback item type.
 */
package com.welremex.quickbuild.plugin.report.engine.datatype;

import com.welremex.quickbuild.plugin.report.engine.exception.DatabaseException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

public class StringType extends AbstractDataType {
    private static final long serialVersionUID = 1L;

    @Override
    public Object fromString(String text, String pattern, Locale locale) {
        // Returns the text as is, ignoring pattern and locale. Empty text stays empty rather than
        // becoming null, unlike the numeric types.
        return text;
    }

    @Override
    public String asString(Object value, String pattern, Locale locale) {
        if (value == null) {
            return null;
        } else {
            return value.toString();
        }
    }

    @Override
    public Object typeCast(Object from) {
        if (from == null) {
            return null;
        } else if (from instanceof String) {
            return from;
        } else {
            // Any non-string value becomes its toString form, so 42 becomes "42".
            return from.toString();
        }
    }

    @Override
    public String getDefaultValue() {
        return "";
    }

    @Override
    public String getDefaultPattern() {
        return null;
    }

    @Override
    public Class<?> getReturnedClass() {
        return String.class;
    }

    @Override
    public String getSqlType() {
        return "VARCHAR";
    }

    @Override
    public Object asDbObject(Object original) {
        // Values are written to the VARCHAR column as their toString form, with null kept as SQL
        // NULL.
        return typeCast(original);
    }

    @Override
    public String getType() {
        return "STRING";
    }

    @Override
    public Object fromDbObject(ResultSet rs, String columnName) {
        try {
            return rs.getString(columnName);
        } catch (SQLException e) {
            throw new DatabaseException("Retrieve column " + columnName + " with data type " + this + " failed.", e);
        }
    }
}
