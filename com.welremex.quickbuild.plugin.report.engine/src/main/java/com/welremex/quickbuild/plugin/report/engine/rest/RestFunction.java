package com.welremex.quickbuild.plugin.report.engine.rest;

import java.io.Serializable;

/**
 * One function of a REST resource as listed by its help page: the URI, a description and the
 * parameters it takes.
 */
public class RestFunction implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uri;
	
	private String description;
	
	private ParamsHelp params;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ParamsHelp getParams() {
		return params;
	}

	public void setParams(ParamsHelp params) {
		this.params = params;
	}

}
