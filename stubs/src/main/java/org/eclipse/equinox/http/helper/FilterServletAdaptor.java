/*
 * Stand-in for org.eclipse.equinox.http.helper.FilterServletAdaptor (Eclipse Equinox http helper
 * bundle, not on Maven Central). Written for com.welremex.quickbuild.web.GzipServletWrapper: a
 * servlet that runs a filter, set up with the given init parameters, in front of a delegate
 * servlet. Only the members the callers use.
 */
package org.eclipse.equinox.http.helper;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class FilterServletAdaptor implements Servlet {

	private final Filter filter;
	
	private final Map<Object, Object> filterInitParams;
	
	private final Servlet delegate;
	
	private ServletConfig config;
	
	public FilterServletAdaptor(Filter filter, Map<?, ?> filterInitParams, Servlet delegate) {
		this.filter = filter;
		this.filterInitParams = filterInitParams != null
				? new Hashtable<Object, Object>(filterInitParams) : new Hashtable<Object, Object>();
		this.delegate = delegate;
	}

	@Override
	public void init(final ServletConfig config) throws ServletException {
		this.config = config;
		delegate.init(config);
		filter.init(new FilterConfig() {
			
			@Override
			public String getFilterName() {
				return filter.getClass().getName();
			}

			@Override
			public ServletContext getServletContext() {
				return config.getServletContext();
			}

			@Override
			public String getInitParameter(String name) {
				Object value = filterInitParams.get(name);
				return value != null ? value.toString() : null;
			}

			@Override
			public Enumeration<String> getInitParameterNames() {
				Dictionary<String, Object> names = new Hashtable<>();
				for (Object each: filterInitParams.keySet())
					names.put(each.toString(), each);
				return names.keys();
			}
			
		});
	}

	@Override
	public ServletConfig getServletConfig() {
		return config;
	}

	@Override
	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		filter.doFilter(request, response, new FilterChain() {
			
			@Override
			public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
				delegate.service(request, response);
			}
			
		});
	}

	@Override
	public String getServletInfo() {
		return delegate.getServletInfo();
	}

	@Override
	public void destroy() {
		filter.destroy();
		delegate.destroy();
	}

}
