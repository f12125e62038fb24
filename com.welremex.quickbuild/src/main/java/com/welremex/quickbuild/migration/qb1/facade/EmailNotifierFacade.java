/*
 * Holds an email notifier's settings as a serializable bean: subject and body template text, a
 * files-to-attach string, a name, a description and an additional resource loader path. Every
 * field is a String that starts empty, and each setter stores its argument as given, null
 * included.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class EmailNotifierFacade implements Serializable {

	private String subjectTemplate = "";

	public String getSubjectTemplate() {
		return subjectTemplate;
	}

	public void setSubjectTemplate(String val) {
		this.subjectTemplate = val;
	}

	private String bodyTemplate = "";

	public String getBodyTemplate() {
		return bodyTemplate;
	}

	public void setBodyTemplate(String val) {
		this.bodyTemplate = val;
	}

	/**
	 * Held as one string; this bean does not split it into separate files.
	 */
	private String filesToAttach = "";

	public String getFilesToAttach() {
		return filesToAttach;
	}

	public void setFilesToAttach(String val) {
		this.filesToAttach = val;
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
