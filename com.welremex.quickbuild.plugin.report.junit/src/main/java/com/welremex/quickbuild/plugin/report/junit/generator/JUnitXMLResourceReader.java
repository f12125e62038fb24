/*
 * Parses a JUnit XML file into a dom4j Document from StAX events, using a customised reader that
 * trims the document as it is built. Elements named properties or property are kept only as empty
 * shells. Text in system-out and system-err longer than the plugin's max setting is cut to its
 * tail. doRead opens the file, runs the reader, then passes the result to XMLHelper.fixNamespaces.
 */
package com.welremex.quickbuild.plugin.report.junit.generator;

import com.google.common.collect.ImmutableSet;
import com.welremex.quickbuild.plugin.report.engine.generator.reader.XMLResourceReader;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;
import com.welremex.quickbuild.plugin.report.junit.PluginSetting;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.STAXEventReader;

public class JUnitXMLResourceReader extends XMLResourceReader {
	/**
	 * Element names whose content is dropped while reading.
	 */
	static final Set<String> IGNORED = ImmutableSet.of("properties", "property");

	static class JUnitReader extends STAXEventReader {
		final DocumentFactory factory = DocumentFactory.getInstance();
		
		/**
		 * Read when each reader is created, so every doRead picks up the current setting.
		 */
		final int maxBytes = PluginSetting.getMaxBytes();
		
		/**
		 * STAXEventReader takes no comment or DTD: comments are kept and a DTD is passed over, as
		 * the SAX reader does.
		 */
		@Override
		public Node readNode(XMLEventReader eventReader) throws XMLStreamException {
			int type = eventReader.peek().getEventType();
			if (type == XMLStreamConstants.COMMENT)
				return readComment(eventReader);
			if (type == XMLStreamConstants.DTD) {
				eventReader.nextEvent();
				return readNode(eventReader);
			}
			return super.readNode(eventReader);
		}
		
		@Override
		public Element readElement(XMLEventReader eventReader)
		    throws XMLStreamException {
			Element elem = super.readElement(eventReader);
			String name = elem.getName();
			// The whole subtree has already been parsed by super.readElement. It is then replaced
			// by a new element carrying only the same qualified name, which loses its attributes
			// and children.
			if (IGNORED.contains(name)) {
				return factory.createElement(elem.getQName());
			} else {
				if (elem.getName().equals("system-out") 
					|| elem.getName().equals("system-err")) {
					String text = elem.getText();
					// Length is counted in chars, and the tail is kept. With a limit of 5,
					// "abcdefgh" becomes "defgh".
					if (text != null && text.length() > maxBytes) {
						// keep only the tail of the system out/err
						text = text.substring(text.length() - maxBytes);
						elem.setText(text);
					}
				}
				return elem;
			}
		}
	
	}
	
	@Override
	protected Document doRead(File xmlFile) {
		try (InputStream is = new FileInputStream(xmlFile)) {
			Document doc = new JUnitReader().readDocument(XMLHelper.getXMLInputFactory().createXMLEventReader(is));
			XMLHelper.fixNamespaces(doc);
			return doc;
		} catch (IOException | XMLStreamException e) {
			// Parse and IO errors surface as unchecked exceptions; try-with-resources closes the
			// stream either way.
			throw new RuntimeException(e);
		}
	}
	
}
