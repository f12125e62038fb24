/*
 * Builds an edit form for the current configuration's properties whose getters carry the Advanced
 * annotation. On submit it validates, applies, saves and audits the changes, then returns to the
 * settings page. The constructor collects the property names and passes them, with the live
 * configuration, to an EditContext. A BeanEditor renders that context inside the form. Submit
 * takes an XML snapshot of the general and advanced settings before updating, so the audit entry
 * can hold both the old and the new content. Cancel only redirects and leaves the configuration as
 * it was.
 */
package com.welremex.quickbuild.web.page.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Advanced;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.setting.configuration.artifactstorage.ArtifactStorage;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.component.viewer.ViewContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

@SuppressWarnings("serial")
public class AdvancedSettingEdit extends Panel {

	public AdvancedSettingEdit(String id) {
		super(id);

		List<String> propertyNames = new ArrayList<>();
		// Only getters annotated Advanced are kept, the same filter the read-only panel uses, so
		// the editor shows exactly the properties that panel lists.
		for (Method getter: ViewContext.getViewables(Configuration.class)) {
			if (getter.getAnnotation(Advanced.class) != null) 
				propertyNames.add(BeanUtils.getPropertyName(getter));
		}
		
		final EditContext editContext = new EditContext(Context.getConfiguration(), 
				propertyNames.toArray(new String[propertyNames.size()]));

		Form<?> form = new Form<Void>("form") {

			@Override
			protected void onSubmit() {
				editContext.validate(false);
				if (!editContext.hasError()) {
                    // The snapshot has to be taken before the update on the next line, because
                    // update writes into the same object returned by Context.getConfiguration().
                    // Taken afterwards, the old and new audit content would be identical.
                    String previousAuditContent = VersionedDocument.fromBean(Context.getConfiguration().cloneGeneralAndAdvancedSettings()).toXML();
					editContext.update(Context.getConfiguration());
					
					// rebuild artifact storage dom from the updated bean
					ArtifactStorage artifactStorage = Context.getConfiguration().getArtifactStorage();
					// The DOM is rebuilt from the updated bean each time, and a null storage sets
					// it to null, so the DOM mirrors the bean even when no storage is set.
					if (artifactStorage != null)
						Context.getConfiguration().setArtifactStorageDOM(VersionedDocument.fromBean(artifactStorage));
					else
						Context.getConfiguration().setArtifactStorageDOM(null);
					
					// The configuration is saved before the audit call, and the new audit content
					// is serialized again from the updated configuration.
					ConfigurationManager.instance.save(Context.getConfiguration());
					AuditManager.instance.audit(Context.getConfiguration(), 
							"Configuration advanced setting was modified.", 
							VersionedDocument.fromBean(Context.getConfiguration().cloneGeneralAndAdvancedSettings()).toXML(), 
							previousAuditContent);
					
					PageParameters params = ConfigurationSettingPage.params4(Context.getConfiguration().getId(), 
							AdvancedSettingPanel.SETTING_NAME);
					// The redirect lands on the advanced tab of the same configuration, and the
					// info message is queued on the session so it shows after the redirect.
					setResponsePage(ConfigurationSettingPage.class, params);
					getSession().info("Setting saved.");
				} else {
					// When validation fails, nothing is updated or saved and the form renders
					// again.
					getSession().error("Fix errors below.");
				}
			}
			
		};
		form.add(new BeanEditor("editor", editContext));
		
		form.add(new Link<Void>("cancel") {

			@Override
			public void onClick() {
				PageParameters params = ConfigurationSettingPage.params4(Context.getConfiguration().getId(), 
						AdvancedSettingPanel.SETTING_NAME);
				setResponsePage(ConfigurationSettingPage.class, params);
			}
			
		});
		
		add(form);
	}
}
