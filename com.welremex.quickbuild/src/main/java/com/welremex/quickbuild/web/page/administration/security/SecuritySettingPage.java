/*
 * Lists the authenticators held in the stored security setting and edits its single sign-on
 * provider. The table reads the stored setting on each render, and its links open the edit page
 * for an entry, for a copy of it or for a new one, while the delete links remove entries by name
 * and save at once. The SSO form edits a bean wrapping the provider; on a valid submit it writes
 * it back as a versioned document, saves, and records an audit entry with the setting's XML before
 * and after. Successful submits redirect to a fresh instance of this page so it shows the saved
 * state.
 */
package com.welremex.quickbuild.web.page.administration.security;

import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.SettingManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.security.Authenticator;
import com.welremex.quickbuild.security.FailSafeAuthenticator;
import com.welremex.quickbuild.security.SSOProvider;
import com.welremex.quickbuild.setting.system.SecuritySetting;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.component.TextLink;
import com.welremex.quickbuild.web.component.datatablesupport.DataProvider;
import com.welremex.quickbuild.web.component.datatablesupport.SelectionColumn;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.component.editor.EditorHelper;
import com.welremex.quickbuild.web.component.editor.PropertyEditor;
import com.welremex.quickbuild.web.page.administration.AdministrationPage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DefaultDataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.feedback.ComponentFeedbackMessageFilter;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

@SuppressWarnings("serial")
public class SecuritySettingPage extends AdministrationPage {

	/**
	 * Keeps the rows the user ticked across requests as part of this page's state; both delete
	 * links clear it after saving so no removed entry stays selected.
	 */
	private SelectionColumn<Authenticator> selectionColumn = 
			new SelectionColumn<Authenticator>();
	
	public SecuritySettingPage() {
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		add(new Link<Void>("addNew") {

			@Override
			public void onClick() {
				// Null name and null authenticator start a blank definition that the edit page
				// will add rather than use to replace an entry.
				setResponsePage(new AuthenticatorEdit(null, null));
			}
			
		});

		Link<?> link;
		add(link = new Link<Void>("deleteSelected") {

			@Override
			public void onClick() {
				SecuritySetting securitySetting = SettingManager.instance.getSecuritySettingDef();
				// Each selected authenticator removes every stored document with its name, not
				// only the first, and removing through the iterator avoids a
				// ConcurrentModificationException while the list is looped over.
				for (Authenticator authenticator: selectionColumn.getSelections()) {
					Iterator<VersionedDocument> it = securitySetting.getAuthenticatorDOMs().iterator();
					while (it.hasNext()) {
						VersionedDocument dom = it.next();
						if (dom.getValue("name").equals(authenticator.getName()))
							it.remove();
					}
				}
				SettingManager.instance.saveSecuritySetting(securitySetting);
				selectionColumn.getSelections().clear();
			}
			
		});
		link.add(new ConfirmBehavior("Do you really want to delete selected authenticators?"));
		
		add(link = new Link<Void>("deleteAll") {

			@Override
			public void onClick() {
				SecuritySetting securitySetting = SettingManager.instance.getSecuritySettingDef();
				securitySetting.getAuthenticatorDOMs().clear();
				SettingManager.instance.saveSecuritySetting(securitySetting);
				selectionColumn.getSelections().clear();
			}
			
		});
		link.add(new ConfirmBehavior("Do you really want to delete all authenticators?"));
		
		List<IColumn<Authenticator>> columns = new ArrayList<IColumn<Authenticator>>();
		
		columns.add(selectionColumn);
		
		columns.add(new AbstractColumn<Authenticator>(new Model<String>("Name")) {

			@Override
			public void populateItem(Item<ICellPopulator<Authenticator>> cellItem, String componentId, final IModel<Authenticator> rowModel) {
				final Authenticator authenticator = rowModel.getObject();
				Fragment fragment = new Fragment(componentId, "authenticatorFrag", SecuritySettingPage.this);
				fragment.add(new TextLink<Void>("link", authenticator.getName()) {

					@Override
					public void onClick() {
						// Passing the current name makes the edit page replace this entry, which
						// it looks up by that name.
						setResponsePage(new AuthenticatorEdit(authenticator.getName(), authenticator));
					}
					
				});
				
				fragment.add(new Link<Void>("copy") {

					@Override
					public void onClick() {
						// The clone opens as a new entry; if it keeps the source's name, saving it
						// unchanged hits the edit page's duplicate-name check, so the user must
						// rename it first.
						Authenticator newAuthenticator = (Authenticator) BeanUtils.clone(authenticator);
						setResponsePage(new AuthenticatorEdit(null, newAuthenticator));
					}
					
				});
				
				cellItem.add(fragment);
			}
		});
		columns.add(new AbstractColumn<Authenticator>(new Model<String>("Type")) {

			@Override
			public void populateItem(Item<ICellPopulator<Authenticator>> cellItem, String componentId, final IModel<Authenticator> rowModel) {
				Authenticator authenticator = rowModel.getObject();
				cellItem.add(new Label(componentId, EditorHelper.getName(authenticator.getClass())));
				// Marks fail-safe authenticators with the red style class; nowrap keeps the type
				// name on one line.
				if (authenticator instanceof FailSafeAuthenticator)
					cellItem.add(new AttributeModifier("class", "red"));
				cellItem.add(new AttributeModifier("nowrap", "true"));
			}
		});
		columns.add(new AbstractColumn<Authenticator>(new Model<String>("Description")) {

			@Override
			public void populateItem(Item<ICellPopulator<Authenticator>> cellItem, String componentId, final IModel<Authenticator> rowModel) {
				Authenticator authenticator = rowModel.getObject();
				cellItem.add(new Label(componentId, authenticator.getDescription()));
			}
			
		});
		columns.add(new AbstractColumn<Authenticator>(new Model<String>("Disabled")) {

			@Override
			public void populateItem(Item<ICellPopulator<Authenticator>> cellItem, String componentId, final IModel<Authenticator> rowModel) {
				Authenticator authenticator = rowModel.getObject();
				cellItem.add(new Label(componentId, authenticator.isDisabled() ? "yes" : "no"));
			}
			
		});
		
		DataProvider<Authenticator> dataProvider = new DataProvider<Authenticator>() {

			@Override
			public Iterator<? extends Authenticator> iterator(int first, int count) {
				// Returns every authenticator regardless of first and count, which matches the
				// table being built with Integer.MAX_VALUE rows per page so that all rows fit on a
				// single page.
				return SettingManager.instance.getSecuritySettingDef().getAuthenticators(false).iterator();
			}

			@Override
			public int size() {
				return SettingManager.instance.getSecuritySettingDef().getAuthenticatorDOMs().size();
			}
			
		};
		add(new DefaultDataTable<Authenticator>("authenticators", columns, dataProvider, Integer.MAX_VALUE));

		// This instance is captured when the page is built. The SSO form's submit reloads the
		// stored setting before modifying and saving it.
		final SecuritySetting securitySetting = SettingManager.instance.getSecuritySettingDef();
		final SSOProviderEditBean ssoProviderEditBean = new SSOProviderEditBean();
		ssoProviderEditBean.setSsoProvider(securitySetting.getSSOProvider(false));
		final EditContext ssoProviderEditContext = new EditContext(ssoProviderEditBean);
		
		Form<?> form = new Form<Void>("ssoForm") {

			@Override
			protected void onSubmit() {
				super.onSubmit();
				
				ssoProviderEditContext.validate(false);
				if (!ssoProviderEditContext.hasError()) {
					SecuritySetting currentSetting = SettingManager.instance.getSecuritySettingDef();
					// Serialized before the bean's values are applied, so the audit receives the
					// setting's XML as it was; the call after saving supplies the new XML.
					String previousAuditContent = VersionedDocument.fromBean(currentSetting).toXML();
					ssoProviderEditContext.update(ssoProviderEditBean);
					// The provider is stored as a versioned document built from the edited bean,
					// replacing the one the setting held.
					currentSetting.setSsoProviderDOM(VersionedDocument.fromBean(ssoProviderEditBean.getSsoProvider()));
					SettingManager.instance.saveSecuritySetting(currentSetting);
					AuditManager.instance.audit("Administration::System Setting", 
							"Security setting was modified.", 
							VersionedDocument.fromBean(currentSetting).toXML(), 
							previousAuditContent);
					getSession().info("SSO provider has been updated.");
					// Redirecting to the class rather than reusing this instance rebuilds the page
					// from the saved setting, and the info message sits on the session so it
					// survives the redirect.
					setResponsePage(SecuritySettingPage.class);
				} else {
					getSession().error("Fix errors below.");
				}
			}
			
		};
		form.add(new PropertyEditor("editor", SSOProviderEditBean.class, ssoProviderEditContext.getProperty("ssoProvider")));
		
		SSOProvider ssoProvider = securitySetting.getSSOProvider(true);
		if (ssoProvider != null) {
			// The provider may offer its own export link; when it offers none, or there is no
			// provider, an invisible placeholder still fills the exportLink id, since Wicket needs
			// a component for each id in the markup.
			Component exportLink = ssoProvider.newExportLink("exportLink");
			if (exportLink != null)
				form.add(exportLink);
			else
				form.add(new WebMarkupContainer("exportLink").setVisible(false));
		} else {
			form.add(new WebMarkupContainer("exportLink").setVisible(false));
		}
		// Shows only messages reported against the form component itself.
		form.add(new FeedbackPanel("feedback", new ComponentFeedbackMessageFilter(form)));
		
		add(form);
	}

}
