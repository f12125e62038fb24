/*
 * Serializes every type PlainProvider does not take to and from XML with the shared XStream
 * instance, and steps aside when the media type is exactly application/json. On the way out,
 * elements carrying a secret attribute are masked for callers who are neither backend nor admin.
 * On the way in, masked elements are stripped before unmarshalling, so a round-tripped document
 * does not replace stored secrets with the mask text.
 */
package com.welremex.quickbuild.rest.providers;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.sun.jersey.core.provider.AbstractMessageReaderWriterProvider;
import com.thoughtworks.xstream.io.xml.Dom4JReader;
import com.thoughtworks.xstream.io.xml.Dom4JWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.hibernate.collection.spi.PersistentCollection;

@Provider
@Produces(MediaType.APPLICATION_XML)
@Consumes(MediaType.WILDCARD)
public class XmlProvider extends AbstractMessageReaderWriterProvider<Object> {

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// Both type and subtype must match for the JSON exclusion: application/json is refused,
		// while application/xml or a wildcard type is accepted.
		return !PlainProvider.isApplicable(type) 
				&& (!mediaType.getType().equals(MediaType.APPLICATION_JSON_TYPE.getType()) 
							|| !mediaType.getSubtype().equals(MediaType.APPLICATION_JSON_TYPE.getSubtype()));
	}
	
	@Override
	public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
		// The body is read fully into a string and parsed through VersionedDocument. Its wrapped
		// dom4j document is what gets filtered and unmarshalled.
		Document dom = VersionedDocument.fromXML(IOUtils.toString(entityStream, "UTF-8")).getWrapped();
		// a secret sent back masked is left out, so that the saving resource keeps the stored value
		for (Node node: dom.selectNodes("//*[@secret='mask']"))
			node.detach();
		return VersionedDocument.xstream.unmarshal(new Dom4JReader(dom));
	}

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return !PlainProvider.isApplicable(type) && 
				(!mediaType.getType().equals(MediaType.APPLICATION_JSON_TYPE.getType()) 
							|| !mediaType.getSubtype().equals(MediaType.APPLICATION_JSON_TYPE.getSubtype()));
	}

	@Override
	public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, 
			MultivaluedMap<String, Object> httpHeaders,  OutputStream entityStream) throws IOException, WebApplicationException {
		Document dom = DocumentHelper.createDocument();
		// A Hibernate persistent collection is first copied into a plain ArrayList, so XStream
		// marshals the elements rather than the Hibernate wrapper type.
		if (t instanceof PersistentCollection && t instanceof Collection)
			t = new ArrayList<Object>((Collection<?>) t);
		VersionedDocument.xstream.marshal(t, new Dom4JWriter(dom));
		// Masking runs on the DOM after marshalling. Each element with a secret attribute gets
		// secret="mask" and its text replaced by five asterisks, which is the marker readFrom
		// looks for.
		if (!Context.isBackend() && !SecurityHelper.isAdmin()) {
			for (Node node: dom.selectNodes("//*[@secret]")) {
				Element element = (Element) node;
				element.addAttribute("secret", "mask");
				element.setText("*****");
			}
		}
		
		try {
			OutputFormat format = new OutputFormat();
			format.setEncoding("UTF-8");
			format.setIndent(true);
			format.setNewlines(true);
			// Output is indented UTF-8, and any failure while writing is rethrown unchecked
			// through ExceptionUtils.
			new XMLWriter(entityStream, format).write(dom);
		} catch (Exception e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
	}
	
}
