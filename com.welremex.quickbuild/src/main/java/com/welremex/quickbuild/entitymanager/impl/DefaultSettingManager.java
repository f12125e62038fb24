package com.welremex.quickbuild.entitymanager.impl;

import com.google.inject.Singleton;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.entitymanager.DataManager;
import com.welremex.quickbuild.entitymanager.SettingManager;
import com.welremex.quickbuild.license.License;
import com.welremex.quickbuild.model.Setting;
import com.welremex.quickbuild.setting.system.AlertRetentionSetting;
import com.welremex.quickbuild.setting.system.AutoBackupSetting;
import com.welremex.quickbuild.setting.system.EmailSetting;
import com.welremex.quickbuild.setting.system.SecuritySetting;
import com.welremex.quickbuild.setting.system.SystemSetting;

import java.io.Serializable;

import javax.inject.Inject;
import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.hibernate.ReplicationMode;

/**
 * Each kind of setting lives in the Setting row with its fixed id (see Setting). A "Def" getter
 * returns the stored object as edited, while the plain getter returns it with the script
 * interpolator installed, so expressions in its scriptable properties are evaluated when read.
 * System and email settings are read from the cache manager once it holds them; savers tell the
 * cache manager after commit.
 */
@Singleton
public class DefaultSettingManager extends AbstractEntityManager<Setting> implements SettingManager {

	@Inject
	private CacheManager cacheManager;
	
	@Inject
	private ScriptEngine scriptEngine;
	
	private Serializable getObject(Long settingId) {
		Setting setting = get(settingId);
		if (setting != null)
			return setting.getObject();
		else
			return null;
	}
	
	/**
	 * The row is created with its fixed id when missing, as the data manager does when seeding.
	 */
	private void saveObject(Long settingId, Serializable object) {
		Setting setting = get(settingId);
		if (setting != null) {
			setting.setObject(object);
			save(setting);
		} else {
			setting = new Setting();
			setting.setId(settingId);
			setting.setObject(object);
			getSession().replicate(setting, ReplicationMode.OVERWRITE);
		}
	}
	
	private void afterCommit(final Runnable runnable) {
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED) 
					runnable.run();
			}
			
		});
	}
	
	/**
	 * The data version is stored as a string, for example "42".
	 */
	@Override
	@SessionAware
	public int getDataVersion() {
		return Integer.parseInt(String.valueOf(getObject(Setting.DATA_VERSION_ID)).trim());
	}

	@Override
	@SessionAware
	public SystemSetting getSystemSettingDef() {
		return (SystemSetting) getObject(Setting.SYSTEM_SETTING_ID);
	}

	@Override
	@SessionAware
	public SystemSetting getSystemSetting() {
		SystemSetting systemSetting = cacheManager.getSystemSetting();
		if (systemSetting == null) {
			systemSetting = getSystemSettingDef();
			if (systemSetting != null)
				systemSetting = scriptEngine.installInterpolator(systemSetting);
		}
		return systemSetting;
	}

	@Override
	@SessionAware(transactional=true)
	public void saveSystemSetting(final SystemSetting systemSetting) {
		saveObject(Setting.SYSTEM_SETTING_ID, systemSetting);
		afterCommit(new Runnable() {

			@Override
			public void run() {
				cacheManager.systemSettingSaved(scriptEngine.installInterpolator(systemSetting));
			}
			
		});
	}

	@Override
	@SessionAware
	public AlertRetentionSetting getAlertRetentionSetting() {
		AlertRetentionSetting alertRetentionSetting = cacheManager.getAlertRetentionSetting();
		if (alertRetentionSetting == null)
			alertRetentionSetting = (AlertRetentionSetting) getObject(Setting.ALERT_SETTING_ID);
		return alertRetentionSetting;
	}

	@Override
	@SessionAware(transactional=true)
	public void saveAlertRetentionSetting(final AlertRetentionSetting alertRetentionSetting) {
		saveObject(Setting.ALERT_SETTING_ID, alertRetentionSetting);
		afterCommit(new Runnable() {

			@Override
			public void run() {
				cacheManager.alertSettingSaved(alertRetentionSetting);
			}
			
		});
	}

	@Override
	@SessionAware
	public SecuritySetting getSecuritySettingDef() {
		return (SecuritySetting) getObject(Setting.SECURITY_SETTING_ID);
	}

	@Override
	@SessionAware
	public SecuritySetting getSecuritySetting() {
		SecuritySetting securitySetting = getSecuritySettingDef();
		if (securitySetting != null)
			securitySetting = scriptEngine.installInterpolator(securitySetting);
		return securitySetting;
	}

	@Override
	@SessionAware(transactional=true)
	public void saveSecuritySetting(SecuritySetting securitySetting) {
		saveObject(Setting.SECURITY_SETTING_ID, securitySetting);
	}

	@Override
	@SessionAware
	public EmailSetting getEmailSettingDef() {
		return (EmailSetting) getObject(Setting.EMAIL_SETTING_ID);
	}

	/**
	 * Null when no mail server is set up.
	 */
	@Override
	@SessionAware
	public EmailSetting getEmailSetting() {
		EmailSetting emailSetting = cacheManager.getEmailSetting();
		if (emailSetting == null) {
			emailSetting = getEmailSettingDef();
			if (emailSetting != null)
				emailSetting = scriptEngine.installInterpolator(emailSetting);
		}
		return emailSetting;
	}

	/**
	 * A null setting is stored too: it records that mail is not set up, and the setup wizard then
	 * no longer asks for it.
	 */
	@Override
	@SessionAware(transactional=true)
	public void saveEmailSetting(final EmailSetting emailSetting) {
		saveObject(Setting.EMAIL_SETTING_ID, emailSetting);
		afterCommit(new Runnable() {

			@Override
			public void run() {
				if (emailSetting != null)
					cacheManager.emailSettingSaved(scriptEngine.installInterpolator(emailSetting));
				else
					cacheManager.emailSettingSaved(null);
			}
			
		});
	}

	@Override
	@SessionAware
	public String getLicenseKey() {
		return (String) getObject(Setting.LICENSE_KEY_ID);
	}

	/**
	 * Stores the key as given. The cache manager then holds the licence decoded from it, which is
	 * null when the key is not valid.
	 */
	@Override
	@SessionAware(transactional=true)
	public void saveLicenseKey(final String licenseKey) {
		saveObject(Setting.LICENSE_KEY_ID, licenseKey);
		afterCommit(new Runnable() {

			@Override
			public void run() {
				cacheManager.licenseSaved(License.fromKey(licenseKey));
			}
			
		});
	}

	@Override
	@SessionAware
	public AutoBackupSetting getAutoBackupSettingDef() {
		return (AutoBackupSetting) getObject(Setting.AUTOBACKUP_SETTING_ID);
	}

	/**
	 * Null when auto backup is not enabled.
	 */
	@Override
	@SessionAware
	public AutoBackupSetting getAutoBackupSetting() {
		AutoBackupSetting autoBackupSetting = getAutoBackupSettingDef();
		if (autoBackupSetting != null)
			autoBackupSetting = scriptEngine.installInterpolator(autoBackupSetting);
		return autoBackupSetting;
	}

	/**
	 * The backup task is rescheduled after commit, since it reads this setting.
	 */
	@Override
	@SessionAware(transactional=true)
	public void saveAutoBackupSetting(AutoBackupSetting autoBackupSetting) {
		saveObject(Setting.AUTOBACKUP_SETTING_ID, autoBackupSetting);
		afterCommit(new Runnable() {

			@Override
			public void run() {
				Quickbuild.getInstance(DataManager.class).scheduleBackup();
			}
			
		});
	}

}
