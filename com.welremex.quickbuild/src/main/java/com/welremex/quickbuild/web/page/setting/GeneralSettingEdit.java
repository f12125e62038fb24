/*
 * Edits the general-setting properties of one configuration, which may already exist or may be a
 * new child that is not saved yet. It can also copy authorizations and children from another
 * configuration given by id. The panel's model reloads the configuration on each request, and the
 * bean editor collects input into an edit context. On submit the form validates, checks sibling
 * names, stores the version manager, saves and audits, then redirects to the configuration's
 * general settings. The two boolean fields, set by the copy checkbox and by the submit link
 * pressed, choose the extra copy steps.
 */
package com.welremex.quickbuild.web.page.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.General;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.AuthorizationManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Authorization;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.setting.configuration.version.VersionManager;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.web.ContextAware;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.component.viewer.ViewContext;
import com.welremex.quickbuild.web.page.PageBack;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.SubmitLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

@SuppressWarnings("serial")
public class GeneralSettingEdit extends Panel implements ContextAware {
	
	/**
	 * Set by the two save links; when true, the children of the copy source are also copied and
	 * saved.
	 */
	private boolean saveRecursively;
	
	/**
	 * Bound to the copyAuthorizations checkbox, which is shown only when there is a configuration
	 * id to copy from.
	 */
	private boolean copyAuthorizations;
	
	public GeneralSettingEdit(String id, Configuration configurationToEdit, 
			final Long configurationIdToCopy, final PageBack pageback) {
		super(id);
		
		// A null id marks an unsaved configuration, and only then is the parent id kept, so the
		// model can reload the parent on each request.
		final Long configurationId = configurationToEdit.getId();
		final Long parentId;
		if (configurationId == null) 
			parentId = configurationToEdit.getParent().getId();
		else
			parentId = null;
		
		// An existing configuration is reloaded by id on each request. A new one stays the same
		// in-memory object for the life of the panel, so edits to it carry over between requests.
		setDefaultModel(new LoadableDetachableModel<Configuration>() {

			@Override
			protected Configuration load() {
				if (configurationId != null)
					return ConfigurationManager.instance.load(configurationId);
				else {
					/*
					 * A new configuration is not persisted yet, so its parent is reloaded on each call. 
					 */
					configurationToEdit.setParent(ConfigurationManager.instance.load(parentId));
					return configurationToEdit;
				}
			}
		});

		add(new Label("title", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				if (getConfigurationToEdit().isNew())
					return "Creating New Child Configuration";
				else
					return "Edit General Setting";
			}
		}));
		
		List<String> propertyNames = new ArrayList<>();
		
		// Only getters annotated General are edited, which is the same selection
		// GeneralSettingPanel uses for its read-only view.
		for (Method getter: ViewContext.getViewables(Configuration.class)) {
			if (getter.getAnnotation(General.class) != null)
				propertyNames.add(BeanUtils.getPropertyName(getter));
		}			
		
		final EditContext editContext = new EditContext(configurationToEdit, 
				propertyNames.toArray(new String[propertyNames.size()]));
		Form<?> form = new Form<Void>("form") {

			@Override
			protected void onSubmit() {
				editContext.validate(false);
				
				if (!editContext.hasError()) {
					// The old settings are serialized before the edit context writes into the
					// configuration, so the audit for an existing configuration can hold both
					// before and after.
					String previousAuditContent = VersionedDocument.fromBean(
							getConfigurationToEdit().cloneGeneralAndAdvancedSettings()).toXML();
					editContext.update(getConfigurationToEdit());
					
					// The root has no siblings to clash with. For example, renaming an existing
					// child to "b" fails when a sibling with a different id is already named "b",
					// and a new configuration fails on any sibling with its name.
					if (!getConfigurationToEdit().isRoot()) {
						Configuration duplicationConfiguration = null;
						for (Configuration child: getConfigurationToEdit().getParent().getChildren()) {
							if (child != getConfigurationToEdit() && child.getName().equals(getConfigurationToEdit().getName())) {
								duplicationConfiguration = child;
								break;
							}
						}
						if (duplicationConfiguration != null && (getConfigurationToEdit().isNew() || 
								!duplicationConfiguration.getId().equals(getConfigurationToEdit().getId()))) {
							editContext.getProperty("name").setError(
									"This name is already used by another configuration under the same parent.");
							getSession().error("Fix errors below.");
							return;
						}
					}
					
					// The version manager is stored as a document on the configuration, and the
					// stored document is cleared when none is set.
					VersionManager versionManager = getConfigurationToEdit().getVersionManager();
					if (versionManager != null) {
						getConfigurationToEdit().setVersionManagerDOM(VersionedDocument.fromBean(versionManager));
					} else {
						getConfigurationToEdit().setVersionManagerDOM(null);
					}
					
					if (getConfigurationToEdit().isNew()) {
						ConfigurationManager.instance.save(getConfigurationToEdit());
						
						// Each authorization of the source becomes a new one with the same group
						// and permissions, attached to the new configuration.
						if (copyAuthorizations) {
							for (Authorization authorization: ConfigurationManager.instance.load(configurationIdToCopy).getAuthorizations()) {
								Authorization newAuthorization = new Authorization();
								newAuthorization.setConfiguration(getConfigurationToEdit());
								newAuthorization.setGroup(authorization.getGroup());
								newAuthorization.setPermissions(authorization.getPermissions());
								AuthorizationManager.instance.save(newAuthorization);
							}
						}
						
						// Children are copied from the source and then persisted by saveChildren,
						// after the new parent itself was saved above.
						if (saveRecursively) {
							Configuration sourceConfiguration = ConfigurationManager.instance.load(configurationIdToCopy);
							ConfigurationManager.instance.copyChildren(sourceConfiguration, getConfigurationToEdit(), copyAuthorizations);
							saveChildren(getConfigurationToEdit());
						}
						AuditManager.instance.audit(getConfigurationToEdit(), "Configuration was added.");
						getSession().info("New build configuration created.");
					} else {
						ConfigurationManager.instance.save(getConfigurationToEdit());
						
						String auditContent = VersionedDocument.fromBean(
								getConfigurationToEdit().cloneGeneralAndAdvancedSettings()).toXML();
						
						AuditManager.instance.audit(getConfigurationToEdit(), "Configuration general setting was modified.", 
								auditContent, previousAuditContent);
						getSession().info("Setting saved.");
					}
					
					// For a new configuration the id is read after save, so the redirect targets
					// the configuration just created.
					PageParameters params = ConfigurationSettingPage.params4(getConfigurationToEdit().getId(), GeneralSettingPanel.SETTING_NAME);
					setResponsePage(ConfigurationSettingPage.class, params);
				} else {
					getSession().error("Fix errors below.");
				}
			}
		};
		form.add(new BeanEditor("editor", editContext));
		form.add(new CheckBox("copyAuthorizations", new PropertyModel<Boolean>(this, "copyAuthorizations")) {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(configurationIdToCopy != null);
			}
			
		});
		// Wicket calls the submitting link's onSubmit before the form's onSubmit, so
		// saveRecursively is set by the time the form handler reads it.
		form.add(new SubmitLink("save") {

			@Override
			public void onSubmit() {
				saveRecursively = false;
			}
			
		});
		form.add(new SubmitLink("saveRecursively") {

			@Override
			public void onSubmit() {
				saveRecursively = true;
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(configurationIdToCopy != null);
			}
			
		});
		form.add(new Link<Void>("cancel") {

			@Override
			public void onClick() {
				// Without a page to return to, cancel goes to the general settings of the current
				// context configuration.
				if (pageback != null) {
					pageback.go();
				} else {
					PageParameters params = ConfigurationSettingPage.params4(
							Context.getConfiguration().getId(), GeneralSettingPanel.SETTING_NAME);
					setResponsePage(ConfigurationSettingPage.class, params);
				}
			}
			
		});
		
		add(form);
		
	}
	
	public Configuration getConfigurationToEdit() {
		return (Configuration) getDefaultModelObject();
	}
	
	/**
	 * The configuration being edited, also while it is still new, is the context of its editors.
	 */
	@Override
	public Build getContext() {
		// A fresh Build is made on each call and carries only the configuration.
		Build context = new Build();
		context.setConfiguration(getConfigurationToEdit());
		return context;
	}
	
	/**
	 * Saves the copied tree depth first. Each child is saved before its authorizations and before
	 * its own children, so a parent is written before its children, and each child gets its own
	 * "added" audit entry.
	 */
	private void saveChildren(Configuration configuration) {
		for (Configuration child: configuration.getChildren()) {
			ConfigurationManager.instance.save(child);
			for (Authorization authorization: child.getAuthorizations())
				AuthorizationManager.instance.save(authorization);
			AuditManager.instance.audit(child, "Configuration was added.");
			saveChildren(child);
		}
	}

}
