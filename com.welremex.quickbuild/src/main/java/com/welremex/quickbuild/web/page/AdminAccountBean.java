/*
 * Holds the administrator account entered during first-run setup: login name, password, full name
 * and email. Each getter carries @Editable with an order value that places the field in the
 * generated form. Login name and password must be non-empty, and login name is also checked by
 * @Name.
 */
package com.welremex.quickbuild.web.page;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Name;
import com.welremex.quickbuild.annotation.Password;

import java.io.Serializable;

import org.hibernate.validator.constraints.Email;
import org.hibernate.validator.constraints.NotEmpty;

/**
 * Administrator account asked for by the first-run setup wizard.
 */
@Editable(name="Set Up Administrator Account")
public class AdminAccountBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	
	private String fullName;
	
	private String email;
	
	private String password;

	@Editable(order=100, name="Login Name")
	@NotEmpty
	@Name
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Editable(order=150, name="Login Password")
	@Password(confirmative=true)
	@NotEmpty
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Editable(order=200)
	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	@Editable(order=300)
	@Email
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

}
