/*
 * Stores one user's optional MSN address; the notifier skips users whose value is null and logs an
 * error for values Email.parseStr cannot parse.
 */
package com.welremex.quickbuild.plugin.notifier.msn;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

import org.hibernate.validator.constraints.Email;

@ScriptApi
public class MsnUserSetting {
    
    private String msnAccount;

    @Editable(order=100, description="Optionally specify MSN Messenger account for this user if you want to get build notifications through " 
            + "MSN messenger. For example: <b>yourname@hotmail.com</b>.<br>"
    		+ "<strong>NOTE:</strong> To get MSN notification, you will need to add the sender account " 
    		+ "(contact your QuickBuild administrator if you do not know the sender account used by QuickBuild.) " 
    		+ "to your MSN contact list.")
    @Email
	@ScriptApi("Get MSN account of the user.")
	@Scriptable
    public String getMsnAccount() {
        return msnAccount;
    }

    public void setMsnAccount(String msnAccount) {
        this.msnAccount = msnAccount;
    }

}
