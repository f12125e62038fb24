package com.welremex.quickbuild.plugin.measurement.core.web.component.form;

import org.apache.wicket.model.AbstractReadOnlyModel;

/**
 * The required marker shown after a field label: a red asterisk for required fields, nothing
 * otherwise. It is markup, so it is to be rendered unescaped.
 */
public class RequiredModel extends AbstractReadOnlyModel<String> {

	private static final long serialVersionUID = 1L;

	private final boolean required;

	public RequiredModel(boolean required) {
		this.required = required;
	}

	@Override
	public String getObject() {
		return required ? "<span class=\"required\">*</span>" : "";
	}

}
