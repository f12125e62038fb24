/*
 * Pairs a string with a masked form of it. Jackson writes instances through
 * SecretAwareStringSerializer rather than its default bean output.
 */
package com.welremex.quickbuild;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.welremex.quickbuild.rest.jackson.SecretAwareStringSerializer;

import java.io.Serializable;

@JsonSerialize(using=SecretAwareStringSerializer.class)
public class SecretAwareString implements Serializable {

	private String string;
	
	private String masked;
	
	public SecretAwareString() {
	}

	public SecretAwareString(String string, String masked) {
		this.string = string;
		this.masked = masked;
	}

	/**
	 * Copies both references from another, which must be non-null.
	 */
	public SecretAwareString(SecretAwareString another) {
		this.string = another.getString();
		this.masked = another.masked;
	}
	
	public String getString() {
		return string;
	}

	public void setString(String string) {
		this.string = string;
	}

	public String getMasked() {
		return masked;
	}

	public void setMasked(String masked) {
		this.masked = masked;
	}

}
