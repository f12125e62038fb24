/*
 * Lets an administrator create or change one authenticator in the stored security setting, where
 * each authenticator is kept as a versioned document matched by its name value. A null name marks
 * a new entry, either blank or copied, and a non-null name marks the existing entry to replace.
 * The form edits a bean wrapping the authenticator. On a valid submit the result is either
 * appended or written into the matching document, after a check that no other entry already holds
 * the new name, and is then saved before the list page is shown.
 */
package com.welremex.quickbuild.web.page.administration.security;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.entitymanager.SettingManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.security.Authenticator;
import com.welremex.quickbuild.setting.system.SecuritySetting;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.component.editor.PropertyEditor;
import com.welremex.quickbuild.web.page.administration.AdministrationPage;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;

@SuppressWarnings("serial")
public class AuthenticatorEdit extends AdministrationPage {

	/**
	 * Name the authenticator had when the page opened; null means a submit adds rather than
	 * replaces, and it stays the key for finding the entry to replace even if the user renames the
	 * authenticator.
	 */
	private String authenticatorName;
	
	private Authenticator authenticator;
	
	public AuthenticatorEdit(String authenticatorName, Authenticator authenticator) {
		this.authenticatorName = authenticatorName;
		this.authenticator = authenticator;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		add(new Label("authenticatorTitle", authenticatorName != null
				? "Editing Authenticator": "Defining New Authenticator"));
		
		final AuthenticatorEditBean bean = new AuthenticatorEditBean();
		bean.setAuthenticator(authenticator);
		
		final EditContext editContext = new EditContext(bean);
		
		Form<?> form = new Form<Void>("form") {

			@Override
			protected void onSubmit() {
				editContext.validate(false);
				if (!editContext.hasError()) {
					editContext.update(bean);
					
					Authenticator authenticator = bean.getAuthenticator();
					VersionedDocument newDom = VersionedDocument.fromBean(authenticator);
					
					// Nested edit context holding the authenticator's own properties, so the
					// duplicate-name error lands on its name field rather than on the page as a
					// whole.
					EditContext authenticatorEditContext = (EditContext) editContext.getProperty("authenticator").getValue();
					if (authenticatorName == null) {
						if (getDom(authenticator.getName()) != null) {
							authenticatorEditContext.getProperty("name").setError(
								"This name is already used by another authenticator.");
							getSession().error("Fix errors below");
						} else {
							getSecuritySetting().getAuthenticatorDOMs().add(newDom);
							SettingManager.instance.saveSecuritySetting(getSecuritySetting());
							getSession().info("Settings have been saved.");
							setResponsePage(SecuritySettingPage.class);
						}
					} else {
						// The entry is found by its original name; the duplicate check runs only
						// on a rename, since an unchanged name would match the entry itself.
						// Renaming "ldap" to "ad" while an "ad" entry exists puts the error on the
						// name field and saves nothing.
						VersionedDocument dom = getDom(authenticatorName);
						if (dom == null)
							throw new QuickbuildException("Authenticator '" + authenticatorName + "' not found.");
						else if (!authenticator.getName().equals(authenticatorName) && getDom(authenticator.getName()) != null) {
							authenticatorEditContext.getProperty("name").setError(
								"This name is already used by another authenticator.");
							getSession().error("Fix errors below");
						} else {
							// Replaces the content of the found document in place, so the entry
							// keeps its position in the list.
							dom.setWrapped(newDom.getWrapped());
							SettingManager.instance.saveSecuritySetting(getSecuritySetting());
							getSession().info("Settings have been saved.");
							setResponsePage(SecuritySettingPage.class);
						}
					}
				} else {
					getSession().error("Fix errors below");
				}
			}
			
		};
		form.add(new PropertyEditor("editor", AuthenticatorEditBean.class, editContext.getProperty("authenticator")));

		form.add(new Link<Void>("cancel") {

			@Override
			public void onClick() {
				setResponsePage(SecuritySettingPage.class);
			}
			
		});
		
		add(form);
	}
	
	/**
	 * Returns the first document whose name value equals the argument, or null when none does.
	 */
	private VersionedDocument getDom(String authenticatorName) {
		for (VersionedDocument dom: getSecuritySetting().getAuthenticatorDOMs()) {
			if (dom.getValue("name").equals(authenticatorName))
				return dom;
		}
		return null;
	}
	
	private SecuritySetting getSecuritySetting() {
		return SettingManager.instance.getSecuritySettingDef();
	}
}
