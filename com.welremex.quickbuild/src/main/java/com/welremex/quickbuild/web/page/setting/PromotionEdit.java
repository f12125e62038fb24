/*
 * Validates the bean editor's values, applies them to a promotion, and then adds or replaces that
 * promotion in the current configuration's list, saving and auditing the change. The path depends
 * on promotionName. Null means a new promotion, checked against existing names and the overwrite
 * box. A name found in this configuration means an edit in place. A name not found here means an
 * inherited promotion being overridden. Any name clash sets an error on the name property and
 * keeps the user on the form; success returns to the promotions tab.
 */
package com.welremex.quickbuild.web.page.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.setting.configuration.promotion.Promotion;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;

import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 * Lets user add a promotion, or edit (or override) an existing one of the current configuration.
 */
@SuppressWarnings("serial")
public class PromotionEdit extends Panel {

	/**
	 * Bound by name through the PropertyModel of the checkbox below.
	 */
	private boolean overwrite;
	
	/**
	 * A null promotionName means a new promotion is being created. Otherwise it is the name the 
	 * promotion had before this edit. overwritable only decides whether the overwrite checkbox 
	 * is shown.
	 */
	public PromotionEdit(String id, final Promotion promotion, final String promotionName, final boolean overwritable) {
		super(id);
		
		// The editor works on the same promotion object that gets saved, and update changes that
		// object before any name check, so a refused save still leaves it holding the submitted
		// values.
		final EditContext editContext = new EditContext(promotion);
		Form<?> form = new Form<Void>("form") {

			@Override
			protected void onSubmit() {
				String error = null;
				editContext.validate(false);
				if (!editContext.hasError()) {
					editContext.update(promotion);
					
					Configuration configuration = Context.getConfiguration();
					if (promotionName == null) {
						int promotionIndex = configuration.getPromotionIndex(promotion.getName());
						// With overwrite ticked, a taken name replaces the existing entry at its
						// index instead of failing. Example: adding a new 'deploy' while 'deploy'
						// exists gives a name error when unticked, and swaps the entry in when
						// ticked.
						if (!overwrite && promotionIndex != -1) {
							editContext.getProperty("name")
									.setError("This name is already used by another promotion in this configuration.");
							error = "Fix errors below.";
						} else {
							String auditContent = VersionedDocument.fromBean(promotion).toXML();
							if (promotionIndex != -1) {
								String previousAuditContent = VersionedDocument.fromBean(
										configuration.getPromotions().get(promotionIndex)).toXML();
								configuration.getPromotions().set(promotionIndex, promotion);
								AuditManager.instance.audit(configuration, "Promotion '" + promotion.getName() + "' was modified.", 
										auditContent, previousAuditContent);
								getSession().info("Promotion '" + promotion.getName() + "' modified.");
							} else {
								configuration.getPromotions().add(promotion);
								AuditManager.instance.audit(configuration, "Promotion '" + promotion.getName() + "' was added.", 
										auditContent, null);
								getSession().info("Promotion '" + promotion.getName() + "' added.");
							}
							ConfigurationManager.instance.savePromotions(configuration);
						}
					} else {
						int promotionIndex = configuration.getPromotionIndex(promotionName);
						// A promotion not declared by this configuration is added here as an override.
						if (promotionIndex != -1) {
							// A rename is refused only when the new name belongs to another entry;
							// keeping the old name passes because it equals promotionName.
							// Example: editing 'deploy' to 'release' fails if 'release' is already
							// declared here.
							if (!promotion.getName().equals(promotionName) 
									&& configuration.getPromotionIndex(promotion.getName()) != -1) {
								editContext.getProperty("name")
										.setError("This name is already used by another promotion in this configuration.");
								error = "Fix errors below.";
							} else {
								String previousAuditContent = VersionedDocument.fromBean(
										configuration.getPromotions().get(promotionIndex)).toXML();
								configuration.getPromotions().set(promotionIndex, promotion);
								ConfigurationManager.instance.savePromotions(configuration);
								AuditManager.instance.audit(configuration, "Promotion '" + promotion.getName() + "' was modified.", 
										VersionedDocument.fromBean(promotion).toXML(), previousAuditContent);
								getSession().info("Promotion '" + promotion.getName() + "' modified.");
							}
						} else if (configuration.getPromotionIndex(promotion.getName()) != -1) {
							editContext.getProperty("name")
									.setError("This name is already used by another promotion in this configuration.");
							error = "Fix errors below.";
						} else {
							// The promotion is appended to the configuration's own list; unlike
							// the other paths, this audit is written without old or new content.
							configuration.getPromotions().add(promotion);
							ConfigurationManager.instance.savePromotions(configuration);
							AuditManager.instance.audit(configuration, "Promotion '" + promotion.getName() + "' was overridden.");
							getSession().info("Promotion '" + promotion.getName() + "' overridden.");
						}
					}
				} else {
					error = "Fix errors below.";
				}
				
				// Only a null error leaves the form; otherwise the session error and any
				// name-property error show on the same form.
				if (error == null) {
					PageParameters params = ConfigurationSettingPage.params4(
							Context.getConfiguration().getId(), PromotionsPanel.SETTING_NAME);
					setResponsePage(ConfigurationSettingPage.class, params);
				} else {
					getSession().error(error);
				}
			}
			
		};
		
		form.add(new BeanEditor("editor", editContext));
		// PropertyModel finds the overwrite field by this string at runtime, so renaming the field
		// breaks the checkbox without a compile error.
		form.add(new CheckBox("overwrite", new PropertyModel<Boolean>(this, "overwrite")) {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// overwrite is read only on the new-promotion path, so the box matters only there.
				setVisible(overwritable);
			}
			
		});
		
		form.add(new Link<Void>("cancel") {

			@Override
			public void onClick() {
				PageParameters params = ConfigurationSettingPage.params4(
						Context.getConfiguration().getId(), PromotionsPanel.SETTING_NAME);
				setResponsePage(ConfigurationSettingPage.class, params);
			}
			
		});
		
		add(form);
	}

}
