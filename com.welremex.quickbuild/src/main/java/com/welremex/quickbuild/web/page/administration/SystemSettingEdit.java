/*
 * Edits the system setting and the email setting, each in its own form built on a BeanEditor over
 * an EditContext. Each save validates the context, captures the stored bean as XML, applies the
 * edits and persists them. It then writes an audit entry holding the new and previous XML. Saving
 * null as the email setting turns email off, and when no email setting is stored the form starts
 * from a blank one.
 */
package com.welremex.quickbuild.web.page.administration;

import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.SettingManager;
import com.welremex.quickbuild.maintenance.SystemCareTask;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.setting.system.EmailSetting;
import com.welremex.quickbuild.setting.system.SystemSetting;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;

import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;

/**
 * Edits the system setting and the email setting. This is the first page of the administration 
 * tab.
 */
@SuppressWarnings("serial")
public class SystemSettingEdit extends AdministrationPage {

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		// Built from the stored setting, or from a new default SystemSetting when none is stored.
		final EditContext systemEditContext = new EditContext(getSystemSetting());
		Form<?> systemForm = new Form<Void>("systemSettingForm") {

			@Override
			protected void onSubmit() {
				systemEditContext.validate(false);
				if (!systemEditContext.hasError()) {
					// The setting is fetched again at submit time and the edits are copied onto
					// it, not onto the object the editor was built from.
					SystemSetting systemSetting = getSystemSetting();
					// The previous XML must be taken before update; afterwards it would equal the
					// new content and the audit would show no change.
					String previousAuditContent = VersionedDocument.fromBean(systemSetting).toXML();
					systemEditContext.update(systemSetting);
					SettingManager.instance.saveSystemSetting(systemSetting);
					// Called only after the save has gone through.
					SystemCareTask.schedule();
					AuditManager.instance.audit("Administration::System Setting", "System setting was modified.", 
							VersionedDocument.fromBean(systemSetting).toXML(), previousAuditContent);
					getSession().info("System setting has been saved.");
				} else {
					getSession().error("Fix errors below.");
				}
			}
			
		};
		systemForm.add(new BeanEditor("editor", systemEditContext));
		add(systemForm);
		
		EmailSetting emailSetting = SettingManager.instance.getEmailSettingDef();
		// A null stored email setting means email is disabled. The editor then shows an empty
		// EmailSetting.
		final EditContext emailEditContext = new EditContext(emailSetting != null?emailSetting:new EmailSetting());
		Form<?> emailForm = new Form<Void>("emailSettingForm");
		emailForm.add(new BeanEditor("editor", emailEditContext));
		emailForm.add(new Button("save") {

			@Override
			public void onSubmit() {
				emailEditContext.validate(false);
				if (!emailEditContext.hasError()) {
					EmailSetting emailSetting = SettingManager.instance.getEmailSettingDef();
					// When nothing was stored before, the audit gets null as the previous content.
					String previousAuditContent = emailSetting != null?VersionedDocument.fromBean(emailSetting).toXML():null;
					if (emailSetting == null)
						emailSetting = new EmailSetting();
					emailEditContext.update(emailSetting);
					SettingManager.instance.saveEmailSetting(emailSetting);
					AuditManager.instance.audit("Administration::System Setting", "Email setting was modified.", 
							VersionedDocument.fromBean(emailSetting).toXML(), previousAuditContent);
					getSession().info("Email setting has been saved.");
				} else {
					getSession().error("Fix errors below.");
				}
			}
			
		});
		// setDefaultFormProcessing(false) skips validation and model updates of the form, so
		// disabling works even while the fields hold invalid input.
		emailForm.add(new Button("disable") {

			@Override
			public void onSubmit() {
				SettingManager.instance.saveEmailSetting(null);
				AuditManager.instance.audit("Administration::System Setting", "Email setting was cleared.");
				getSession().info("Email notification has been disabled.");
				// A new page instance rebuilds the editor from the now-null setting, so the form
				// shows blank values.
				setResponsePage(SystemSettingEdit.class);
			}
			
		}.setDefaultFormProcessing(false));
		add(emailForm);
	}

	/**
	 * Never returns null; a missing setting yields a default instance.
	 */
	private SystemSetting getSystemSetting() {
		SystemSetting systemSetting = SettingManager.instance.getSystemSettingDef();
		return systemSetting != null?systemSetting:new SystemSetting();
	}
	
}
