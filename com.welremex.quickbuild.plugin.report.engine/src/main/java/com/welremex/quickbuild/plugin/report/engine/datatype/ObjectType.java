/*
 * Stores arbitrary objects as XStream XML text in VARCHAR columns for the OBJECT data type.
 * fromString and asString are the XML pair. asDbObject writes the XML form, and both fromDbObject
 * variants read a string back and deserialize it.
 */
package com.welremex.quickbuild.plugin.report.engine.datatype;

import com.google.common.base.Strings;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.plugin.report.engine.annotation.NodeType;
import com.welremex.quickbuild.plugin.report.engine.exception.DatabaseException;
import com.welremex.quickbuild.plugin.report.engine.exception.TypeCastException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

public class ObjectType extends AbstractDataType {
    private static final long serialVersionUID = 1L;

    public ObjectType() {
        super(NodeType.ELEMENT);
    }

    @Override
    public Object fromString(String text, String pattern, Locale locale) {
        if (Strings.isNullOrEmpty(text)) {
            return null;
        }

        return VersionedDocument.xstream.fromXML(text);
    }

    @Override
    public String asString(Object value, String pattern, Locale locale) {
        Object obj = typeCast(value);
        if (obj == null) {
            return null;
        } else {
            return VersionedDocument.xstream.toXML(obj);
        }
    }

    @Override
    public Object typeCast(Object from) {
        if (from == null) {
            return null;
        } else if (getReturnedClass().isAssignableFrom(from.getClass())) {
            return from;
        } else if (from instanceof String) {
            return fromString((String) from);
        } else {
            throw new TypeCastException(from, this);
        }
    }

    @Override
    public String getDefaultPattern() {
        return null;
    }

    @Override
    public Class<?> getReturnedClass() {
        return Object.class;
    }

    @Override
    public String getSqlType() {
        return "VARCHAR";
    }

    @Override
    public Object asDbObject(Object original) {
        // Running the value through typeCast first maps null to SQL NULL. Any other value is
        // stored as the text asString produces.
        Object obj = typeCast(original);
        if (obj == null) {
            return null;
        }

        return asString(obj);
    }

    public Object fromDbObject(Object original) {
        // The argument must be a String or null, since any other type fails this cast with
        // ClassCastException.
        String text = (String) original;
        return fromString(text);
    }

    @Override
    public String getType() {
        return "OBJECT";
    }

    @Override
    public Object fromDbObject(ResultSet rs, String columnName) {
        try {
            String text = rs.getString(columnName);
            return fromString(text);
        } catch (SQLException e) {
            throw new DatabaseException("Retrieve column " + columnName + " with data type " + this + " failed.", e);
        }
    }
}
