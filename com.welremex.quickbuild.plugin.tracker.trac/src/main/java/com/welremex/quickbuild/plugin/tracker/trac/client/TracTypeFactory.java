package com.welremex.quickbuild.plugin.tracker.trac.client;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.validator.routines.DateValidator;
import org.apache.ws.commons.util.NamespaceContextImpl;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcController;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.parser.DateParser;
import org.apache.xmlrpc.parser.TypeParser;
import org.apache.xmlrpc.serializer.TypeSerializer;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class TracTypeFactory extends TypeFactoryImpl {

	public TracTypeFactory(XmlRpcController pController) {
		super(pController);
	}

	protected DateFormat getDateFormat() {
		// A fresh instance is made per call, since SimpleDateFormat is not thread-safe. Times
		// are parsed in GMT, matching the dates written by the serializer.
		DateFormat format = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}

	@Override
	public TypeParser getParser(XmlRpcStreamConfig pConfig, 
			NamespaceContextImpl pContext, String pURI, String pLocalName) {
		// Parse datetime values with our own date format
		if ("dateTime.iso8601".equals(pLocalName)) {
			return new DateParser(getDateFormat()); 
		} else {
			return super.getParser(pConfig, pContext, pURI, pLocalName);
		}
	}

	@Override
	public TypeSerializer getSerializer(XmlRpcStreamConfig pConfig, Object pObject) throws SAXException {
		// Serialize dates with our own serializer, formatted in GMT
		if (pObject instanceof Date) {
			return new DateSerializer();
		} else {
			return super.getSerializer(pConfig, pObject);
		} 
	}

	class DateSerializer extends org.apache.xmlrpc.serializer.DateSerializer {
		public DateSerializer() {
			// The null format is never used, because write is overridden below.
			super(null);
		}

		public void write(ContentHandler pHandler, Object pObject) throws SAXException {
			// A null or non-Date value is written as an empty dateTime element.
			String str = "";
			if (pObject != null && pObject instanceof Date) {
				// Written in GMT with unpadded hour, minute and second, for example 08:05:09
				// becomes 8:5:9.
				str = DateValidator.getInstance().format(pObject, "yyyyMMdd'T'H:m:s", TimeZone.getTimeZone("GMT"));
			}
			write(pHandler, "dateTime.iso8601", str);
		}
	}
}
