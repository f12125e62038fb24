/*
 * Runs Wicket under Guice as a singleton filter mapped at the root path, handing Wicket the
 * injected WebApplication instead of letting Wicket create one; the factory's destroy does nothing
 * with the application.
 */
package com.welremex.quickbuild.web;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.apache.wicket.protocol.http.IWebApplicationFactory;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.protocol.http.WicketFilter;

@Singleton
public class MainFilter extends WicketFilter {

	private final WebApplication webApplication;
	
	@Inject
	public MainFilter(WebApplication webApplication) {
		this.webApplication = webApplication;
		setFilterPath("");
	}

	@Override
	protected IWebApplicationFactory getApplicationFactory() {
		return new IWebApplicationFactory() {
			
			@Override
			public void destroy(WicketFilter filter) { }
			
			@Override
			public WebApplication createApplication(WicketFilter filter) {
				return webApplication;
			}
			
		};
	}

}
