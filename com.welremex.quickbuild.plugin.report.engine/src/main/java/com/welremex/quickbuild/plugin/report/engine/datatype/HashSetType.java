/*
 * Implements the SET collection data type, holding items in an insertion-ordered LinkedHashSet and
 * converting it to and from delimited CSV text or XStream XML. typeCast turns sets, collections,
 * arrays and strings into a Set, and asString and fromString are the matching text pair. Both rely
 * on the inherited delimiter and item type, and fall back to the STRING type when no item type is
 * set. Any non-XML pattern acts as a suffix: asString appends it to every item, and fromString
 * strips the same number of characters from every token.
 */
package com.welremex.quickbuild.plugin.report.engine.datatype;

import com.google.common.base.Strings;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.plugin.report.engine.exception.TypeCastException;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.plugin.report.engine.util.csv.CSVEscape;
import com.welremex.quickbuild.plugin.report.engine.util.csv.CSVParser;

import java.io.StringWriter;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class HashSetType extends AbstractCollectionType {
    private static final long serialVersionUID = 1L;

    public HashSetType() {
    }

    public HashSetType(DataType itemType) {
        super(itemType);
    }

    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Set typeCast(Object from) {
        if (from == null) {
            return null;
        } else if (from instanceof Set) {
            // An existing Set is returned as the same instance, not copied, so later changes by
            // the caller show through.
            return (Set) from;
        } else if (from instanceof Collection) {
            Set set = getDefaultValue();
            Collection<?> c = (Collection<?>) from;
            set.addAll(c);
            return set;
        } else if (from.getClass().isArray()) {
            Object[] array = (Object[]) from;
            Set set = getDefaultValue();
            for (Object each : array) {
                set.add(itemType.typeCast(each));
            }

            return set;
        } else if (from instanceof String) {
            return (Set) fromString((String) from, null);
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
        return Set.class;
    }

    @Override
    public String getType() {
        return "SET";
    }

    @Override
    public String asString(Object value, String pattern, String itemPattern, Locale locale) {
        if (value == null) {
            return null;
        }

        Set set = typeCast(value);
        // An empty set yields null, the same as a null value, so fromString of the result gives
        // null rather than an empty set.
        if (set.isEmpty()) {
            return null;
        } else if ("XML".equalsIgnoreCase(pattern)) {
            return VersionedDocument.xstream.toXML(set);
        }

        DataType itemType = getItemType();
        if (itemType == null) {
            itemType = DataTypes.STRING;
        }
        StringWriter writer = new StringWriter();

        int i = 0;
        for (Object v : set) {
            String text = itemType.asString(v, itemPattern, locale);
            // With pattern "%" and items 1 and 2, this writes 1% and 2% separated by the
            // delimiter, each escaped for CSV. fromString later removes one trailing character
            // from each token.
            if (pattern != null) {
                text = text + pattern;
            }
            CSVEscape.escapeCSV(writer, text, delimiter);

            // Do not add an extra delimiter after the last item
            if (i + 1 < set.size()) {
                writer.write(delimiter);
            }

            i++;
        }

        return writer.toString();
    }

    @Override
    public Set getDefaultValue() {
        return new LinkedHashSet();
    }

    @Override
    public Object fromString(String text, String pattern, String itemPattern, Locale locale) {
        if (Strings.isNullOrEmpty(text)) {
            return null;
        } else if ("XML".equalsIgnoreCase(pattern)) {
            return VersionedDocument.xstream.fromXML(text);
        } else {
            CSVParser parser = new CSVParser(delimiter);
            List<String> strArray = parser.tokenize(text);
            Set list = getDefaultValue();
            DataType it = itemType;
            if (it == null) {
                it = DataTypes.STRING;
            }

            for (String s : strArray) {
                String real;
                if (pattern != null) {
                    // Removes as many trailing characters as the pattern has, so token "12%" with
                    // pattern "%" gives "12". A token shorter than the pattern makes substring
                    // throw.
                    real = s.substring(0, s.length() - pattern.length());
                } else {
                    real = s;
                }
                Object value = it.fromString(real, itemPattern, locale);
                list.add(value);
            }

            return list;
        }
    }

}
