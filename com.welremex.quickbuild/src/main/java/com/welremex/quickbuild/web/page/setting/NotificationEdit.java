/*
 * Adds, edits or overrides one notification of the current context configuration through a bean
 * editor, and refuses two notifications with the same key, which combines receivers and notifier.
 * A null notificationKey means adding. Otherwise the key names the notification being edited, and
 * if this configuration has no notification under that key, the edited one is appended as an
 * override. Each successful path saves the notification list, writes an audit entry and redirects
 * to the notifications tab; a failure stays on the form with one session error.
 */
package com.welremex.quickbuild.web.page.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.setting.configuration.notification.Notification;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;

import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

@SuppressWarnings("serial")
public class NotificationEdit extends Panel {
	
	/**
	 * Bound to the overwrite checkbox; it lets an add replace an existing notification with the
	 * same key instead of failing.
	 */
	private boolean overwrite;

	public NotificationEdit(String id, final Notification notification, 
			final Notification.Key notificationKey, final boolean overwritable) {
		super(id);
		

		final EditContext editContext = new EditContext(notification);
		Form<?> form = new Form<Void>("form") {

			@Override
			protected void onSubmit() {
				String error = null;
				
				editContext.validate(false);
				
				if (!editContext.hasError()) {
					// The notification is updated before the key checks, so getKey below reflects
					// the edited receivers and notifier.
					editContext.update(notification);
					
					Configuration configuration = Context.getConfiguration();
					if (notificationKey == null) {
						int notificationIndex = configuration.getNotificationIndex(notification.getKey());
						// Example: adding with a key already held at index 2 fails unless
						// overwrite is ticked. With overwrite, index 2 is replaced and audited as
						// a modification together with its old content.
						if (!overwrite && notificationIndex != -1) { 
							error = "This combination of receivers and notifier is already specified by another notification in this configuration.";
						} else {
							String auditContent = VersionedDocument.fromBean(notification).toXML();
							if (notificationIndex != -1) {
								String prevAuditContent = VersionedDocument.fromBean(
										configuration.getNotifications().get(notificationIndex)).toXML();
								configuration.getNotifications().set(notificationIndex, notification);
								AuditManager.instance.audit(configuration, "Notification was modified.", auditContent, prevAuditContent);
								getSession().info("Notification modified");
							} else {
								configuration.getNotifications().add(notification);
								AuditManager.instance.audit(configuration, "Notification was added.", auditContent, null);
								getSession().info("Notification added");
							}
							
							ConfigurationManager.instance.saveNotifications(configuration);
						}
					} else {
						int notificationIndex = configuration.getNotificationIndex(notificationKey);
						if (notificationIndex != -1) {
							// A clash counts only when the edit changed the key; keeping the same
							// key just replaces the entry at its index.
							if (!notification.getKey().equals(notificationKey) 
									&& configuration.getNotificationIndex(notification.getKey()) != -1) {
								error = "This combination of receivers and notifier is already specified by another notification in this configuration.";
							} else {
								String previousAuditContent = VersionedDocument.fromBean(
										configuration.getNotifications().get(notificationIndex)).toXML();
								configuration.getNotifications().set(notificationIndex, notification);
								ConfigurationManager.instance.saveNotifications(configuration);
								AuditManager.instance.audit(configuration, "Notification was modified.", 
										VersionedDocument.fromBean(notification).toXML(), previousAuditContent);
								getSession().info("Notification modified.");
							}
						} else {
							// Appending the notification is what makes a key missing from this
							// configuration's own list local to it.
							configuration.getNotifications().add(notification);
							ConfigurationManager.instance.saveNotifications(configuration);
							AuditManager.instance.audit(configuration, "Notification was overridden.");
							getSession().info("Notification overridden.");
						}
					}
				} else {
					error = "Fix errors below.";
				}
				
				if (error == null) {
					PageParameters params = ConfigurationSettingPage.params4(Context.getConfiguration().getId(), 
							"notifications");
					setResponsePage(ConfigurationSettingPage.class, params);
				} else {
					getSession().error(error);
				}
			}
			
		};
		form.add(new BeanEditor("editor", editContext));
		form.add(new CheckBox("overwrite", new PropertyModel<Boolean>(this, "overwrite")) {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// The caller decides whether overwriting is offered at all.
				setVisible(overwritable);
			}
			
		});
		form.add(new Link<Void>("cancel") {

			@Override
			public void onClick() {
				PageParameters params = ConfigurationSettingPage.params4(Context.getConfiguration().getId(), 
						"notifications");
				setResponsePage(ConfigurationSettingPage.class, params);
			}
			
		});
		add(form);
	}

}
