/*
 * Describes a value drawn from a fixed set of names, given either by a Java enum class or by a
 * plain list of strings, and stores it as VARCHAR text. With an enum class, text becomes its
 * constant and constants are written by name(); without one, values stay strings. The names can
 * come from a constructor or from an XML node, and toXML writes them back as a comma-joined values
 * attribute.
 */
package com.welremex.quickbuild.plugin.report.engine.datatype;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.exception.DatabaseException;
import com.welremex.quickbuild.plugin.report.engine.exception.ParseException;
import com.welremex.quickbuild.plugin.report.engine.exception.TypeCastException;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;
import com.welremex.quickbuild.util.ExceptionUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

public class EnumType extends AbstractDataType {

	private static final long serialVersionUID = 1L;

	/**
	 * When set, enumValues holds the toString texts of its constants, and parsing yields constants
	 * of this class.
	 */
	private Class enumClass;
	
	private String[] enumValues;

	public EnumType() {
	}

	public EnumType(String[] values) {
		this.enumValues = values;
	}
	
	public EnumType(Class enumClass) {
		this.enumValues = getEnumConstants(enumClass);
		this.enumClass = enumClass;
	}
	
	@Override
	public void fromXML(Element node) {
		super.fromXML(node);
		// XML fills the type only when no constructor already supplied a class or values, so a
		// preset type is not overwritten.
		if(this.enumClass == null && this.enumValues ==null) {
			String clazz = XMLHelper.getString(node, "enumClass");				
			enumValues = XMLHelper.getStringArray(node, "values");
			// An enumClass entry takes precedence: the values list read just before is replaced by
			// that class's constants.
			if(!Strings.isNullOrEmpty(clazz)) {
				try {
					enumClass = Class.forName(clazz);
					enumValues = getEnumConstants(enumClass);
				} catch (ClassNotFoundException e) {
					throw ExceptionUtils.wrapAsUnchecked(e);
				}
			}
			if(enumValues.length <= 0)
				throw new ParseException("For 'enum' data type, either 'enumClass' or 'values' should be defined.");
		}
	}

	static String[] getEnumConstants(Class enumClass) {
        // Uses toString rather than name(), so an enum that overrides toString lists those texts
        // here, while asString writes name().
        Object[] values = enumClass.getEnumConstants();
        List<String> list = Lists.newArrayList();
        for (Object each : values) {
        	list.add(each.toString());
        }
        return Iterables.toArray(list, String.class);
    }
	
	public String[] getValues() {
		return enumValues;
	}
	
	@Override
	public Object fromString(String str, String pattern, Locale locale) {
		if (Strings.isNullOrEmpty(str))
			return null;
		
		if (enumClass != null)
			return Enum.valueOf(enumClass, str);
		else
			return str;
	}

	@Override
	public String asString(Object value, String pattern, Locale locale) {
        if(value == null)
            return null;
        else if(value instanceof String)
            return (String) value;
        else if(enumClass != null && enumClass.isAssignableFrom(value.getClass()))
            return ((Enum)value).name();
        else
            throw new TypeCastException(value, this);
	}

	@Override
	public Object typeCast(Object from) {
        if(from == null)
            return null;
        else if(from instanceof String)
            return fromString((String) from);
        else if(enumClass != null && enumClass.isAssignableFrom(from.getClass()))
            return from;
        else
            throw new TypeCastException(from, this);
	}

	@Override
	public String getDefaultPattern() {
		return null;
	}

	@Override
	public Class<?> getReturnedClass() {
        return Enum.class;
	}

	@Override
	public String getSqlType() {
        return "VARCHAR";
	}
	
    @Override
    public Object asDbObject(Object original) {
    	return asString(original);
    }

    public Object fromDbObject(Object original) {
    	return fromString((String)original);
    }

	@Override
	public String getType() {
		return "ENUM";
	}

	@Override
	public void toXML(Element node) {
		super.toXML(node);
		// The names are joined into a comma list, so the values A, B and C become "A,B,C".
		node.addAttribute("values", Joiner.on(',').join(getValues()));
	}

    @Override
    public Object fromDbObject(ResultSet rs, String columnName) {
        try {
            String str = rs.getString(columnName);
            // typeCast turns the column text into a constant when an enum class is known, and a
            // null column stays null.
            return typeCast(str);
        } catch (SQLException e) {
        	throw new DatabaseException("Retrieve column " + columnName + " with data type " + this + " failed.", e);
        }
    }
}
