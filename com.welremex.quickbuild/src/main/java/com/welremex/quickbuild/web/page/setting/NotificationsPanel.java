/*
 * Lists the notifications in effect for the current configuration and offers add, edit or
 * override, copy, delete and find-overrides links for each row. Rows are identified by the
 * notification's key, which the declarer lookup, the deletion and the overrides panel all use. The
 * list keeps whatever order findNotifications returns. The panel swaps itself for an editor or
 * overrides panel under the same id, and reloads its list from the current configuration on each
 * request.
 */
package com.welremex.quickbuild.web.page.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.setting.configuration.notification.Notification;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.component.editor.EditorHelper;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.LoadableDetachableModel;

/**
 * The notifications tab of the configuration settings: notifications in effect for the current 
 * configuration, own and inherited, with add, edit, copy, delete and find-overrides operations.
 */
@SuppressWarnings("serial")
public class NotificationsPanel extends Panel {

	public static final String SETTING_NAME = "notifications";
	
	public NotificationsPanel(final String id) {
		super(id);
		
		add(new Link<Void>("addNew") {

			@Override
			public void onClick() {
				// A blank Notification with a null key and false starts a new one. Edit below
				// passes the row's key and false, and copy passes null and true.
				NotificationsPanel.this.replaceWith(new NotificationEdit(id, new Notification(), null, false));
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(SecurityHelper.isEditSettingAllowed());
			}
			
		});
		
		final LoadableDetachableModel<List<Notification>> notificationsModel = new LoadableDetachableModel<List<Notification>>() {

			@Override
			protected List<Notification> load() {
				return Context.getConfiguration().findNotifications(true);
			}
			
		};
		
		add(new ListView<Notification>("notifications", notificationsModel) {

			@Override
			protected void populateItem(ListItem<Notification> item) {
				final Notification notification = item.getModelObject();
				final Notification.Key key = notification.getKey();
				
				Configuration configuration = Context.getConfiguration();
				Configuration declarer = configuration.findNotificationDeclarer(key);
				// Inherited means declared by some other configuration; when no declarer is found,
				// the row counts as defined here.
				final boolean inherited = declarer != null && !declarer.getId().equals(configuration.getId());
				
				item.add(new Label("notifier", notification.getNotifier()));
				// Null receivers or a null condition render as empty text. Receivers are joined
				// with ', ', and the condition shows the editor name of its type.
				item.add(new Label("receivers", notification.getReceivers() != null
						?StringUtils.join(notification.getReceivers(), ", "):""));
				item.add(new Label("condition", notification.getCondition() != null
						?EditorHelper.getName(notification.getCondition().getClass()):""));
				item.add(new Label("inheritable", String.valueOf(notification.isInheritable())));
				item.add(new Label("declarer", inherited?"inherited from " + declarer.getPathName():"defined here"));
				
				item.add(new Link<Void>("edit") {

					@Override
					public void onClick() {
						NotificationsPanel.this.replaceWith(new NotificationEdit(id, notification, key, false));
					}
					
				}.add(new Label("label", inherited?"override":"edit")).setVisible(SecurityHelper.isEditSettingAllowed()));
				
				item.add(new Link<Void>("copy") {

					@Override
					public void onClick() {
						NotificationsPanel.this.replaceWith(new NotificationEdit(id, notification, null, true));
					}
					
				}.setVisible(SecurityHelper.isEditSettingAllowed()));
				
				item.add(new Link<Void>("delete") {

					@Override
					public void onClick() {
						Configuration configuration = Context.getConfiguration();
						// The index is looked up again at click time on the current configuration;
						// if the key is no longer there, the click does nothing and shows no
						// message.
						int index = configuration.getNotificationIndex(key);
						if (index != -1) {
							// The entry is removed from the configuration's own list before
							// saveNotifications is called with that configuration.
							configuration.getNotifications().remove(index);
							ConfigurationManager.instance.saveNotifications(configuration);
							AuditManager.instance.audit(configuration, "Notification was deleted.");
							getSession().info("Notification deleted.");
						}
					}
					
				}.add(new ConfirmBehavior("Do you really want to delete this notification?"))
						.setVisible(!inherited && SecurityHelper.isEditSettingAllowed()));
				
				item.add(new Link<Void>("find") {

					@Override
					public void onClick() {
						NotificationsPanel.this.replaceWith(new NotificationOverridesPanel(id, key));
					}
					
				}.setVisible(!inherited));
			}
			
		});
		
		add(new WebMarkupContainer("noNotifications") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// Shares the list view's model, so the placeholder shows only when no
				// notification, own or inherited, is in effect.
				setVisible(notificationsModel.getObject().isEmpty());
			}
			
		});
	}
	
}
