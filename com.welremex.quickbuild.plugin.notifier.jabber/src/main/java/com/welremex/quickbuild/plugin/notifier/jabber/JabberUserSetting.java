/*
 * Holds one user's optional Jabber address, checked for e-mail format by the @Email constraint.
 * JabberNotifier sends to this address as written, and a null value makes it skip the user with a
 * warning.
 */
package com.welremex.quickbuild.plugin.notifier.jabber;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

import org.hibernate.validator.constraints.Email;

@ScriptApi
public class JabberUserSetting {

	private String jabberAccount;

	@Editable(order=100, name="Jabber/Google Talk Account", description="Optionally specify Jabber account for this user if you want to get build notification through "
			+ "Jabber, for example: <b>yourname@gmail.com</b>.")
	@Email
	@ScriptApi("Get jabber account of the user.")
	@Scriptable
	public String getJabberAccount() {
		return jabberAccount;
	}
	
	public void setJabberAccount(String talkAccount) {
		this.jabberAccount = talkAccount;
	}
	
}
