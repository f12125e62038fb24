/*
 * Holds what one QuickBuild server answered, tied to that server: a result of type T, or error
 * messages gathered instead. Result and errors are separate fields, and hasErrors looks only at
 * the error list.
 */
package com.welremex.quickbuild.addons.jira;

import com.welremex.quickbuild.addons.jira.service.QuickBuild;

import java.util.ArrayList;
import java.util.List;

/**
 * What one QuickBuild server answered: the result, or the errors that kept it from answering.
 */
public class RestResult<T> {

	private final QuickBuild server;

	private T result;

	private List<String> errors = new ArrayList<String>();

	public RestResult(QuickBuild server) {
		this.server = server;
	}

	public QuickBuild getServer() {
		return server;
	}

	public T getResult() {
		return result;
	}

	public void setResult(T result) {
		this.result = result;
	}

	public void addError(String error) {
		errors.add(error);
	}

	public boolean hasErrors() {
		return !errors.isEmpty();
	}

	/**
	 * The live list is returned, so entries added through it count for hasErrors.
	 */
	public List<String> getErrors() {
		return errors;
	}

	public void setErrors(List<String> errors) {
		this.errors = errors;
	}
}
