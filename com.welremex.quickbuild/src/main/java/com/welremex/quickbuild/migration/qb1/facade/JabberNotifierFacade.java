/*
 * Holds a Jabber notifier's settings as a serializable bean: the server host, port and SSL flag,
 * the sender account and password, a message template, a name, a description and an additional
 * resource loader path. String fields start empty and setters store values as given.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class JabberNotifierFacade implements Serializable {

	private String jabberServer = "";

	public String getJabberServer() {
		return jabberServer;
	}

	public void setJabberServer(String val) {
		this.jabberServer = val;
	}

	/**
	 * Primitive long defaulting to 0; no range check is made, so values outside 0 to 65535 are
	 * stored as given.
	 */
	private long jabberPort;

	public long getJabberPort() {
		return jabberPort;
	}

	public void setJabberPort(long val) {
		this.jabberPort = val;
	}

	/**
	 * Defaults to false, so a fresh instance reports no SSL.
	 */
	private boolean useSSL;

	public boolean isUseSSL() {
		return useSSL;
	}

	public void setUseSSL(boolean val) {
		this.useSSL = val;
	}

	private String senderAccount = "";

	public String getSenderAccount() {
		return senderAccount;
	}

	public void setSenderAccount(String val) {
		this.senderAccount = val;
	}

	private String senderPassword = "";

	public String getSenderPassword() {
		return senderPassword;
	}

	public void setSenderPassword(String val) {
		this.senderPassword = val;
	}

	/**
	 * Raw template text, empty by default and not parsed here.
	 */
	private String messageTemplate = "";

	public String getMessageTemplate() {
		return messageTemplate;
	}

	public void setMessageTemplate(String val) {
		this.messageTemplate = val;
	}

	private String name = "";

	public String getName() {
		return name;
	}

	public void setName(String val) {
		this.name = val;
	}

	private String description = "";

	public String getDescription() {
		return description;
	}

	public void setDescription(String val) {
		this.description = val;
	}

	private String additionalResourceLoaderPath = "";

	public String getAdditionalResourceLoaderPath() {
		return additionalResourceLoaderPath;
	}

	public void setAdditionalResourceLoaderPath(String val) {
		this.additionalResourceLoaderPath = val;
	}

}
