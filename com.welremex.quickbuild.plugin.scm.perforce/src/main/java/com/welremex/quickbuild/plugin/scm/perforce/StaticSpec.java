/*
 * Holds the fields of a Perforce client spec that providers fill in: view mappings or a stream, a
 * space-separated options string, submit options, line-end mode and server ID. It has no logic, so
 * any field a provider leaves unset stays null.
 */
package com.welremex.quickbuild.plugin.scm.perforce;

import java.util.List;

public class StaticSpec {

	/**
	 * Parsed from a view; the stream-based provider sets an empty list here when the client is not
	 * synced.
	 */
	private List<Mapping> mappings;

	private String stream;
	
	/**
	 * One space-separated string, unlike the option lists held by the providers.
	 */
	private String options;
	
	private String submitOptions;
	
	private String lineEnd;
	
	private String serverId;

	public List<Mapping> getMappings() {
		return mappings;
	}

	public void setMappings(List<Mapping> mappings) {
		this.mappings = mappings;
	}
	
	public String getStream() {
		return stream;
	}

	public void setStream(String stream) {
		this.stream = stream;
	}

	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public String getSubmitOptions() {
		return submitOptions;
	}

	public void setSubmitOptions(String submitOptions) {
		this.submitOptions = submitOptions;
	}

	public String getLineEnd() {
		return lineEnd;
	}

	public void setLineEnd(String lineEnd) {
		this.lineEnd = lineEnd;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
	
}
