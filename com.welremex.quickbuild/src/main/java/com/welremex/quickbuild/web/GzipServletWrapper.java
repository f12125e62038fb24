/*
 * Wraps a servlet so its responses pass through Jetty's GzipFilter via the Equinox adaptor,
 * compressing only the listed text and JSON MIME types for GET and POST requests.
 */
package com.welremex.quickbuild.web;

import java.util.Properties;

import javax.servlet.Servlet;

import org.eclipse.equinox.http.helper.FilterServletAdaptor;
import org.eclipse.jetty.servlets.GzipFilter;

public class GzipServletWrapper extends FilterServletAdaptor {

    public GzipServletWrapper(Servlet delegate) {
        super(new GzipFilter(), getFilterInitParams(), delegate);
    }

    /**
     * GzipFilter reads these as comma-separated init parameters.
     */
    private static Properties getFilterInitParams() {
    	Properties props = new Properties();
    	props.setProperty("mimeTypes", 
    			"text/html," +
    			"text/plain," +
    			"text/css," +
    			"text/javascript," +
    			"application/x-javascript,application/javascript," +
    	    	"application/json");
    	props.setProperty("methods", "get,post");
    	
    	return props;
    }

}
