/*
 * Converts simple values (primitives, their wrappers, strings, enums and dates) between Java
 * objects and text/plain HTTP bodies for Jersey. The static type test decides which classes this
 * provider takes, and XmlProvider calls the same test to refuse them, so each type goes to only
 * one of the two. Reading parses the first line of the body. Writing emits toString text, except
 * for dates, which travel as epoch milliseconds in both directions.
 */
package com.welremex.quickbuild.rest.providers;

import com.welremex.quickbuild.QuickbuildException;
import com.sun.jersey.core.provider.AbstractMessageReaderWriterProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Date;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

@Provider
@Produces(MediaType.TEXT_PLAIN)
@Consumes(MediaType.WILDCARD)
public class PlainProvider extends AbstractMessageReaderWriterProvider<Object> {

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return isApplicable(type);
	}

	/**
	 * Shared with XmlProvider, so adding a type here also removes it from XML handling.
	 */
	public static boolean isApplicable(Class<?> type) {
		return type.isPrimitive() || type.isEnum() 
				|| type == Long.class || type == Date.class || type == Integer.class 
				|| type == Boolean.class || type == Float.class || type == Double.class 
				|| type == Byte.class || type == String.class || type == Short.class 
				|| type == Character.class;
	}
	
	@Override
	public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, 
			MediaType mediaType, MultivaluedMap<String, String> httpHeaders, 
			InputStream entityStream) throws IOException, WebApplicationException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(entityStream, "UTF-8"));
		// Only the first line of the body is used. An empty body yields null: the String branch
		// returns it, Boolean gives false, and the other branches throw.
		String string = reader.readLine();
		
		Class t = (Class) type;
		
		if (type.isEnum()) {
			// Needs the exact constant name, which matches what writeTo sends unless the enum
			// overrides toString.
			return Enum.valueOf(t, string);
		} else if (t == Date.class) {
			return new Date(Long.valueOf(string));
		} else if (t == String.class) {
			return string;
		} else if (t == int.class || t == Integer.class) {
			return Integer.valueOf(string);
		} else if (t == long.class || t == Long.class) {
			return Long.valueOf(string);
		} else if (t == boolean.class || t == Boolean.class) {
			return Boolean.valueOf(string);
		} else if (t == byte.class || t == Byte.class) {
			return Byte.valueOf(string);
		} else if (t == short.class || t == Short.class) {
			return Short.valueOf(string);
		} else if (t == float.class || t == Float.class) {
			return Float.valueOf(string);
		} else if (t == double.class || t == Double.class) {
			return Double.valueOf(string);
		} else if (t == char.class || t == Character.class) {
			// Takes the first character only, so "abc" reads as 'a'. An empty line throws here.
			return string.charAt(0);
		} else {
			throw new QuickbuildException("Unrecognized type: " + t.getName());
		}
	}

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return isApplicable(type);
	}

	@Override
	public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, 
			MultivaluedMap<String, Object> httpHeaders,  OutputStream entityStream) throws IOException, WebApplicationException {
		// A date is sent as its millisecond count, e.g. "1500" for a time 1.5 seconds after the
		// epoch, which readFrom turns back into an equal Date.
		if (t instanceof Date) 
			entityStream.write(String.valueOf(((Date) t).getTime()).getBytes("UTF-8"));
		else 
			entityStream.write(t.toString().getBytes("UTF-8"));
	}
	
}
