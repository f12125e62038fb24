/*
 * Static helpers over dom4j and StAX that read typed values from XML nodes, parse and pretty-print
 * documents, detect a file's encoding and root version attribute, copy @Alias-annotated fields of
 * typed objects to and from elements, and rewrite namespaces. The typed getters all go through
 * getString, which treats a path containing '/' as XPath and otherwise checks an attribute first,
 * then a child element. Text is converted to values through DataTypes. Both parser factories turn
 * off loading of external DTDs and entities. reflectionToXML and reflectionFromXML walk the same
 * annotated fields and derive node names the same way.
 */
package com.welremex.quickbuild.plugin.report.engine.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.AbstractTypedXMLObject;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.XMLSerializable;
import com.welremex.quickbuild.util.BeanUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.wicket.util.io.IOUtils;
import org.apache.wicket.util.io.XmlReader;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public final class XMLHelper {

	private XMLHelper() {
	}

	private static boolean isXPath(String path) {
		if (path.indexOf('/') >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * A null node gives null, not defaultValue. For a plain name, an attribute wins over a child
	 * element: with <item name="a"><name>b</name></item> and path "name" the result is "a".
	 */
	public static String getString(Node node, String path, String defaultValue) {
		if (node == null) {
			return null;
		}
	
		String value = null;
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			// 如果有/字符则表示是xpath
			if (isXPath(path)) {
				// A non-matching XPath yields an empty string, which the blank check below turns
				// into defaultValue.
				value = node.valueOf(path);
			} else {
				Element element = (Element) node;
				// 首先查询属性
				if (element.attribute(path) != null) {
					value = element.attributeValue(path);
				} else {
					// 查询子节点
					element = element.element(path);
					if (element != null) {
						// element() finds the first child with that name, so only the first of
						// several same-named children is read.
						value = element.getText();
					}
				}
			}
			break;
		case Node.ATTRIBUTE_NODE:
			value = node.getStringValue();
			break;
		default:
			value = node.getText();
		}
	
		// Whitespace-only text also falls back to defaultValue, but a non-blank value is returned
		// untrimmed.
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
	 * Splits on commas, trims each piece and drops empty ones, so " a, ,b " gives ["a", "b"]. A
	 * missing or blank value gives defaultValue.
	 */
	public static String[] getStringArray(Node node, String path, String[] defaultValue) {
		String strValue = getString(node, path);
		if (StringUtils.isEmpty(strValue)) {
			return defaultValue;
		}
	
		return Iterables.toArray(
				Splitter.on(',').omitEmptyStrings().trimResults().split(strValue), String.class);
	}

	public static String[] getStringArray(Node node, String path) {
		return getStringArray(node, path, new String[0]);
	}

	/**
	 * The default applies only when the value is missing or blank. Any other text is handed to the
	 * BOOLEAN data type, so how malformed text is handled is up to that converter.
	 */
	public static Boolean getBoolean(Node node, String name, Boolean defaultValue) {
		String strValue = getString(node, name, null);
		if (strValue == null) {
			return defaultValue;
		}
		return (Boolean) DataTypes.BOOLEAN.fromString(strValue, null, null);
	}

	/**
	 * Same pattern as getBoolean: null from getString selects the default, and conversion is
	 * delegated to the INTEGER data type.
	 */
	public static Integer getInt(Node node, String name, Integer defaultValue) {
		String strValue = getString(node, name, null);
		if (strValue == null) {
			return defaultValue;
		}
		return (Integer) DataTypes.INTEGER.fromString(strValue, null, null);
	}

	public static Long getLong(Node node, String name, Long defaultValue) {
		String strValue = getString(node, name, null);
		if (strValue == null) {
			return defaultValue;
		}
		return (Long) DataTypes.LONG.fromString(strValue, null, null);
	}

	/**
	 * Boxes the primitive default and delegates, so callers can pass a literal such as 0L.
	 */
	public static Long getLong(Node node, String name, long defaultValue) {
		return getLong(node, name, Long.valueOf(defaultValue));
	}

	public static Double getDouble(Node node, String name, double defaultValue) {
		return getDouble(node, name, Double.valueOf(defaultValue));
	}

	public static Double getDouble(Node node, String name, Double defaultValue) {
		String strValue = getString(node, name, null);
		if (strValue == null) {
			return defaultValue;
		}
		return (Double) DataTypes.DOUBLE.fromString(strValue, null, null);
	}

	/**
	 * A missing or blank value yields the first declared constant, never null. Otherwise
	 * Enum.valueOf needs an exact, case-sensitive constant name and throws
	 * IllegalArgumentException for anything else.
	 */
	public static <T extends Enum> T getEnum(Node node, String path, Class<T> cls) {
		String strValue = getString(node, path);
		if (strValue == null) {
			return cls.getEnumConstants()[0];
		}

		return (T) Enum.valueOf(cls, strValue);
	}

	/**
	 * Always evaluates the path as XPath, with no slash test and no null check on node. Only an
	 * empty result selects the default, so whitespace-only text reaches the converter chosen for
	 * clazz.
	 */
	private static <T> T getXPathValue(Node node, String xpath, T defaultValue, Class<T> clazz) {
		String strValue = node.valueOf(xpath);
		if (StringUtils.isEmpty(strValue)) {
			return defaultValue;
		}

		DataType dataType = DataTypes.getDataType(clazz);
		return (T) dataType.fromString(strValue);
	}

	public static int getIntOfXPath(Node node, String xpath) {
		// The numeric variants default to zero so the unboxing below cannot see null, while
		// getStringOfXPath returns null when nothing matches.
		return getXPathValue(node, xpath, 0, Integer.class).intValue();
	}

	public static long getLongOfXPath(Node node, String xpath) {
		return getXPathValue(node, xpath, 0l, Long.class).longValue();
	}

	public static String getStringOfXPath(Node node, String xpath) {
		return getXPathValue(node, xpath, null, String.class);
	}

	public static double getDoubleOfXPath(Node node, String xpath) {
		return getXPathValue(node, xpath, 0d, Double.class).doubleValue();
	}

	/**
	 * Validation is off, the external DTD is not loaded, and external general and parameter
	 * entities are not resolved. encoding may be null, as readXML(String) passes. setFeature
	 * throws SAXException if the underlying parser does not recognise a feature.
	 */
	public static SAXReader createSAXReader(String encoding) throws SAXException {
		SAXReader reader = new SAXReader();
		reader.setEncoding(encoding);
		reader.setValidation(false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// do not resolve external entities
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return reader;
	}

	/**
	 * The stream is closed in the finally block whether parsing succeeds or fails, so callers must
	 * not reuse it. Checked parser exceptions are rethrown unchecked. The encoding used is
	 * recorded on the returned document.
	 */
	public static Document readXML(InputStream in, String encoding) {
		Preconditions.checkNotNull(in, "The input stream should not be null.");

		try {
			SAXReader reader = createSAXReader(encoding);
			Document doc = reader.read(in);
			doc.setXMLEncoding(encoding);
			return doc;
		} catch (DocumentException e) {
			throw Throwables.propagate(e);
		} catch (SAXException e) {
			throw Throwables.propagate(e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	public static Document readXML(InputStream in) {
		return readXML(in, "UTF-8");
	}

	/**
	 * The file is opened twice: once by getEncoding to detect its encoding, then again to parse
	 * with that encoding.
	 */
	public static Document readXML(File file) {
		String encoding = XMLHelper.getEncoding(file);

		try {
			return readXML(new FileInputStream(file), encoding);
		} catch (FileNotFoundException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Parses from a character reader, so no byte encoding is needed and there is no stream to
	 * close.
	 */
	public static Document readXML(String xml) {
		try {
			SAXReader reader = createSAXReader(null);
			return reader.read(new StringReader(xml));
		} catch (DocumentException e) {
			throw Throwables.propagate(e);
		} catch (SAXException e) {
			throw Throwables.propagate(e);
		}
	}

	public static void writeXML(Document doc, OutputStream out) {
		XMLWriter writer = null;
		try {
			// Output is always pretty-printed UTF-8, whatever encoding the document was read with.
			OutputFormat outformat = OutputFormat.createPrettyPrint();
			outformat.setEncoding("UTF-8");
			writer = new XMLWriter(out, outformat);
			writer.write(doc);
			writer.flush();
		} catch (UnsupportedEncodingException e) {
			throw Throwables.propagate(e);
		} catch (IOException e) {
			throw Throwables.propagate(e);
		} finally {
			// A failure while closing the writer is swallowed so that the caller's stream is still
			// closed below. The caller's stream is closed even on success.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
			IOUtils.closeQuietly(out);
		}
	}

	public static void writeXML(Document doc, File file) {
		try {
			// FileOutputStream truncates an existing file before writing.
			writeXML(doc, new FileOutputStream(file));
		} catch (FileNotFoundException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Builds a new factory on each call, with external entity support switched off.
	 */
	public static XMLInputFactory getXMLInputFactory() {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// do not resolve external entities
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		return factory;
	}

	public static XMLEventReader createXMLEventReader(InputStream in) {
		try {
			// Decodes as UTF-8 regardless of the encoding the file declares.
			return getXMLInputFactory().createXMLEventReader(in, "UTF-8");
		} catch (XMLStreamException e) {
			throw Throwables.propagate(e);
		}
	}

	public static String readDocumentVersion(File xmlFile) {
		return readDocumentVersion(xmlFile, "version");
	}

	/**
	 * Asks Wicket's XmlReader for the encoding it detects and falls back to "UTF-8" when none is
	 * reported. Both streams are closed on every path.
	 */
	public static String getEncoding(File xmlFile) {
		FileInputStream fileIn = null;
		XmlReader reader = null;
		try {
			fileIn = new FileInputStream(xmlFile);
			reader = new XmlReader(fileIn, null);

			String encoding = reader.getEncoding();
			if (Strings.isNullOrEmpty(encoding)) {
				encoding = "UTF-8";
			}
			return encoding;
		} catch (IOException e) {
			throw Throwables.propagate(e);
		} finally {
			IOUtils.closeQuietly(fileIn);
			IOUtils.closeQuietly(reader);
		}
	}

	/**
	 * Looks only at the first start element, the root. It returns the value of its unqualified
	 * attribute versionQName, or null if the root lacks it or there is no root. For example,
	 * <report version="2"> gives "2". Any failure is rethrown unchecked.
	 */
	public static String readDocumentVersion(File xmlFile, String versionQName) {
		InputStream in = null;
		XMLEventReader reader = null;
		try {
			in = new FileInputStream(xmlFile);
			reader = createXMLEventReader(in);
			XMLEvent event = null;
			while (reader.hasNext()) {
				// peek lets the loop test the event type before consuming it, and each branch
				// consumes exactly one event.
				event = reader.peek();
				if (!event.isStartElement()) {
					reader.nextEvent();
					continue;
				}
				StartElement element = reader.nextEvent().asStartElement();

				Attribute attr = element.getAttributeByName(new QName(versionQName));
				if (attr == null) {
					// break rather than continue stops at the root, so attributes of deeper
					// elements are never considered.
					break;
				}

				return attr.getValue();
			}
			return null;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			IOUtils.closeQuietly(in);
			if (reader != null) {
				try {
					reader.close();
				} catch (XMLStreamException e) {
					throw Throwables.propagate(e);
				}
			}
		}

	}

	public static Element reflectionToXML(AbstractTypedXMLObject object, Element node) {
		Class cls = object.getClass();

		if (node == null) {
			node = DocumentHelper.createElement(object.getElementName());
		}

		List<Field> fields = BeanUtils.getFields(cls);
		for (Field field : fields) {
			Alias alias = field.getAnnotation(Alias.class);
			if (alias == null) {
				continue;
			}

			Class fieldClass = field.getType();

			// 默认属性xml节点名称与field名称相同
			String nodeName = field.getName();
			if (alias != null && !StringUtils.isEmpty(alias.name())) {
				nodeName = alias.name();
			}

			Object value = null;
			try {
				// PropertyUtils goes through the getter, so an annotated field needs a readable
				// property. Failures are rethrown unchecked.
				value = PropertyUtils.getProperty(object, field.getName());
			} catch (Exception e) {
				throw Throwables.propagate(e);
			}
			if (value == null) {
				continue;
			}

			if (value instanceof XMLSerializable) {
				// A nested serializable value adds its own subtree, and the alias name and type
				// are not used for it.
				node.add((((XMLSerializable) value).toXML()));
				continue;
			}

			String text = null;
			if (value instanceof Enum) {
				text = ((Enum) value).name();
			} else {
				DataType dataType = DataTypes.getDataType(fieldClass);
				text = dataType.asString(value, null);
			}

			// 如果相应值为空，则采用属性注解中的默认值
			if (StringUtils.isEmpty(text)) {
				// The fallback is applied before the switch, so an ELEMENT field still gets a
				// child element even when both the value and alias.empty() are empty.
				text = alias.empty();
			}

			switch (alias.type()) {
			case ELEMENT: {
				Element fieldElement = node.addElement(nodeName);
				if (alias.data()) {
					fieldElement.addCDATA(text);
				} else {
					fieldElement.setText(text);
				}
				break;
			}
			case ATTRIBUTE: {
				// An attribute is left out entirely rather than written as name="".
				if (!StringUtils.isEmpty(text)) {
					node.addAttribute(nodeName, text);
				}
				break;
			}
			}
		}

		return node;
	}

	/**
	 * 把node的属性根据Alias的定义填充到object的属性中
	 */
	public static void reflectionFromXML(AbstractTypedXMLObject object, Element node) {
		// A null node leaves the object unchanged.
		if (node == null) {
			return;
		}

		Class cls = object.getClass();

		List<Field> fields = BeanUtils.getFields(cls);
		for (Field field : fields) {
			Alias alias = field.getAnnotation(Alias.class);
			if (alias == null) {
				continue;
			}

			Class fieldClass = field.getType();

			// 默认属性xml节点名称与属性名称相同
			String nodeName = field.getName();
			if (alias != null && !StringUtils.isEmpty(alias.name())) {
				nodeName = alias.name();
			}

			Object value = null;
			if (XMLSerializable.class.isAssignableFrom(fieldClass)) {
				// The concrete type comes from the "type" value of this node, not of the child. If
				// no matching child element exists, the freshly created object is still assigned.
				String type = getString(node, "type");
				AbstractTypedXMLObject typedObject = (AbstractTypedXMLObject) TypedObjects
						.createTypedObject(type, fieldClass);
				Element subNode = node.element(typedObject.getElementName());
				if (subNode != null) {
					typedObject.fromXML(subNode);
				}
				value = typedObject;
			} else {
				// alias.empty() serves as the default for blank text. If that is empty too, the
				// field keeps its current value.
				String strValue = XMLHelper.getString(node, nodeName, alias.empty());
				if (StringUtils.isEmpty(strValue)) {
					continue;
				}
				strValue = strValue.trim();

				if (fieldClass.isArray()) {
					// Always builds a String[], split and trimmed as in getStringArray.
					String[] array = Iterables.toArray(
							Splitter.on(",").trimResults().omitEmptyStrings().split(strValue), String.class);
					value = array;
				} else if (Enum.class.isAssignableFrom(fieldClass)) {
					if (!StringUtils.isEmpty(strValue)) {
						value = Enum.valueOf(fieldClass, strValue);
					}
				} else {
					// Any other field type is converted by the DataType registered for it.
					value = DataTypes.getDataType(fieldClass).fromString(strValue, null, null);
				}
			}
			if (value == null) {
				continue;
			}

			// Writes the field directly, bypassing setters, unlike reflectionToXML which reads
			// through getters. The previous accessibility is restored after a successful set.
			try {
				boolean old = field.isAccessible();
				field.setAccessible(true);
				field.set(object, value);
				field.setAccessible(old);
			} catch (Exception e) {
				throw Throwables.propagate(e);
			}
		}
	}

	/**
	 * Runs only when the root has a namespace. It strips namespaces from the root's content, while
	 * the root element itself keeps its namespace.
	 */
	public static void fixNamespaces(Document doc) {
		Element root = doc.getRootElement();
		if (root.getNamespace() != Namespace.NO_NAMESPACE) {
			removeNamespaces(root.content());
		}
	}

	public static void setNamespace(Element elem, Namespace ns) {
		// Keeps the local and qualified names and swaps only the namespace.
		elem.setQName(org.dom4j.QName.get(elem.getName(), ns, elem.getQualifiedName()));
	}

	public static void removeNamespaces(Element elem) {
		setNamespaces(elem, Namespace.NO_NAMESPACE);
	}

	public static void removeNamespaces(List<Node> nodes) {
		setNamespaces(nodes, Namespace.NO_NAMESPACE);
	}

	public static void setNamespaces(Element elem, Namespace ns) {
		setNamespace(elem, ns);
		setNamespaces(elem.content(), ns);
	}

	/**
	 * Attribute entries get the namespace directly, and element entries recurse through their
	 * whole subtree. Text and other node types are left untouched.
	 */
	public static void setNamespaces(List<Node> nodes, Namespace ns) {
		Node child = null;
		for (int i = 0; i < nodes.size(); i++) {
			child = nodes.get(i);
			if (child.getNodeType() == Node.ATTRIBUTE_NODE) {
				((org.dom4j.Attribute) child).setNamespace(ns);
			}
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				setNamespaces((Element) child, ns);
			}
		}
	}
}
