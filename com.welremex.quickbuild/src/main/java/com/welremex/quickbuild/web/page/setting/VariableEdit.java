/*
 * Form for adding, overriding or modifying a variable of the current configuration. On submit the
 * edited bean values are validated and copied into the given variable. One of several paths then
 * runs, depending on whether an original variable name was given and whether the configuration
 * holds that name. Each successful path writes the variables list, saves it and records an audit
 * entry. A failure puts an error on the session and keeps the user on the form, while success
 * redirects to the configuration's variables tab.
 */
package com.welremex.quickbuild.web.page.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.variable.Variable;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;

import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 * Let user edit variable info, no matter it is for creating a new variable or if it is for 
 * editing an existing variable.
 *
 */
@SuppressWarnings("serial")
public class VariableEdit extends Panel {
	/**
	 * Bound by name through the PropertyModel of the overwrite checkbox, so renaming this field
	 * breaks that binding. It stays false unless the visible checkbox is ticked.
	 */
	private boolean overwrite;
	
	public VariableEdit(String id, final Variable var, final String varName, final boolean overwritable) {
		super(id);
		
		final EditContext editContext = new EditContext(var);
		Form<?> form = new Form<Void>("form") {

			@SuppressWarnings("unchecked")
			@Override
			protected void onSubmit() {
				String error = null;
				editContext.validate(false);
				if (!editContext.hasError()) {
					editContext.update(var);
					
					Configuration configuration = Context.getConfiguration();
					// A null varName means a new variable. A name already present is rejected
					// unless overwrite is set; with overwrite set, the existing entry is replaced
					// at the same index and both the old and new XML go to the audit log.
					if (varName == null) {
						int varIndex = configuration.getVarIndex(var.getName());
						if (!overwrite && varIndex != -1) {
							editContext.getProperty("name")
									.setError("This name is already used by another variable in this configuration.");
							error = "Fix errors below.";
						} else {
							String auditContent = VersionedDocument.fromBean(var).toXML();
							
							if (varIndex != -1) {
								String previousAuditContent = VersionedDocument.fromBean(configuration.getVariables().get(varIndex)).toXML();
								configuration.getVariables().set(varIndex, var);
								
								AuditManager.instance.audit(configuration, "Variable '" + var.getName() + "' was modified.", 
										auditContent, previousAuditContent);
								getSession().info("Variable '" + var.getName() + "' modified.");
							} else {
								configuration.getVariables().add(var);
								
								AuditManager.instance.audit(configuration, "Variable '" + var.getName() + "' was added.", 
										auditContent, null);
								getSession().info("Variable '" + var.getName() + "' added.");
							}
							ConfigurationManager.instance.saveVariables(configuration);
						}
					} else {
						// Editing an existing name. If the configuration holds varName, the entry
						// is replaced at the same index; otherwise the variable is appended as an
						// override.
						int varIndex = configuration.getVarIndex(varName);
						if (varIndex != -1) {
							// The equals check skips the collision test when the name is
							// unchanged, since getVarIndex would then find the variable itself.
							// Example: editing "x" and renaming it to "y" fails if "y" is already
							// listed, while keeping "x" passes.
							if (!var.getName().equals(varName) && configuration.getVarIndex(var.getName()) != -1) {
								editContext.getProperty("name")
										.setError("This name is already used by another variable in this configuration hierarchy.");
								error = "Fix errors below.";
							} else {
								String previousAuditContent = VersionedDocument.fromBean(configuration.getVariables().get(varIndex)).toXML();
								configuration.getVariables().set(varIndex, var);
								ConfigurationManager.instance.saveVariables(configuration);
								
								AuditManager.instance.audit(configuration, "Variable '" + var.getName() + "' was modified.", 
										VersionedDocument.fromBean(var).toXML(), previousAuditContent);
								getSession().info("Variable '" + var.getName() + "' modified.");
							}
						} else if (configuration.getVarIndex(var.getName()) != -1) {
							editContext.getProperty("name")
									.setError("This name is already used by another variable in this configuration hierarchy.");
							error = "Fix errors below.";
						} else {
							configuration.getVariables().add(var);
							
							ConfigurationManager.instance.saveVariables(configuration);
							
							// This audit call passes only a message, with no XML content.
							AuditManager.instance.audit(configuration, "Variable '" + var.getName() + "' was overridden.");
							getSession().info("Variable '" + var.getName() + "' overridden.");
						}
					}
				} else {
					error = "Fix errors below.";
				}
				// A null error means every check passed and the change was saved.
				if (error == null) {
					PageParameters params = ConfigurationSettingPage
							.params4(Context.getConfiguration().getId(), "variables");
					
					setResponsePage(ConfigurationSettingPage.class, params);
				} else {
					getSession().error(error);
				}
			}
			
		};
		
		form.add(new BeanEditor("editor", editContext));
		form.add(new CheckBox("overwrite", new PropertyModel<Boolean>(this, "overwrite")) {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// Hidden when overwriting is not allowed. A hidden checkbox is not processed on
				// submit, so overwrite is not set from the form and a name clash in create mode is
				// always rejected.
				setVisible(overwritable);
			}
			
		});
		
		// Returns to the variables tab without saving; the submit handler, which holds all the
		// list changes and saves, does not run.
		form.add(new Link<Void>("cancel") {

			@Override
			public void onClick() {
				PageParameters params = ConfigurationSettingPage.params4(
						Context.getConfiguration().getId(), "variables");
				setResponsePage(ConfigurationSettingPage.class, params);
			}
			
		});
		
		add(form);
	}

}
