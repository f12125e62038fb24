/*
 * Base for typed objects stored as XML elements, with fields copied to and from the element by
 * XMLHelper through reflection. The init methods read an XML resource found beside a class and
 * load its root element through fromXML.
 */
package com.welremex.quickbuild.plugin.report.engine.extensionpoint;

import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class AbstractTypedXMLObject implements TypedObject,
		XMLSerializable {
	private static final long serialVersionUID = 1L;

	public abstract String getElementName();

	@Override
	public void fromXML(Element node) {
		reflectionReadFromNode(node);
	}

	@Override
	public Element toXML() throws ReportException {
		Element element = DocumentHelper.createElement(getElementName());
		// Empty type records the class name; type DEFAULT in any case writes no type attribute;
		// any other type goes under the type attribute.
		if (StringUtils.isEmpty(getType()))
			element.addAttribute(XMLConstants.ATTR_CLASS_NAME, getClass().getName());
		else if (!getType().equalsIgnoreCase("DEFAULT"))
			element.addAttribute(XMLConstants.ATTR_TYPE_NAME, getType());
		reflectionWriteToNode(element);
		return element;
	}

	protected void reflectionReadFromNode(Element node) {
		XMLHelper.reflectionFromXML(this, node);
	}

	protected void reflectionWriteToNode(Element node) {
		XMLHelper.reflectionToXML(this, node);
	}

	public void initFromStream(Class<?> clazz, String resourceName) {
		InputStream in = clazz.getResourceAsStream(resourceName);
		if (in == null)
			throw new ReportException("File " + resourceName + " not exists");
		Document doc = XMLHelper.readXML(in);
		fromXML(doc.getRootElement());
	}

	public void initFromClassResource(Class<?> clazz) {
		// Class Foo loads Foo.xml, resolved relative to Foo's package.
		initFromStream(clazz, clazz.getSimpleName() + ".xml");
	}

	public void initFromLocal() {
		initFromClassResource(getClass());
	}
}
