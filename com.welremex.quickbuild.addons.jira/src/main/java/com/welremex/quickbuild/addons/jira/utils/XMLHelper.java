/*
 * Reads typed values out of dom4j nodes, where a path is an XPath when it contains '/' and
 * otherwise an attribute or child element name, and parses XML from streams or files with DTD
 * loading and external entities turned off. The typed getters all go through getString, so blank
 * text and missing nodes count as absent and fall back to the caller's default.
 */
package com.welremex.quickbuild.addons.jira.utils;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.routines.DateValidator;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Util methods to handle XML.
 *
 */
public class XMLHelper {
    /**
     * Has no time zone part, so parsed times are read in the JVM's default time zone.
     */
    private static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Any '/' marks an XPath, so "a/b" and "./x" are evaluated as expressions while "name" is
     * looked up directly.
     */
    private static boolean isXPath(String path) {
        if (path.indexOf('/') >= 0) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Get text from element by specified name. 
     * 
     * @param defaultValue value used if text of specified name is null
     */
    public static String getString(Node node, String path, String defaultValue) {
        // A null node gives null even when a default is supplied.
        if (node == null)
            return null;

        String value = null;
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            if (isXPath(path)) {
                value = node.valueOf(path);
            } else {
                // A simple name is tried first as an attribute of the element and only then as a
                // child element, so the attribute wins when both exist.
                Element element = (Element) node;
                if (element.attribute(path) != null) {
                    value = element.attributeValue(path);
                } else {
                    element = element.element(path);
                    if (element != null) {
                        value = element.getText();
                    }
                }
            }
        } else if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            // For attribute nodes and other node types the path is ignored and the node's own text
            // is returned.
            value = node.getStringValue();
        } else {
            value = node.getText();
        }

        // Blank text, including whitespace only, counts as absent.
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        } else {
            return value;
        }
    }
    
    public static String getString(Node node, String name) {
        return getString(node, name, null);
    }

    /**
     * A present value other than "true", in any case, yields false; only a missing one yields
     * defaultValue.
     */
    public static Boolean getBoolean(Node node, String name, Boolean defaultValue) {
        String strValue = getString(node, name, null);
        if (strValue == null) {
            return defaultValue;
        } else {
            return Boolean.valueOf(strValue);
        }
    }

    /**
     * Present but non-numeric text throws NumberFormatException rather than returning the default;
     * the same holds for getLong and getDouble.
     */
    public static Integer getInt(Node node, String name, Integer defaultValue) {
        String strValue = getString(node, name, null);
        if (strValue == null) {
            return defaultValue;
        } else {
        		return Integer.valueOf(strValue);
        }
    }

    public static Long getLong(Node node, String name, Long defaultValue) {
        String strValue = getString(node, name, null);
        if (strValue == null) {
            return defaultValue;
        } else {
        		return Long.valueOf(strValue);
        }
    }

    public static Double getDouble(Node node, String name, Double defaultValue) {
        String strValue = getString(node, name, null);
        if (strValue == null) {
            return defaultValue;
        } else {
        		return Double.valueOf(strValue);
        }
    }
    
    /**
     * A missing value yields the enum's first constant; present text must match a constant name
     * exactly, or Enum.valueOf throws IllegalArgumentException.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T extends Enum> T getEnum(Node node, String path, Class<T> cls) {
        String str = getString(node, path);
        if (str == null) {
            return cls.getEnumConstants()[0];
        } else{ 
        		return (T)Enum.valueOf(cls, str);
        }
    }
    
    /**
     * Creates a new SimpleDateFormat on each call because one instance shared across threads can
     * corrupt its parse state.
     */
    private static DateFormat getISO8601Format() {
    		return new SimpleDateFormat(ISO8601_FORMAT);
    }

    /**
     * Parse date string in iso8601 format.
     * 
     * @return date parsed from specified string. <code>null</code> will be returned if invalid iso8601 string is specified.
     */
    public static Date parseISO8601Date(String str) {
        try {
            // DateFormat.parse reads from the start and ignores any text after the match, such as
            // a fraction or zone suffix.
            return getISO8601Format().parse(str);
        } catch (ParseException e) {
            return null;
        }
    }
    
    public static Date getDate(Node node, String path) {
        return getDate(node, path, null);
    }
    
    /**
     * A blank value gives null; without a format the ISO-8601 parser is used, otherwise
     * commons-validator's DateValidator, which returns null when the text does not fit the format.
     */
    public static Date getDate(Node node, String path, String format) {
        String str = getString(node, path);
        if (StringUtils.isBlank(str)) {
            return null;
        } else if (StringUtils.isEmpty(format)) {
            return parseISO8601Date(str);
        } else {
            DateValidator validator = DateValidator.getInstance();
            return validator.validate(str, format);
        }
    }
    
    public static Document readXML(InputStream in) {
        SAXReader reader = new SAXReader();
        try {
            // Validation, external DTD loading and external entity expansion are turned off before
            // reading, so the parser does not fetch resources named in the document.
            reader.setValidation(false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            return reader.read(in);
        } catch (DocumentException e) {
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        } finally {
            // The stream is closed here whether parsing succeeds or fails, so callers need not
            // close it.
            IOUtils.closeQuietly(in);
        }
    }
    
    /**
     * Uses the same reader setup as the stream variant and reads through the file's URL; checked
     * parse and URL errors are rethrown as RuntimeException.
     */
    public static Document readXML(File file) {
        SAXReader reader = new SAXReader(false);
        try {
            reader.setValidation(false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return reader.read(file.toURI().toURL());
        } catch (DocumentException e) {
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }
}
