/*
 * Holds the global sender account and password that the notifier logs in with for every session.
 * The annotations set the order of the edit form, check that both values are non-empty and the
 * account is shaped like an email address, flag the password, and expose both getters to scripts.
 */
package com.welremex.quickbuild.plugin.notifier.msn;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

import org.hibernate.validator.constraints.Email;
import org.hibernate.validator.constraints.NotEmpty;

@ScriptApi("Global setting for MSN notifier.")
public class MsnSetting {
    
    private String senderAccount;
    
    private String senderPassword;

    @Editable(order=100, description="QuickBuild needs a MSN Messenger account in order to send out " 
    		+ "build notifications. For example: <b>notifier@mail.example</b>.<br>" 
            + "<strong>NOTE:</strong> Connecting through proxy is not yet supported.")
    @Email @NotEmpty
	@ScriptApi("Get the MSN account used to send MSN messages.")
	@Scriptable
    public String getSenderAccount() {
        return senderAccount;
    }

    public void setSenderAccount(String senderAccount) {
        this.senderAccount = senderAccount;
    }

    @Editable(order=200)
    @Password @NotEmpty
	@ScriptApi("Get the password for above MSN account.")
	@Scriptable
    public String getSenderPassword() {
        return senderPassword;
    }

    public void setSenderPassword(String senderPassword) {
        this.senderPassword = senderPassword;
    }

    
}
