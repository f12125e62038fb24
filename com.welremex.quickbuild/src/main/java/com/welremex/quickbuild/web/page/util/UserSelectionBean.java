package com.welremex.quickbuild.web.page.util;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.User;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

/**
 * One user picked in a build filter, e.g. the user who triggered a build.
 */
@Editable
public class UserSelectionBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private User user;

	@Editable(order=100)
	@NotNull
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	@Override
	public String toString() {
		return user != null?user.getName():"";
	}
	
}
