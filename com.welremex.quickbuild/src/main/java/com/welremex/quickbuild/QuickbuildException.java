/*
 * Unchecked base exception that can carry a serializable payload beside its message and optional
 * cause.
 */
package com.welremex.quickbuild;

import java.io.Serializable;

public class QuickbuildException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until setPayload is called; neither constructor sets it.
	 */
	private Serializable payload;
	
	public QuickbuildException(String message) {
		super(message);
	}

	public QuickbuildException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public Serializable getPayload() {
		return payload;
	}

	public void setPayload(Serializable payload) {
		this.payload = payload;
	}

}
