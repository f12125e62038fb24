/*
 * Holds SMTP connection settings as a serializable bean whose getters carry Editable metadata,
 * with order values 100 to 600 ranking the six properties. The getters for host, user, password
 * and sender address are also marked Scriptable, and the password getter is marked Password. Only
 * the host is constrained with NotEmpty, so every other value may stay at its default or null.
 */
package com.welremex.quickbuild.setting.system;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.annotation.Scriptable;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * SMTP server used to send mails (notifications, configuration error mails and the sendMail
 * script call). Stored as the Setting row EMAIL_SETTING_ID; no stored row means mail is not set up.
 */
@Editable(description="Specify SMTP server to send emails")
public class EmailSetting implements Serializable {

	private static final long serialVersionUID = 1L;

	private String smtpHost;
	
	/**
	 * Defaults to 25. Turning smtpOverSSL on does not change this value, so a server reached over
	 * SSL needs the port set separately, for example to 465.
	 */
	private int smtpPort = 25;
	
	/**
	 * False by default, so a new setting talks plain SMTP on port 25 unless both values are
	 * changed.
	 */
	private boolean smtpOverSSL;
	
	private String smtpUser;
	
	/**
	 * Held as the entered string. The only difference from the user name in this class is the
	 * Password marker on the getter.
	 */
	private String smtpPassword;
	
	/**
	 * May stay null. The getter returns the field as is, so this class computes no fallback
	 * sender.
	 */
	private String senderAddress;

	@Editable(order=100, name="SMTP Host", description="Specify host name or ip address of the SMTP server.")
	@NotEmpty
	@Scriptable
	public String getSmtpHost() {
		return smtpHost;
	}

	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	@Editable(order=200, name="SMTP Port", description="Specify port of the SMTP server, normally 25, or 465 for SMTP over SSL.")
	public int getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	@Editable(order=300, name="SMTP over SSL", description="Check this if the SMTP server is accessed over SSL.")
	public boolean isSmtpOverSSL() {
		return smtpOverSSL;
	}

	public void setSmtpOverSSL(boolean smtpOverSSL) {
		this.smtpOverSSL = smtpOverSSL;
	}

	@Editable(order=400, name="SMTP User", description="Optionally specify user name if the SMTP server requires authentication.")
	@Scriptable
	public String getSmtpUser() {
		return smtpUser;
	}

	public void setSmtpUser(String smtpUser) {
		this.smtpUser = smtpUser;
	}

	@Editable(order=500, name="SMTP Password", description="Optionally specify password of above user.")
	@Password
	@Scriptable
	public String getSmtpPassword() {
		return smtpPassword;
	}

	public void setSmtpPassword(String smtpPassword) {
		this.smtpPassword = smtpPassword;
	}

	@Editable(order=600, name="Sender Address", description="Optionally specify email address to send mails from. "
			+ "If left empty, the SMTP user (or the mail system's default) is used.")
	@Scriptable
	public String getSenderAddress() {
		return senderAddress;
	}

	public void setSenderAddress(String senderAddress) {
		this.senderAddress = senderAddress;
	}

}
