/*
 * Edits one aggregation bean and stores it in the current configuration. It handles three cases:
 * adding a new aggregation when aggregationName is null, editing the one stored under
 * aggregationName (possibly renaming it), and saving one that has no DOM under that name as an
 * override. A type menu replaces the whole panel with a fresh instance of another aggregation
 * class, carrying over the shared fields. The overwrite flag is bound to a checkbox that is shown
 * only when overwritable is true, and it lets an add replace an existing aggregation of the same
 * name.
 */
package com.welremex.quickbuild.web.page.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.web.behavior.menu.TypeMenuBehavior;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.component.editor.EditorHelper;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

@SuppressWarnings("serial")
public class AggregationEdit extends Panel {

	/**
	 * The field is bound by its name through PropertyModel("overwrite"), so renaming it breaks the
	 * checkbox binding.
	 */
	private boolean overwrite;
	
	public AggregationEdit(String id, final Aggregation aggregation, final String aggregationName, 
			final boolean overwritable) {
		super(id);
		
		add(new Label("aggregationType", EditorHelper.getName(aggregation.getClass())));
		
		WebMarkupContainer changeTypeBtn = new WebMarkupContainer("changeType");
		add(changeTypeBtn);
		changeTypeBtn.add(new TypeMenuBehavior<Aggregation>() {

			@Override
			public void onSelect(Class<Aggregation> aggregationClass) {
				Aggregation newAggregation;
				try {
					// The chosen class needs an accessible no-argument constructor, and any
					// reflective failure is rethrown unchecked.
					newAggregation = aggregationClass.newInstance();
				} catch (Exception e) {
					throw ExceptionUtils.wrapAsUnchecked(e);
				}
				
				// Only these five common properties carry over, so type-specific settings start at
				// the new class's defaults. Form input not yet submitted is lost, because values
				// are read from the bean, not the form.
				newAggregation.setName(aggregation.getName());
				newAggregation.setDescription(aggregation.getDescription());
				newAggregation.setBuildMatcher(aggregation.getBuildMatcher());
				newAggregation.setEnabled(aggregation.isEnabled());
				newAggregation.setInheritable(aggregation.isInheritable());
				
				// The replacement gets the same aggregationName and overwritable, so add or edit
				// mode survives a type change.
				AggregationEdit editor = new AggregationEdit(id, newAggregation, aggregationName, overwritable);
				AggregationEdit.this.replaceWith(editor);
			}
			
		});
		
		String description = EditorHelper.getDescription(aggregation.getClass());
		Label label = new Label("description", description);
		// With escaping off, the description is rendered as HTML markup. It is hidden when the
		// class has none.
		label.setEscapeModelStrings(false);
		if (description == null)
			label.setVisible(false);
		add(label);
		
		// The context wraps the same aggregation object that update writes the submitted values
		// back into.
		final EditContext editContext = new EditContext(aggregation);
		
		Form<?> form = new Form<Void>("form") {

			@Override
			protected void onSubmit() {
				editContext.validate(false);

				if (!editContext.hasError()) {
					// After update the bean holds the submitted values, including any new name,
					// and the name lookups below use that name.
					editContext.update(aggregation);
					
					Configuration configuration = Context.getConfiguration();
					if (aggregationName == null) {
						VersionedDocument existingAggregationDOM = configuration.getAggregationDOMs().get(aggregation.getName());
						// For example, adding "nightly" when "nightly" already exists is audited
						// as a modification if overwrite is checked. If it is unchecked, the add
						// is rejected with an error on the name field.
						if (overwrite || existingAggregationDOM == null) {
                            // Both XML snapshots are taken before saveAggregation, so the previous
                            // content is the stored state before it is overwritten.
                            String auditContent = VersionedDocument.fromBean(aggregation).toXML();
							if (existingAggregationDOM != null) {
	                            String previousAuditContent = existingAggregationDOM.toXML();
                                AuditManager.instance.audit(configuration, "Aggregation '" + aggregation.getName() + "' was modified.", auditContent, previousAuditContent);
								getSession().info("Aggregation '" + aggregation.getName() + "' modified.");
							} else {
                                AuditManager.instance.audit(configuration, "Aggregation '" + aggregation.getName() + "' was added.", auditContent, null);
								getSession().info("Aggregation '" + aggregation.getName() + "' added.");
							}
							
							// The add and override branches pass null here, while the edit branch
							// passes the original name.
							ConfigurationManager.instance.saveAggregation(configuration, aggregation, null);
							
							PageParameters params = ConfigurationSettingPage.params4(configuration.getId(), 
									"aggregations");
							setResponsePage(ConfigurationSettingPage.class, params);
						} else {
							editContext.getProperty("name").setError(
									"This name is already used by another aggregation in this configuration.");
							getSession().error("Fix errors below.");
						}
					} else {
						// Edit mode: dom is the aggregation as stored under its original name, and
						// its XML serves as the previous audit content.
						VersionedDocument dom = configuration.getAggregationDOMs().get(aggregationName);
						if (dom != null) {
							// A rename is accepted only if the name is unchanged or the new name
							// is free. For example, renaming "a" to "b" while "b" exists sets the
							// name error.
							if (aggregation.getName().equals(aggregationName) || 
									configuration.getAggregationDOMs().get(aggregation.getName()) == null) {
								ConfigurationManager.instance.saveAggregation(configuration, aggregation, aggregationName);

	                            AuditManager.instance.audit(configuration, "Aggregation '" + aggregation.getName() + "' was modified.", 
	                            		VersionedDocument.fromBean(aggregation).toXML(), dom.toXML());

	                            PageParameters params = ConfigurationSettingPage.params4(Context.getConfiguration().getId(), 
										"aggregations");
								setResponsePage(ConfigurationSettingPage.class, params);
								getSession().info("Aggregation '" + aggregation.getName() + "' modified.");
							} else {
								editContext.getProperty("name").setError(
										"This name is already used by another aggregation in this configuration.");
								getSession().error("Fix errors below.");
							}
						} else {
							// No DOM exists under the original name, so the aggregation is saved
							// as a new entry and audited with a message only, without XML content.
							ConfigurationManager.instance.saveAggregation(configuration, aggregation, null);

                            AuditManager.instance.audit(configuration, "Aggregation '" + aggregation.getName() + "' was overridden.");
							
							PageParameters params = ConfigurationSettingPage.params4(Context.getConfiguration().getId(), 
									"aggregations");
							setResponsePage(ConfigurationSettingPage.class, params);
							getSession().info("Aggregation '" + aggregation.getName() + "' overridden.");
						}
					}
				} else {
					getSession().error("Fix errors below.");
				}
			}
			
		};
		form.add(new BeanEditor("editor", editContext));
		// The checkbox is shown only when overwritable is true, and its value is read only in add
		// mode.
		form.add(new CheckBox("overwrite", new PropertyModel<Boolean>(this, "overwrite")) {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				setVisible(overwritable);
			}
			
		});
		form.add(new Link<Void>("cancel") {

			@Override
			public void onClick() {
				PageParameters params = ConfigurationSettingPage.params4(Context.getConfiguration().getId(), 
						"aggregations");
				setResponsePage(ConfigurationSettingPage.class, params);
			}
			
		});
		
		add(form);
	}

}
