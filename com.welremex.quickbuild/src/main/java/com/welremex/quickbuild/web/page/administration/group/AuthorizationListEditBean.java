/*
 * Holds a group's list of configuration authorizations and validates that no configuration path
 * appears twice.
 */
package com.welremex.quickbuild.web.page.administration.group;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.validation.ErrorContext;
import com.welremex.quickbuild.validation.Validatable;

/**
 * Form bean holding the group's authorizations; a configuration may appear only once.
 */
public class AuthorizationListEditBean implements Validatable, Serializable {

	private static final long serialVersionUID = 1L;

	private List<AuthorizationEditBean> authorizations = new ArrayList<>();
	
	@Editable
	public List<AuthorizationEditBean> getAuthorizations() {
		return authorizations;
	}

	public void setAuthorizations(List<AuthorizationEditBean> authorizations) {
		this.authorizations = authorizations;
	}

	@Override
	public void validate(Set<String> properties, ErrorContext errorContext) {
		Set<String> paths = new HashSet<>();
		for (AuthorizationEditBean bean: authorizations) {
			if (bean.getConfigurationPath() != null && !paths.add(bean.getConfigurationPath()))
				errorContext.setError("authorizations", "Duplicate entry found for configuration '" + bean.getConfigurationPath() + "'");
		}
	}
	
}
