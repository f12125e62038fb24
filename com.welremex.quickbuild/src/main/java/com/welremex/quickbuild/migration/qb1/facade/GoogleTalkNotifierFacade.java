/*
 * Holds a notifier's sender account and password, message template, name, description and
 * additional resource loader path as a serializable bean. Each field is a String that starts
 * empty, and each setter stores its argument unchanged, null included.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class GoogleTalkNotifierFacade implements Serializable {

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
	 * Kept as raw template text; nothing here parses or checks it.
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

	/**
	 * Empty by default, like the field of the same name in the email and Jabber notifier beans.
	 */
	private String additionalResourceLoaderPath = "";

	public String getAdditionalResourceLoaderPath() {
		return additionalResourceLoaderPath;
	}

	public void setAdditionalResourceLoaderPath(String val) {
		this.additionalResourceLoaderPath = val;
	}

}
