/*
 * Shows the repositories in effect for the current configuration. For add or edit, it swaps the
 * content slot from the list fragment to an editor fragment inside this same panel. Each row looks
 * up its repository and declarer by name to decide the labels and which links appear. The editor's
 * submit validates, checks the name against this configuration's own repository documents, and
 * then saves as a modification, an override or an addition, with a matching audit entry, before
 * returning to this settings tab. The usages and overrides links replace the whole panel under the
 * same id.
 */
package com.welremex.quickbuild.web.page.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.behavior.menu.TypeMenuBehavior;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.component.editor.EditorHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 * The repositories tab of the configuration settings: repositories in effect for the current 
 * configuration, own and inherited. Adding or editing a repository shows its editor in place of 
 * the list.
 */
@SuppressWarnings("serial")
public class RepositoriesPanel extends Panel {

	public static final String SETTING_NAME = "repositories";
	
	/**
	 * Kept so that the usages and overrides panels can be created under this panel's id, which
	 * replaceWith requires.
	 */
	private final String id;
	
	public RepositoriesPanel(String id) {
		super(id);
		this.id = id;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		// The list and the editor both fill the 'content' slot; showEditor swaps this fragment out
		// through replace, which needs the same id.
		Fragment fragment = new Fragment("content", "listFrag", this);
		add(fragment);
		
		WebMarkupContainer addNew = new WebMarkupContainer("addNew") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(SecurityHelper.isEditSettingAllowed());
			}
			
		};
		addNew.add(new TypeMenuBehavior<Repository<?>>() {

			@Override
			protected void onSelect(Class<Repository<?>> repositoryClass) {
				Repository<?> repository;
				try {
					repository = repositoryClass.newInstance();
				} catch (Exception e) {
					throw ExceptionUtils.wrapAsUnchecked(e);
				}
				showEditor(repository, null);
			}
			
		});
		fragment.add(addNew);
		
		final LoadableDetachableModel<List<String>> namesModel = new LoadableDetachableModel<List<String>>() {

			@Override
			protected List<String> load() {
				// Only the names are kept in the model, sorted, and each row fetches its
				// repository by name when it is populated.
				List<String> names = new ArrayList<>(Context.getConfiguration().findRepositories(true, null).keySet());
				Collections.sort(names);
				return names;
			}
			
		};
		
		fragment.add(new ListView<String>("repositories", namesModel) {

			@Override
			protected void populateItem(ListItem<String> item) {
				final String name = item.getModelObject();
				Configuration configuration = Context.getConfiguration();
				Repository<?> repository = configuration.findRepository(name);
				Configuration declarer = configuration.findRepositoryDeclarer(name);
				final boolean inherited = declarer != null && !declarer.getId().equals(configuration.getId());
				
				item.add(new Label("name", name));
				item.add(new Label("type", EditorHelper.getName(repository.getClass())));
				item.add(new Label("description", repository.getDescription()));
				item.add(new Label("declarer", inherited?"inherited from " + declarer.getPathName():"defined here"));
				
				item.add(new Link<Void>("edit") {

					@Override
					public void onClick() {
						// The repository is fetched again at click time instead of being captured
						// from the row.
						showEditor(Context.getConfiguration().findRepository(name), name);
					}
					
				}.add(new Label("label", inherited?"override":"edit")).setVisible(SecurityHelper.isEditSettingAllowed()));
				
				item.add(new Link<Void>("delete") {

					@Override
					public void onClick() {
						Configuration configuration = Context.getConfiguration();
						ConfigurationManager.instance.deleteRepository(configuration, name);
						AuditManager.instance.audit(configuration, "Repository '" + name + "' was deleted.");
						getSession().info("Repository '" + name + "' deleted.");
					}
					
				}.add(new ConfirmBehavior("Do you really want to delete this repository?"))
						.setVisible(!inherited && SecurityHelper.isEditSettingAllowed()));
				
				// Usages is shown on inherited rows too, and whether or not the user may edit
				// settings.
				item.add(new Link<Void>("usages") {

					@Override
					public void onClick() {
						RepositoriesPanel.this.replaceWith(new RepositoryUsagesPanel(id, name));
					}
					
				});
				
				item.add(new Link<Void>("find") {

					@Override
					public void onClick() {
						RepositoriesPanel.this.replaceWith(new RepositoryOverridesPanel(id, name));
					}
					
				}.setVisible(!inherited));
			}
			
		});
		
		fragment.add(new WebMarkupContainer("noRepositories") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(namesModel.getObject().isEmpty());
			}
			
		});
	}
	
	/**
	 * Shows the editor of the repository in place of the list. A null repositoryName means a 
	 * new repository; otherwise it is the name the repository had when editing began.
	 */
	private void showEditor(final Repository<?> repository, final String repositoryName) {
		Fragment fragment = new Fragment("content", "editFrag", this);
		
		fragment.add(new Label("type", EditorHelper.getName(repository.getClass())));
		String description = EditorHelper.getDescription(repository.getClass());
		Label label = new Label("typeDescription", description);
		// The type description is rendered unescaped, as markup, and the label is hidden when the
		// type has no description.
		label.setEscapeModelStrings(false);
		label.setVisible(description != null);
		fragment.add(label);
		
		final EditContext editContext = new EditContext(repository);
		Form<?> form = new Form<Void>("form") {

			@Override
			protected void onSubmit() {
				editContext.validate(false);
				if (editContext.hasError()) {
					getSession().error("Fix errors below.");
					return;
				}
				editContext.update(repository);
				
				Configuration configuration = Context.getConfiguration();
				String name = repository.getName();
				// ownDOM is non-null only when editing a repository that this configuration
				// declares itself; for a new or inherited repository it is null.
				VersionedDocument ownDOM = repositoryName != null?configuration.getRepositoryDOMs().get(repositoryName):null;
				// A new repository clashes with any own name. An own repository clashes only if
				// renamed onto another own name. An inherited repository being overridden clashes
				// with any own name. Example: own 'svn' renamed to 'git' while own 'git' exists is
				// refused, but saving 'svn' unchanged passes.
				boolean nameTaken = configuration.getRepositoryDOMs().containsKey(name) 
						&& (ownDOM == null || !name.equals(repositoryName));
				if (nameTaken) {
					editContext.getProperty("name").setError("This name is already used by another repository in this configuration.");
					getSession().error("Fix errors below.");
					return;
				}
				
				// Serialized after update, so the audit records the submitted values.
				String auditContent = VersionedDocument.fromBean(repository).toXML();
				if (ownDOM != null) {
					// The old name goes along with this save, while the override and add paths
					// pass null; the audit pairs the new content with the old XML from ownDOM.
					ConfigurationManager.instance.saveRepository(configuration, repository, repositoryName);
					AuditManager.instance.audit(configuration, "Repository '" + name + "' was modified.", auditContent, ownDOM.toXML());
					getSession().info("Repository '" + name + "' modified.");
				} else if (repositoryName != null) {
					ConfigurationManager.instance.saveRepository(configuration, repository, null);
					// The override audit records no content, unlike the other two paths.
					AuditManager.instance.audit(configuration, "Repository '" + name + "' was overridden.");
					getSession().info("Repository '" + name + "' overridden.");
				} else {
					ConfigurationManager.instance.saveRepository(configuration, repository, null);
					AuditManager.instance.audit(configuration, "Repository '" + name + "' was added.", auditContent, null);
					getSession().info("Repository '" + name + "' added.");
				}
				setResponsePage(ConfigurationSettingPage.class, getSettingParams());
			}
			
		};
		form.add(new BeanEditor("editor", editContext));
		form.add(new Link<Void>("cancel") {

			@Override
			public void onClick() {
				setResponsePage(ConfigurationSettingPage.class, getSettingParams());
			}
			
		});
		fragment.add(form);
		
		replace(fragment);
	}
	
	private PageParameters getSettingParams() {
		// Points back to this panel's tab on the current configuration's setting page, and is used
		// both after a save and on cancel.
		return ConfigurationSettingPage.params4(Context.getConfiguration().getId(), SETTING_NAME);
	}
	
}
