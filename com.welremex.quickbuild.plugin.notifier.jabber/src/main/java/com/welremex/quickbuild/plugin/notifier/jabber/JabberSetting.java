/*
 * Holds the global connection settings the notifier reads on each connect: server host, port,
 * service name and sender credentials. These are exposed through annotated getters for the
 * settings editor and scripts. The defaults are talk.google.com, port 5222 and service gmail.com,
 * so a new setting needs only an account and password.
 */
package com.welremex.quickbuild.plugin.notifier.jabber;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

import org.hibernate.validator.constraints.NotEmpty;

@ScriptApi("Global setting for Jabber notifier.")
public class JabberSetting {
	
	private String jabberServer = "talk.google.com";
	
	private int jabberPort = 5222;
	
	private String serviceName = "gmail.com";
	
	/**
	 * The login name depends on serviceName: both "builder" and "builder@host" log in as "builder"
	 * unless the service is gmail.com.
	 */
	private String senderAccount;
	
	private String senderPassword;
	
	@Editable(order=100, description="Specify Jabber server which QuickBuild connects to and send messages. For example: <b>talk.google.com</b>" +
			"<br><strong>NOTE:</strong> Connecting through proxy is not yet supported.")
	@NotEmpty
	@Scriptable
	@ScriptApi("Get Jabber server.")
	public String getJabberServer() {
		return jabberServer;
	}

	public void setJabberServer(String jabberServer) {
		this.jabberServer = jabberServer;
	}

	@Editable(order=200, description="Specify jabber server port")
	@ScriptApi("Get jabber port.")
	public int getJabberPort() {
		return jabberPort;
	}

	public void setJabberPort(int jabberPort) {
		this.jabberPort = jabberPort;
	}

	@Editable(order=250, description="Specify jabber service name. If left empty, name of the jabber server will be used.")
	@Scriptable
	@ScriptApi("Get jabber service name. Null if use jabber server as service name.")
	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	@Editable(order=300, description="A Jabber account is needed to send out build notifications. For example, <em>quickbuild</em>.")
	@NotEmpty
	@Scriptable
	@ScriptApi("Get jabber account which is used to send Jabber notifications.")
	public String getSenderAccount() {
		return senderAccount;
	}

	public void setSenderAccount(String senderAccount) {
		this.senderAccount = senderAccount;
	}

	@Editable(order=400)
	@Password
	@NotEmpty
	@Scriptable
	@ScriptApi("Get Jabber password for the above Jabber account.")
	public String getSenderPassword() {
		return senderPassword;
	}

	public void setSenderPassword(String senderPassword) {
		this.senderPassword = senderPassword;
	}

}
