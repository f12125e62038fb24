/*
 * Page for creating or editing a resource definition. Form values are applied through an
 * EditContext, and the new name is checked against other resources before saving. Saving passes
 * along the previous name, and an audit entry is written with before and after XML for edits, or
 * an "added" entry for new resources. The page then redirects to the grid page's resources view.
 * Cancel redirects there without saving.
 */
package com.welremex.quickbuild.web.page.grid.resource;

import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.ResourceManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Resource;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.page.MainPage;
import com.welremex.quickbuild.web.page.grid.GridPage;

import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.LoadableDetachableModel;

@SuppressWarnings("serial")
public class ResourceEdit extends MainPage {
	
	public ResourceEdit(final Resource resource) {
		// A resource with an id is reloaded from ResourceManager on each request; an unsaved one
		// has no id, so the captured instance itself is returned every time.
		setDefaultModel(new LoadableDetachableModel<Resource>() {

			@Override
			protected Resource load() {
				if (resource.getId() != null)
					return ResourceManager.instance.load(resource.getId());
				else
					return resource;
			}
			
		});
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		// Built once from the loaded resource, so the edited values are held by this context
		// across submits.
		final EditContext editContext = new EditContext(getResource());
		
		Form<?> form = new Form<Void>("form") {

			@Override
			protected void onSubmit() {
				editContext.validate(false);
				if (!editContext.hasError()) {
					String previousAuditContent;
					// The audit snapshot has to be taken before update writes the form values into
					// the resource, otherwise the old state would be lost.
					if (!getResource().isNew()) {
						previousAuditContent = VersionedDocument.fromBean(getResource()).toXML();
					} else {
						previousAuditContent = null;
					}
					
					String previousName;
					if (!getResource().isNew())
						previousName = getResource().getName();
					else
						previousName = null;
					
					editContext.update(getResource());
					// Looked up by the new name, after update has applied it.
					Resource resourceWithSameName = ResourceManager.instance.get(getResource().getName());
					
					// For a new resource any match is a clash; for an existing one only a match
					// with a different id is. Renaming id 5 to a name held by id 7 fails, while
					// keeping its own name finds id 5 and passes.
					if (resourceWithSameName != null 
							&& (getResource().isNew() 
									|| !resourceWithSameName.getId().equals(getResource().getId()))) {
						editContext.getProperty("name").setError("This name is already used by another resource.");
						getSession().error("Fix errors below.");
					} else {
						ResourceManager.instance.save(getResource(), previousName);
						// previousAuditContent is set only when the resource was not new, so this
						// picks "modified" versus "added".
						if (previousAuditContent != null) {
							String afterAuditContent = VersionedDocument.fromBean(getResource()).toXML();
							AuditManager.instance.audit("Grid::Resources", 
									"Resource '" + getResource().getName() + "' was modified.", 
									afterAuditContent, previousAuditContent);
						} else {
							AuditManager.instance.audit("Grid::Resources", 
									"Resource '" + getResource().getName() + "' was added.");
						}
						setResponsePage(GridPage.class, GridPage.params4Resources());
						// Stored in the session so the message appears on the page reached by the
						// redirect.
						getSession().info("Resource definition has been saved.");
					}
				} else {
					getSession().error("Fix errors below.");
				}				
			}
			
		};
		
		form.add(new BeanEditor("editor", editContext));

		form.add(new Link<Void>("cancel") {

			@Override
			public void onClick() {
				setResponsePage(GridPage.class, GridPage.params4Resources());
			}
			
		});
		
		add(form);
	}

	private Resource getResource() {
		return (Resource) getDefaultModelObject();
	}
}
