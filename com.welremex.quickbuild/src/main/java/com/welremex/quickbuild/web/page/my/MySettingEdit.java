/*
 * Edits the signed-in user's profile, the user settings of each enabled plugin that declares a
 * setting class, and the user's subscriptions, all in one form. Three kinds of edit context are
 * built up front: the user without subscriptions, one per plugin paired with its plugin id, and
 * one for the subscriptions alone. On submit all of them are validated and then applied to the
 * current user. Each plugin setting is stored as a versioned document under its plugin id. The
 * user is saved only if no context reports errors and no other user already has the edited name.
 */
package com.welremex.quickbuild.web.page.my;

import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Subscription;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.pluginsupport.Plugin;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.Pair;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.component.editor.PropertyEditor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.RepeatingView;

@SuppressWarnings("serial")
public class MySettingEdit extends Panel {

	@SuppressWarnings("rawtypes")
	public MySettingEdit(String panelId) {
		super(panelId);
		
		final User user = Context.getUser();
		// Anonymous visitors have no user record, so the panel refuses to build.
		if (user == null) 
			throw new QuickbuildException("Sorry, anonymous user do not have user profiles, "
					+ "and thusly can not access the user setting page");
		
		// Subscriptions are left out of this editor because the separate list editor below handles
		// them.
		final EditContext editContext = new EditContext(user, new String[]{"subscriptions"}, true);
		
		final List<Pair<String, EditContext>> pluginSettingEditContexts = new ArrayList<>();
		for (Plugin plugin: PluginManager.instance.getPlugins()) {
			if (plugin.isEnabled() && plugin.getUserSettingClass() != null) {
				// A stored setting seeds the editor; when none is stored, an instance made by the
				// setting class's no-arg constructor is used instead.
				Object pluginSetting = plugin.getUserSetting(user, false);
				if (pluginSetting == null) {
					try {
						pluginSetting = plugin.getUserSettingClass().newInstance();
					} catch (Exception e) {
						throw ExceptionUtils.wrapAsUnchecked(e);
					}
				}
				pluginSettingEditContexts.add(new Pair<String, EditContext>(plugin.getId(), new EditContext(pluginSetting)));
			}
		}
		
		final EditContext subscriptionListEditContext = new EditContext(user, new String[]{"subscriptions"});
		
		Form<?> form = new Form<Void>("form") {

			@Override
			protected void onSubmit() {
				// Every context is validated before any decision is made, so all editors can show
				// their errors in one round trip.
				editContext.validate(false);
				boolean hasError = false;

				if (editContext.hasError())
					hasError = true;
				
				for (Pair<String, EditContext> pair: pluginSettingEditContexts) {
					pair.getSecond().validate(false);
					if (pair.getSecond().hasError())
						hasError = true;
				}
				
				subscriptionListEditContext.validate(false);
				if (subscriptionListEditContext.hasError())
					hasError = true;
				
				if (!hasError) {
					User user = Context.getUser();
					editContext.update(user);
					// A user found under this name with a different id means the name is taken;
					// the error is attached to the name property and nothing is saved.
					User userWithSameName = UserManager.instance.get(user.getName());
					if (userWithSameName != null && !userWithSameName.getId().equals(user.getId())) {
						editContext.getProperty("name").setError("This name is already used by another user.");
						getSession().error("Fix errors below.");
						return;
					}
					
					subscriptionListEditContext.update(user);
					Set<String> notifierNames = new HashSet<>();
					for (Subscription subscription: user.getSubscriptions()) {
						// Each subscription is pointed back at the owning user.
						subscription.setUser(user);
						notifierNames.add(subscription.getNotifier());
					}
					
					for (Pair<String, EditContext> pair: pluginSettingEditContexts) {
						// The plugin is looked up again by id, and Validate throws if it has
						// vanished or no longer declares a setting class since the form was built.
						Plugin plugin = PluginManager.instance.getPlugin(pair.getFirst());
						Validate.notNull(plugin);
						Validate.notNull(plugin.getUserSettingClass());
						
						Object pluginSetting;
						try {
							// A fresh instance is filled from the edited values and serialized,
							// replacing any earlier document stored under the same plugin id.
							pluginSetting = plugin.getUserSettingClass().newInstance();
						} catch (Exception e) {
							throw ExceptionUtils.wrapAsUnchecked(e);
						}
						pair.getSecond().update(pluginSetting);
						user.getPluginSettingDOMs().put(plugin.getId(), VersionedDocument.fromBean(pluginSetting));
					}
					
					// Errors recorded on the user or plugin contexts during the updates above stop
					// the save before UserManager.save runs.
					if (editContext.hasError()) {
						getSession().error("Fix errors below.");
						return;
					}

					for (Pair<String, EditContext> pair: pluginSettingEditContexts) {
						if (pair.getSecond().hasError()) {
							getSession().error("Fix errors below.");
							return;
						}
					}
					
					UserManager.instance.save(user);
					
					getSession().info("Your setting has been updated.");
				} else {
					getSession().error("Fix errors below.");
				}
			}
			
		};

		add(form);
		
		form.add(new BeanEditor("editor", editContext));
		
		RepeatingView pluginSettingEditorsView = new RepeatingView("pluginSettingEditors");
		
		for (Pair<String, EditContext> pair: pluginSettingEditContexts) 
			pluginSettingEditorsView.add(new BeanEditor(pluginSettingEditorsView.newChildId(), pair.getSecond()));
		
		form.add(pluginSettingEditorsView);
		
		PropertyEditor listEditor = new PropertyEditor("subscriptionListEditor", "Subscriptions", 
				User.class, subscriptionListEditContext.getProperty("subscriptions"));
		// The subscription editor is hidden when the system setting disables subscriptions, but
		// its context is still validated and applied on each submit.
		listEditor.setVisible(!CacheManager.instance.getSystemSetting().isDisableSubscriptions());
		form.add(listEditor);
	}

}
