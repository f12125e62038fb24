/*
 * Creates or edits a user together with each enabled plugin's per-user settings and the user's
 * group memberships. Three kinds of edit context are built once in onInitialize and are captured
 * by the form's submit handler. On submit, every context is validated before anything is written.
 * Only when none has errors does the handler check that the name is unique, store plugin settings
 * on the user, save it, assign its groups, write an audit entry and go back to UserManagement.
 */
package com.welremex.quickbuild.web.page.administration.user;

import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.MembershipManager;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.model.Membership;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.pluginsupport.Plugin;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.Pair;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.page.administration.AdministrationPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.LoadableDetachableModel;

@SuppressWarnings("serial")
public class UserEdit extends AdministrationPage {
	/**
	 * A user with an id is reloaded from UserManager on every request after detach, so the page
	 * keeps no persistent instance between requests. An unsaved user (null id) has nowhere to be
	 * reloaded from, so the instance passed in is kept and returned each time.
	 */
	public UserEdit(final User user) {
		setDefaultModel(new LoadableDetachableModel<User>() {

			@Override
			protected User load() {
				if (user.getId() != null)
					return UserManager.instance.load(user.getId());
				else
					return user;
			}
			
		});
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		final EditContext editContext = new EditContext(getUser(), new String[]{"subscriptions"}, true);

		final List<Pair<String, EditContext>> pluginSettingEditContexts = 
				new ArrayList<Pair<String, EditContext>>();

		for (Plugin plugin: PluginManager.instance.getPlugins()) {
			if (plugin.isEnabled() && plugin.getUserSettingClass() != null) {
				// If the plugin has no stored setting for this user, a fresh instance is built
				// with the setting class's no-arg constructor so the editor still has a bean to
				// show; an instantiation failure is rethrown unchecked.
				Object pluginSetting = plugin.getUserSetting(getUser(), false);
				
				if (pluginSetting == null) {
					try {
						pluginSetting = plugin.getUserSettingClass().newInstance();
					} catch (Exception e) {
						throw ExceptionUtils.wrapAsUnchecked(e);
					}
				}
				pluginSettingEditContexts.add(new Pair<String, EditContext>(
						plugin.getId(), new EditContext(pluginSetting)));
			}
		}
		
        // Groups come from the user's current memberships and are sorted by name, so the
        // membership editor lists them alphabetically.
        MembershipEditBean membershipBean = new MembershipEditBean();
        for (Membership membership: getUser().getMemberships())
        	membershipBean.getGroups().add(membership.getGroup());
        Collections.sort(membershipBean.getGroups(), new Comparator<Group>() {

			@Override
			public int compare(Group group1, Group group2) {
				return group1.getName().compareTo(group2.getName());
			}
        	
        });
        
		final EditContext membershipEditContext = new EditContext(membershipBean);
		
		Form<?> form = new Form<Void>("form") {

			@Override
			protected void onSubmit() {
				// Every context is validated before the flag is checked, so one submit shows
				// errors in all editors, not just the first failing one.
				editContext.validate(false);
				boolean hasError = false;
				if (editContext.hasError())
					hasError = true;

				for (Pair<String, EditContext> pair: pluginSettingEditContexts) {
					pair.getSecond().validate(false);
					if (pair.getSecond().hasError())
						hasError = true;
				}
				
				membershipEditContext.validate(false);
				if (membershipEditContext.hasError())
					hasError = true;

				if (!hasError) {
					// The "before" XML must be taken before editContext.update changes the bean; a
					// null value later selects the "added" audit message instead of "modified".
					String previousAuditContent;
					if (!getUser().isNew()) {
						previousAuditContent = VersionedDocument.fromBean(getUser()).toXML();
					} else {
						previousAuditContent = null;
					}

					editContext.update(getUser());
					// Uniqueness is checked after update, so the submitted name is the one looked
					// up. A hit with the same id is this user itself: editing user 5 "bob" finds
					// user 5 and passes. A new user named "bob" fails whenever any "bob" exists.
					User userWithSameName = UserManager.instance.get(getUser().getName());
					
					if (userWithSameName != null) {
						if (getUser().isNew() || !userWithSameName.getId().equals(getUser().getId())) {
							editContext.getProperty("name").setError("This name is already used by another user.");
							getSession().error("Fix errors below.");
							return;
						}
					}
					
					// Each plugin setting is rebuilt from a fresh instance, filled from its
					// editor, and stored as a VersionedDocument under the plugin id, replacing any
					// earlier entry. Validate.notNull throws if the plugin is gone or no longer
					// has a setting class at submit time.
					for (Pair<String, EditContext> pair: pluginSettingEditContexts) {
						Plugin plugin = PluginManager.instance.getPlugin(pair.getFirst());
						Validate.notNull(plugin);
						Validate.notNull(plugin.getUserSettingClass());
						Object pluginSetting;
						try {
							pluginSetting = plugin.getUserSettingClass().newInstance();
						} catch (Exception e) {
							throw ExceptionUtils.wrapAsUnchecked(e);
						}
						pair.getSecond().update(pluginSetting);
						getUser().getPluginSettingDOMs().put(plugin.getId(), VersionedDocument.fromBean(pluginSetting));
					}
					
					membershipEditContext.update(membershipBean);
					
					// The user is saved first, and only then are its groups assigned from the
					// edited membership bean.
					UserManager.instance.save(getUser());
					
					MembershipManager.instance.assign(getUser(), membershipBean.getGroups(), true);
					if (previousAuditContent != null) {
						AuditManager.instance.audit("Administration::User", 
								"User '" + getUser().getName() + "' was modified.", 
								VersionedDocument.fromBean(getUser()).toXML(), previousAuditContent);
					} else {
						AuditManager.instance.audit("Administration::User", 
								"User '" + getUser().getName() + "' was added.");
					}
					setResponsePage(UserManagement.class);
					// The info message is kept in the session, so it appears on the UserManagement
					// page that is rendered next.
					getSession().info("Settings have been saved.");
				} else {
					getSession().error("Fix errors below.");
				}
			}
			
		};
		form.add(new BeanEditor("userEditor", editContext));
		
		RepeatingView pluginSettingEditorsView = new RepeatingView("pluginSettingEditors");
		// One BeanEditor per plugin context, added in the order the contexts were collected.
		for (Pair<String, EditContext> pair: pluginSettingEditContexts) {
			BeanEditor editor = new BeanEditor(pluginSettingEditorsView.newChildId(), pair.getSecond());
			pluginSettingEditorsView.add(editor);
		}
		form.add(pluginSettingEditorsView);
		
		form.add(new BeanEditor("membershipEditor", membershipEditContext));
		form.add(new Link<Void>("cancel") {

			@Override
			public void onClick() {
				setResponsePage(UserManagement.class);
			}
			
		});
		
		add(form);
	}
	
	/**
	 * Returns the model object, which is reloaded on each request for a persisted user.
	 */
	private User getUser() {
		return (User) getDefaultModelObject();
	}
}
