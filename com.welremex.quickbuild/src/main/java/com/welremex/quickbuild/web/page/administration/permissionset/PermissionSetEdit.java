/*
 * Lets an administrator create or modify a permission set in a bean editor form, then leaves
 * through the supplied PageBack on save or cancel. The page model reloads a persisted set by id on
 * each request and keeps a new set as it was passed in. On submit the form values are validated
 * and copied into the set. The name is then checked against other sets and embeddings are checked
 * for cycles. Only after both checks pass is the set saved and audited.
 */
package com.welremex.quickbuild.web.page.administration.permissionset;

import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.PermissionSetManager;
import com.welremex.quickbuild.entitymanager.impl.PermissionSetException;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.PermissionSet;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.page.PageBack;
import com.welremex.quickbuild.web.page.administration.AdministrationPage;

import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.LoadableDetachableModel;

public class PermissionSetEdit extends AdministrationPage {

	private PermissionSet permissionSet;
	
	private PageBack pageback;
	
	public PermissionSetEdit(PermissionSet permissionSet, PageBack pageback) {
		this.permissionSet = permissionSet;
		this.pageback = pageback;
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();

		// Reloading by id means each request edits a freshly loaded entity; a new set has no id
		// yet, so the instance passed to the constructor stays in the model across requests.
		setDefaultModel(new LoadableDetachableModel<PermissionSet>() {

			@Override
			protected PermissionSet load() {
				if (!permissionSet.isNew())
					return PermissionSetManager.instance.load(permissionSet.getId());
				else
					return permissionSet;
			}

		});
		
		// Captured before any editing and later passed to save, so save receives the name the set
		// had when this page was built even if the form renames it.
		String oldName = getPermissionSet().getName();

		final EditContext editContext = new EditContext(getPermissionSet());

		Form form = new Form("form") {
			@Override
			protected void onSubmit() {
				editContext.validate(false);

				if (!editContext.hasError()) {
					String previousAuditContent;
					// The before snapshot must be taken before update copies the form values in;
					// whether it is null later decides if the audit says modified or added.
					if (!getPermissionSet().isNew())
						previousAuditContent = VersionedDocument.fromBean(getPermissionSet()).toXML();
					else
						previousAuditContent = null;
					editContext.update(getPermissionSet());
					PermissionSet permissionSetWithSameName = PermissionSetManager.instance.get(getPermissionSet().getName());
					if (permissionSetWithSameName != null) {
						// A match is a clash unless it is this same persisted set, e.g. saving set
						// 5 with its unchanged name finds set 5 itself and passes.
						if (getPermissionSet().isNew() || !permissionSetWithSameName.getId().equals(getPermissionSet().getId())) {
							editContext.getProperty("name").setError("This name is already used by another permission set.");
							getSession().error("Fix errors below.");
							return;
						}
					}
					
					try {
						PermissionSetManager.instance.checkCircularEmbeddings(getPermissionSet());
					} catch (PermissionSetException e) {
						editContext.getProperty("permissions").setError(e.getMessage());
						getSession().error("Fix errors below.");
						return;
					}

					PermissionSetManager.instance.save(getPermissionSet(), oldName);
					if (previousAuditContent != null) {
						AuditManager.instance.audit("Administration::Permission Set", "Permission set '" + getPermissionSet().getName() + "' was modified.",
								VersionedDocument.fromBean(getPermissionSet()).toXML(), previousAuditContent);
					} else {
						AuditManager.instance.audit("Administration::Permission Set", "Permission set '" + getPermissionSet().getName() + "' was added.");
					}
					
					getSession().info("Settings have been saved.");
					pageback.go();
				} else {
					getSession().error("Fix errors below.");
				}
			}
		};
		form.add(new BeanEditor("editor", editContext));
		form.add(new Link("cancel") {

			@Override
			public void onClick() {
				pageback.go();
			}
			
		});
		
		add(form);
	}

	public PermissionSet getPermissionSet() {
		return (PermissionSet) getDefaultModelObject();
	}
}
