/*
 * Renders a Wicket form that edits one group, the group settings of each plugin, the group's
 * authorizations and its members. Each editable thing gets its own EditContext, and each
 * EditContext is shown by its own BeanEditor. On submit every context is validated, and the name
 * must not be used by a different group. Only then are the plugin settings stored on the group,
 * the group saved and audited, the authorizations and members applied, and control handed to the
 * PageBack. The group sits in a LoadableDetachableModel, so a stored group is reloaded by id on
 * each request while a new group stays the instance passed in.
 */
package com.welremex.quickbuild.web.page.administration.group;

import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.AuthorizationManager;
import com.welremex.quickbuild.entitymanager.GroupManager;
import com.welremex.quickbuild.entitymanager.MembershipManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Authorization;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.model.Membership;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.pluginsupport.Plugin;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.Pair;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.page.PageBack;
import com.welremex.quickbuild.web.page.administration.AdministrationPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.LoadableDetachableModel;

public class GroupEdit extends AdministrationPage {

	/**
	 * For a stored group only its id is read, by the model's load; a new group has no id and is
	 * itself the model object.
	 */
	private Group group;
	
	private PageBack pageback;
	
	public GroupEdit(Group group, PageBack pageback) {
		this.group = group;
		this.pageback = pageback;
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();

		setDefaultModel(new LoadableDetachableModel<Group>() {

			@Override
			protected Group load() {
				// Reloading by id means the form updates a group fetched in the current request
				// rather than one held across requests.
				if (!group.isNew())
					return GroupManager.instance.load(group.getId());
				else
					return group;
			}
			
		});
		
		// Captured before any edit: the stored name, or null for a new group; it is passed to save
		// so the manager gets the pre-edit name.
		String groupName;
		if (getGroup().isNew())
			groupName = null;
		else
			groupName = getGroup().getName();
		
		final EditContext editContext = new EditContext(getGroup());
		
		final List<Pair<String, EditContext>> pluginSettingEditContexts = new ArrayList<>();
		
		// Only enabled plugins that declare a group setting class get an editor; the pair keeps
		// the plugin id so submit can look the plugin up again.
		for (Plugin plugin: PluginManager.instance.getPlugins()) {
			if (plugin.isEnabled() && plugin.getGroupSettingClass() != null) {
				Object pluginSetting = plugin.getGroupSetting(getGroup(), false);
				// With no stored setting, a fresh instance of the setting class is edited so its
				// defaults are shown.
				if (pluginSetting == null) {
					try {
						pluginSetting = plugin.getGroupSettingClass().newInstance();
					} catch (InstantiationException e) {
						throw new RuntimeException(e);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
				pluginSettingEditContexts.add(new Pair<String, EditContext>(plugin.getId(), new EditContext(pluginSetting)));
			}
		}

		final AuthorizationListEditBean authorizationListBean = new AuthorizationListEditBean();
		
		for (Authorization authorization: getGroup().getAuthorizations()) {
			AuthorizationEditBean bean = new AuthorizationEditBean();
			bean.setConfigurationPath(authorization.getConfiguration().getPathName());
			// Permissions are copied into a new set so editing the bean leaves the entity's list
			// untouched.
			bean.setPermissions(new HashSet<String>(authorization.getPermissions()));
			authorizationListBean.getAuthorizations().add(bean);
		}
		final EditContext authorizationListEditContext = new EditContext(authorizationListBean);
		
		MembershipEditBean membershipBean = new MembershipEditBean();
		for (Membership membership: getGroup().getMemberships())
			membershipBean.getUsers().add(membership.getUser());
		// String.compareTo is case-sensitive, so "Zed" sorts before "alice".
		Collections.sort(membershipBean.getUsers(), new Comparator<User>() {

			@Override
			public int compare(User user1, User user2) {
				return user1.getName().compareTo(user2.getName());
			}
			
		});
		
		final EditContext membershipEditContext = new EditContext(membershipBean);
		
		Form form;
		add(form = new Form("form") {

			@Override
			protected void onSubmit() {
				// Every context is validated before any result is acted on, so errors in all
				// editors show at once.
				editContext.validate(false);
				
				boolean hasError = false;
				
				if (editContext.hasError())
					hasError = true;
				
				for (Pair<String, EditContext> pair: pluginSettingEditContexts) {
					pair.getSecond().validate(false);
					
					if (pair.getSecond().hasError())
						hasError = true;
				}
				
				authorizationListEditContext.validate(false);
				if (authorizationListEditContext.hasError())
					hasError = true;
				
				membershipEditContext.validate(false);
				if (membershipEditContext.hasError())
					hasError = true;
				
				if (!hasError) {
					// XML of the group before editing, kept for the audit; null for a new group,
					// which also selects the "added" audit message.
					final String previousAuditContent;
					if (!getGroup().isNew())
						previousAuditContent = VersionedDocument.fromBean(getGroup()).toXML();
					else
						previousAuditContent = null;
					
					editContext.update(getGroup());

					// The lookup uses the name just applied by update.
					Group groupWithSameName = GroupManager.instance.get(getGroup().getName());
					// A match is a conflict when this group is new or the match has another id;
					// keeping a group's own name passes because the ids are equal.
					if (groupWithSameName != null && 
							(getGroup().isNew() || !groupWithSameName.getId().equals(getGroup().getId()))) {
						editContext.getProperty("name").setError("This name is already used by another group.");
						getSession().error("Fix errors below.");
					} else {
						for (Pair<String, EditContext> pair: pluginSettingEditContexts) {
							Plugin plugin = PluginManager.instance.getPlugin(pair.getFirst());
							Validate.notNull(plugin);
							Validate.notNull(plugin.getGroupSettingClass());
							
							Object pluginSetting;
							try {
								// Edited values go into a new instance, which is stored under the
								// plugin id as a VersionedDocument in the group before save, so it
								// is saved with the group.
								pluginSetting = plugin.getGroupSettingClass().newInstance();
							} catch (Exception e) {
								throw ExceptionUtils.wrapAsUnchecked(e);
							}
							pair.getSecond().update(pluginSetting);
							
							getGroup().getPluginSettingDOMs().put(plugin.getId(), 
									VersionedDocument.fromBean(pluginSetting));
						}
					
						// Saved before authorize and assign, so both receive the saved group.
						GroupManager.instance.save(getGroup(), groupName);					
						
						if (previousAuditContent != null) {
							AuditManager.instance.audit("Administration::Group", 
									"Group '" + getGroup().getName() + "' was modified.", 
									VersionedDocument.fromBean(getGroup()).toXML(), previousAuditContent);
						} else {
							AuditManager.instance.audit("Administration::Group", 
									"Group '" + getGroup().getName() + "' was added.");
						}
						
						authorizationListEditContext.update(authorizationListBean);
						// Edit beans are turned back into new Authorization objects, and the whole
						// list is passed to authorize.
						List<Authorization> authorizations = new ArrayList<>();
						for (AuthorizationEditBean bean: authorizationListBean.getAuthorizations()) {
							Authorization authorization = new Authorization();
							authorization.setConfiguration(bean.getConfiguration());
							authorization.setPermissions(new ArrayList<String>(bean.getPermissions()));
							authorizations.add(authorization);
						}
						AuthorizationManager.instance.authorize(getGroup(), authorizations);
						
						membershipEditContext.update(membershipBean);
						MembershipManager.instance.assign(getGroup(), membershipBean.getUsers(), true);
						
						getSession().info("Settings have been saved.");
						// Where the user goes after saving is decided by whoever built the page.
						pageback.go();
					}
				} else {
					getSession().error("Fix errors below.");						
				}
			}
			
		});
		
		form.add(new BeanEditor("groupEditor", editContext));
		
		RepeatingView pluginSettingEditorsView = new RepeatingView("pluginSettingEditors");
		for (Pair<String, EditContext> pair: pluginSettingEditContexts) {
			pluginSettingEditorsView.add(new BeanEditor(pluginSettingEditorsView.newChildId(), 
					pair.getSecond()));
		}
		form.add(pluginSettingEditorsView);

		form.add(new BeanEditor("authorizationListEditor", authorizationListEditContext));
		form.add(new BeanEditor("membershipEditor", membershipEditContext));
		
		form.add(new Link("cancel") {

			@Override
			public void onClick() {
				pageback.go();
			}
			
		});
	}

	/**
	 * Within one request every call returns the same loaded instance, because the detachable model
	 * caches it until detach.
	 */
	public Group getGroup() {
		return (Group) getDefaultModelObject();
	}
	
}
