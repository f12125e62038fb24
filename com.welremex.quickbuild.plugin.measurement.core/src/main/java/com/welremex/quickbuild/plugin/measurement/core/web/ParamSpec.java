/*
 * Builds Wicket page parameters from strings, URL-encoding each in UTF-8 by position, and decode
 * reverses that for one value, returning null unchanged.
 */
package com.welremex.quickbuild.plugin.measurement.core.web;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.wicket.request.mapper.parameter.PageParameters;

public class ParamSpec {
	
	public static final String ACTIVE_NODES_TAB = "nodes";

	public static String decode(String param) {
		if (param != null) {
			try {
				return URLDecoder.decode(param, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// Every Java platform must support UTF-8, so this wrapper is not expected to run.
				throw new RuntimeException(e);
			}
		} else {
			return param;
		}			
	}
	
	public static PageParameters of(String... params) {
		PageParameters pageParameters = new PageParameters();
		for (int i=0; i<params.length; i++)
			try {
				// Parameters are indexed, so of("a b", "x") sets index 0 to "a+b" and index 1 to
				// "x".
				pageParameters.set(i, URLEncoder.encode(params[i], "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		return pageParameters;
	}
}
