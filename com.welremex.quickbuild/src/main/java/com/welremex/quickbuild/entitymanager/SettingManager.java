/*
 * Gives central access to system-wide configuration stored as Setting entities. Each kind of
 * setting (system, alert retention, security, email, auto backup) is read and saved as its own
 * typed object. Every kind except alert retention also has a ...Def getter returning the same
 * type. A license key and an int data version are read here as well.
 */
package com.welremex.quickbuild.entitymanager;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.impl.DefaultSettingManager;
import com.welremex.quickbuild.model.Setting;
import com.welremex.quickbuild.setting.system.AlertRetentionSetting;
import com.welremex.quickbuild.setting.system.AutoBackupSetting;
import com.welremex.quickbuild.setting.system.EmailSetting;
import com.welremex.quickbuild.setting.system.SecuritySetting;
import com.welremex.quickbuild.setting.system.SystemSetting;

@ImplementedBy(DefaultSettingManager.class)
public interface SettingManager extends EntityManager<Setting> {

	SettingManager instance = Quickbuild.getInstance(SettingManager.class);
	
	int getDataVersion();
	
	SystemSetting getSystemSettingDef();
	
	SystemSetting getSystemSetting();
	
	void saveSystemSetting(SystemSetting systemSetting);
	
	AlertRetentionSetting getAlertRetentionSetting();
	
	void saveAlertRetentionSetting(AlertRetentionSetting alertRetentionSetting);
	
	SecuritySetting getSecuritySettingDef();
	
	SecuritySetting getSecuritySetting();
	
	void saveSecuritySetting(SecuritySetting securitySetting);
	
	EmailSetting getEmailSettingDef();
	
	EmailSetting getEmailSetting();
	
	void saveEmailSetting(EmailSetting emailSetting);
	
	/**
	 * The license key is a plain String, unlike the typed setting objects around it.
	 */
	String getLicenseKey();
	
	void saveLicenseKey(String licenseKey);
	
	AutoBackupSetting getAutoBackupSettingDef();
	
	AutoBackupSetting getAutoBackupSetting();
	
	void saveAutoBackupSetting(AutoBackupSetting autoBackupSetting);
}
