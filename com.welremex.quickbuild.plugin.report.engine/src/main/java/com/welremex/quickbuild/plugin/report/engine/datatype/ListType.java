/*
 * Implements the LIST collection data type over an ArrayList, converting lists to and from
 * delimited CSV text or XStream XML. typeCast accepts lists, other collections, arrays and
 * strings, and its two-argument form passes a pattern through to string parsing. A non-XML pattern
 * is a per-item suffix that asString appends and fromString strips by length, while itemPattern is
 * handed to the item type for each element.
 */
package com.welremex.quickbuild.plugin.report.engine.datatype;

import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.plugin.report.engine.exception.TypeCastException;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.plugin.report.engine.util.csv.CSVEscape;
import com.welremex.quickbuild.plugin.report.engine.util.csv.CSVParser;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class ListType extends AbstractCollectionType {
    private static final long serialVersionUID = 1L;

    public ListType() {
    }

    public ListType(DataType itemType) {
        super(itemType);
    }

    @Override
    public List typeCast(Object from) {
        return typeCast(from, null);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public List typeCast(Object from, String pattern) {
        if (from == null) {
            return null;
        } else if (from instanceof List) {
            // An existing List is returned as the same instance, so the caller and this type share
            // it.
            return (List) from;
        } else if (from instanceof Collection) {
            Collection c = (Collection) from;
            List list = getDefaultValue();
            // Elements of other collections are copied as they are, without item type conversion,
            // unlike the array branch below.
            list.addAll(c);

            return list;
        } else if (from.getClass().isArray()) {
            Object[] array = (Object[]) from;
            List list = getDefaultValue();
            for (Object each : array) {
                list.add(itemType.typeCast(each));
            }

            return list;
        } else if (from instanceof String) {
            return (List) fromString((String) from, pattern);
        } else {
            throw new TypeCastException(from, this);
        }
    }

    @Override
    public List getDefaultValue() {
        return new ArrayList();
    }

    @Override
    public String getDefaultPattern() {
        return null;
    }

    @Override
    public Class<?> getReturnedClass() {
        return List.class;
    }

    @Override
    public String getType() {
        return "LIST";
    }

    @Override
    public String asString(Object value, String pattern, String itemPattern, Locale locale) {
        if (value == null) {
            return null;
        }

        List list = typeCast(value, pattern);
        // The XML check runs before the empty check. An empty list in XML mode therefore gives an
        // XML document, while in CSV mode it gives null.
        if ("XML".equalsIgnoreCase(pattern)) {
            return VersionedDocument.xstream.toXML(list);
        } else if (list.isEmpty()) {
            return null;
        }

        DataType itemType = getItemType();
        if (itemType == null) {
            // Without a declared item type, the type is looked up from the first element and then
            // applied to every element, so all elements are formatted by that one type.
            itemType = DataTypes.getDataType(list.get(0));
        }

        StringWriter writer = new StringWriter();
        for (int i = 0; i < list.size(); i++) {
            Object v = list.get(i);
            String text = itemType.asString(v, itemPattern, locale);
            if (pattern != null) {
                text = text + pattern;
            }
            CSVEscape.escapeCSV(writer, text, delimiter);
            if (i + 1 < list.size()) {
                writer.write(delimiter);
            }
        }

        return writer.toString();
    }

    @Override
    public List fromString(String text, String pattern, String itemPattern, Locale locale) {
        if (StringUtils.isEmpty(text)) {
            return null;
        } else if ("XML".equalsIgnoreCase(pattern)) {
            return (List) VersionedDocument.xstream.fromXML(text);
        } else {
            CSVParser parser = new CSVParser(delimiter);
            DataType type = getItemType();
            if (type == null) {
                // Parsing falls back to STRING when no item type is set, whereas asString looks
                // the type up from the first element. An untyped list of numbers therefore comes
                // back as strings.
                type = DataTypes.STRING;
            }
            List<String> strArray = parser.tokenize(text);
            List list = new ArrayList();
            for (String s : strArray) {
                String real;
                if (pattern != null) {
                    // Token "5ms" with pattern "ms" becomes "5" before item parsing. A token
                    // shorter than the pattern makes substring throw.
                    real = s.substring(0, s.length() - pattern.length());
                } else {
                    real = s;
                }
                Object value = type.fromString(real, itemPattern, locale);
                list.add(value);
            }

            return list;
        }
    }
}
