/*
 * Lists the descendants of the current context configuration that define their own notification
 * under a given key, each as a link to its notification settings. The search recurses into
 * children but stops at the first overriding configuration on each branch, so configurations below
 * an overriding one are not listed. The list lives in a detachable model that is reloaded on each
 * request.
 */
package com.welremex.quickbuild.web.page.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.setting.configuration.notification.Notification;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

@SuppressWarnings("serial")
public class NotificationOverridesPanel extends Panel {

	private final Notification.Key notificationKey;
	
	/**
	 * This field initializer runs before the constructor sets notificationKey. That order works
	 * because load runs only when the model is first read.
	 */
	private IModel<List<Configuration>> overridesModel = new LoadableDetachableModel<List<Configuration>>() {

		@Override
		protected List<Configuration> load() {
			return findOverrides(Context.getConfiguration());
		}

		List<Configuration> findOverrides(Configuration configuration) {
			List<Configuration> overrides = new ArrayList<>();
			for (Configuration child: configuration.getChildren()) {
				if (child.getNotification(notificationKey) != null) {
					overrides.add(child);
				} else {
					overrides.addAll(findOverrides(child));
				}
			}
			return overrides;
		}
		
	};
	
	public NotificationOverridesPanel(String id, Notification.Key notificationKey) {
		super(id);
		this.notificationKey = notificationKey;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();

		add(new Label("title", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				if (overridesModel.getObject().isEmpty())
					return "No any overrides of this notification";
				else
					return "Configurations overriding this notification";
			}
			
		}));
		
		add(new ListView<Configuration>("overrides", overridesModel) {

			@Override
			protected void populateItem(final ListItem<Configuration> item) {
				Link<?> link = new BookmarkablePageLink<Void>("link", ConfigurationSettingPage.class, 
						ConfigurationSettingPage.params4(item.getModelObject().getId(), "notifications")) {

					@Override
					protected void onConfigure() {
						super.onConfigure();
						// Every override is listed, but its link is clickable only where the user
						// has permission on that configuration.
						setEnabled(SecurityHelper.hasPermission(item.getModelObject()));
					}
					
				};
				
				Label label = new Label("label", item.getModelObject().getPathName());
				label.setRenderBodyOnly(true);
				link.add(label);
				
				item.add(link);
			}
			
		});
	}

	@Override
	protected void onDetach() {
		// The model is a plain field rather than a component model, so Wicket does not detach it.
		// Without this call the cached list would be reused on later requests instead of reloaded.
		overridesModel.detach();
		
		super.onDetach();
	}

}
