/*
 * Wraps the list of authorization rows edited together on one page and validates the list as a
 * whole. The validation rejects any later row whose group name was already used by an earlier row.
 * Rows that already failed their own validation are skipped, so only valid rows take part in the
 * duplicate check.
 */
package com.welremex.quickbuild.web.page.configuration;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.validation.ErrorContext;
import com.welremex.quickbuild.validation.Validatable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.Validate;

@SuppressWarnings("serial")
public class AuthorizationListEditBean implements Validatable, Serializable {

	private List<AuthorizationEditBean> authorizations = new ArrayList<>();
	
	@Editable(description="<span class='bold red'>WARNING:</span> We do not suggest " 
			+ "to assign the EDIT_SETTINGS permission to a group as this permission allows users to set "
			+ "up the build to execute malicious scripts to access/change every aspect of the system, or "
			+ "simply change their accounts as admin account.")
	public List<AuthorizationEditBean> getAuthorizations() {
		return authorizations;
	}

	public void setAuthorizations(List<AuthorizationEditBean> authorizations) {
		this.authorizations = authorizations;
	}

	@Override
	public void validate(Set<String> properties, ErrorContext errorContext) {
		// One child error context per row is expected, in list order; notNull fails at once if the
		// editor supplied none.
		List<ErrorContext> authorizationErrorContexts = errorContext.getErrorContexts("authorizations");
		Validate.notNull(authorizationErrorContexts);
		
		Set<String> groupNames = new HashSet<>();
		for (int i=0; i<authorizations.size(); i++) {
			if (!authorizationErrorContexts.get(i).hasError()) {
				AuthorizationEditBean bean = authorizations.get(i);
				// The first row with a name is kept and each later row with that name adds an
				// error; rows dev, qa, dev produce one error naming dev.
				if (groupNames.contains(bean.getGroupName()))
					errorContext.setError("authorizations", "Duplicate entry found for configuration '" + bean.getGroupName() + "'");
				else
					groupNames.add(bean.getGroupName());
			}
		}
	}
	
}
