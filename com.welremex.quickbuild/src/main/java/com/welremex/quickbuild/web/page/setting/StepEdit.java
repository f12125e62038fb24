/*
 * Edits one step of the current configuration through a bean editor. On submit it creates the
 * step, updates an existing definition (possibly renaming it), or stores a new definition for a
 * step not yet defined here. Each change is audited, and the page then returns to the
 * configuration's step list. A null stepName means a new step; a StepPlacement then inserts the
 * new name into a parent composite step, which is re-saved and audited first. Choosing another
 * step type copies the shared settings into a new instance and swaps in a fresh StepEdit for it.
 */
package com.welremex.quickbuild.web.page.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.stepsupport.CompositeStep;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.web.behavior.menu.TypeMenuBehavior;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.component.editor.EditorHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

@SuppressWarnings("serial")
public class StepEdit extends Panel {
	
	/**
	 * Name the step had when editing started, or null when creating a new step. It decides which
	 * submit branch runs.
	 */
	private String stepName;
	
	/**
	 * Bound to the overwrite checkbox through a PropertyModel; only the new-step branch reads it.
	 */
	private boolean overwrite;
	
	public StepEdit(String id, final Step step, final String stepName, 
			final StepPlacement stepPlacement, final boolean overwritable) {
		super(id);
		
		this.stepName = stepName;

		add(new WebMarkupContainer("master") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				// The marker is shown only for the step named "master", which is also edited with
				// a reduced property set below.
				setVisible("master".equals(stepName));
			}
			
		});
		
		// With categories {"X","Y"} the label reads "X > Y > " followed by the step name; with no
		// categories, just the name.
		String[] categories = EditorHelper.getCategory(step.getClass());
		Label stepTypeLabel;
		if (categories.length == 0) {
			stepTypeLabel = new Label("stepType", EditorHelper.getName(step.getClass()));
		} else {
			stepTypeLabel = new Label("stepType", StringUtils.join(categories, " > ") 
					+ " > " + EditorHelper.getName(step.getClass()));
		}
		
		add(stepTypeLabel);

		WebMarkupContainer changeTypeBtn = new WebMarkupContainer("changeType");
		add(changeTypeBtn);
		changeTypeBtn.add(new TypeMenuBehavior<Step>() {

			@Override
			public void onSelect(Class<Step> stepClass) {
				Step newStep;
				try {
					// Needs a no-argument constructor; any instantiation failure is rethrown
					// unchecked.
					newStep = stepClass.newInstance();
				} catch (Exception e) {
					throw ExceptionUtils.wrapAsUnchecked(e);
				}
				
				// Settings common to every step are copied so they survive a type change.
				// Type-specific properties start at the new class's defaults.
				newStep.setName(step.getName());
				newStep.setDescription(step.getDescription());
				newStep.setEnabled(step.isEnabled());
				newStep.setExecuteCondition(step.getExecuteCondition());
				newStep.setDisconnectTolerance(step.getDisconnectTolerance());
				newStep.setLogLevel(step.getLogLevel());
				newStep.setStepRetry(step.getStepRetry());
				newStep.setShowLinksInLog(step.isShowLinksInLog());
				newStep.setNodeMatcher(step.getNodeMatcher());
				newStep.setTimeout(step.getTimeout());
				newStep.setPreExecuteAction(step.getPreExecuteAction());
				newStep.setPostExecuteAction(step.getPostExecuteAction());
				newStep.setInputOption(step.getInputOption());
				newStep.setOutputOption(step.getOutputOption());
				newStep.setRepetitions(step.getRepetitions());
				newStep.setNodePreference(step.getNodePreference());
				newStep.setInheritable(step.isInheritable());
				// Environments, the success condition and the child step names carry over only
				// when both the old and the new type are composite.
				if (step instanceof CompositeStep && newStep instanceof CompositeStep)
					((CompositeStep)newStep).setEnvironments(((CompositeStep)step).getEnvironments());
				
				newStep.setTimeout(step.getTimeout());
				
				if (step instanceof CompositeStep && newStep instanceof CompositeStep) {
					CompositeStep compositeStep = (CompositeStep) step;
					CompositeStep newCompositeStep = (CompositeStep) newStep;
					
					newCompositeStep.setSuccessCondition(compositeStep.getSuccessCondition());
					newCompositeStep.setChildStepNames(compositeStep.getChildStepNames());
				}
				
				// Reuses this panel's id, so replaceWith puts the new editor in the same place.
				// The original stepName is kept, so a later submit still takes the new-or-existing
				// branch chosen before the type change.
				StepEdit stepEdit = new StepEdit(id, newStep, stepName, stepPlacement, overwritable);
				StepEdit.this.replaceWith(stepEdit);
			}
			
		});
		
		String description = EditorHelper.getDescription(step.getClass());
		Label label = new Label("description", description);
		// The description is inserted as markup without escaping, and the label is hidden when the
		// class has none.
		label.setEscapeModelStrings(false);
		if (description == null)
			label.setVisible(false);
		add(label);
		
		final EditContext editContext;
		// The master step is edited without Step.MASTER_EXCLUDED_PROPERTIES.
		if ("master".equals(stepName))
			editContext = new EditContext(step, Step.MASTER_EXCLUDED_PROPERTIES, true);
		else 
			editContext = new EditContext(step);
		
		Form<?> form = new Form<Void>("form") {

			@Override
			protected void onSubmit() {
				// Validation runs first; the step object is changed only when the editor has no
				// errors.
				editContext.validate(false);
				
				if (!editContext.hasError()) {
					// Copies the edited values into step, so step.getName() below is the name just
					// entered, not the old one.
					editContext.update(step);

					Configuration configuration = Context.getConfiguration();
					
					String auditContent = null;
					String previousAuditContent = null;
					String auditAction = null;
					
					if (stepName == null) {
						VersionedDocument existingStepDOM = configuration.getStepDOMs().get(step.getName());
						// A new step may reuse an existing name only when overwrite is checked. In
						// that case existingStepDOM stays non-null, and the change is audited
						// below as a modification.
						if (!overwrite && existingStepDOM != null) {
							editContext.getProperty("name").setError("This name is already used by "
									+ "another step in this configuration.");
							getSession().error("Fix errors below.");
						} else {
							if (stepPlacement != null) {
								Step stepToModify;
								// For BEFORE/AFTER, the path's last element is the sibling and the
								// second-to-last is its parent composite step. For example, path
								// [p, q, r] with AFTER inserts the new name right after "r" in q's
								// child list.
								if (stepPlacement.getPosition() == StepPlacement.Position.BEFORE 
										|| stepPlacement.getPosition() == StepPlacement.Position.AFTER) {
									int stepPathSize = stepPlacement.getReferenceStepPath().size();
									Validate.isTrue(stepPathSize>=2);
									stepToModify = configuration.findStep(stepPlacement.getReferenceStepPath().get(stepPathSize-2));
									Validate.notNull(stepToModify);
									// The parent is serialized before its child list changes, so
									// the audit gets its old content.
									previousAuditContent = VersionedDocument.fromBean(stepToModify).toXML();

									CompositeStep referenceParentStep = (CompositeStep) stepToModify;
									String referenceStepName = stepPlacement.getReferenceStepPath().get(stepPathSize-1);
									int referenceIndex = referenceParentStep.getChildStepNames().indexOf(referenceStepName);
									Validate.isTrue(referenceIndex != -1);
									if (stepPlacement.getPosition() == StepPlacement.Position.BEFORE) {
										referenceParentStep.getChildStepNames().add(referenceIndex, step.getName());
									} else {
										// With children [a, b] and reference b, the new name is
										// appended, giving [a, b, new]; with reference a it gives
										// [a, new, b].
										if (referenceIndex == referenceParentStep.getChildStepNames().size()-1)
											referenceParentStep.getChildStepNames().add(step.getName());
										else
											referenceParentStep.getChildStepNames().add(referenceIndex+1, step.getName());
									}
								} else {
									// For INSIDE, the path's last element is the parent itself,
									// and the new step is appended as its last child.
									int stepPathSize = stepPlacement.getReferenceStepPath().size();
									Validate.isTrue(stepPathSize>=1);
									stepToModify = configuration.findStep(stepPlacement.getReferenceStepPath().get(stepPathSize-1));
									Validate.notNull(stepToModify);
									previousAuditContent = VersionedDocument.fromBean(stepToModify).toXML();

									((CompositeStep)stepToModify).getChildStepNames().add(step.getName());
								}
								// The modified parent is stored back into this configuration's
								// step DOMs under its own name, so the insertion persists with the
								// parent's definition.
								VersionedDocument modifiedDom = VersionedDocument.fromBean(stepToModify);
								auditContent = modifiedDom.toXML();
								configuration.getStepDOMs().put(stepToModify.getName(), modifiedDom);
								
								auditAction = "Step '" + stepToModify.getName() + "' was modified.";
							} 
							
							// The parent's change is audited before the new step's own add or
							// modify audit.
							if (auditAction != null)
								AuditManager.instance.audit(configuration, auditAction, auditContent, previousAuditContent);
							
							auditContent = VersionedDocument.fromBean(step).toXML();
							
							if (existingStepDOM != null) {
								previousAuditContent = existingStepDOM.toXML();
								AuditManager.instance.audit(configuration, 
										"Step '" + step.getName() + "' was modified.", auditContent, previousAuditContent);
								getSession().info("Step '" + step.getName() + "' modified.");
							} else {
								AuditManager.instance.audit(configuration, 
										"Step '" + step.getName() + "' was added.", auditContent, null);
								getSession().info("Step '" + step.getName() + "' added.");
							}
							
							// The third argument is the name the step was edited under: null here
							// and for new definitions, stepName when an existing definition is
							// updated.
							ConfigurationManager.instance.saveStep(configuration, step, null);
							PageParameters params = ConfigurationSettingPage.params4(
									Context.getConfiguration().getId(), "steps");
							setResponsePage(ConfigurationSettingPage.class, params);
						}
					} else {
						// dom is null when the step has no definition in this configuration's own
						// step DOMs. Saving then creates one here, audited as an override.
						VersionedDocument dom = configuration.getStepDOMs().get(stepName);
						if (dom != null) {
							// A clash is checked only when the name changed; keeping the same name
							// always updates in place.
							if (!step.getName().equals(stepName) && configuration.getStepDOMs().get(step.getName()) != null) {
								editContext.getProperty("name").setError("This name is already used by "
										+ "another step in this configuration.");
								getSession().error("Fix errors below.");
							} else {
								ConfigurationManager.instance.saveStep(configuration, step, stepName);
								AuditManager.instance.audit(configuration, 
										"Step '" + step.getName() + "' was modified.", 
										VersionedDocument.fromBean(step).toXML(), dom.toXML());
								PageParameters params = ConfigurationSettingPage.params4(
										Context.getConfiguration().getId(), "steps");
								setResponsePage(ConfigurationSettingPage.class, params);
								getSession().info("Step '" + step.getName() + "' modified.");
							}
						} else {
							ConfigurationManager.instance.saveStep(configuration, step, null);
							AuditManager.instance.audit(configuration, 
									"Step '" + step.getName() + "' was overridden.");
							PageParameters params = ConfigurationSettingPage.params4(
									Context.getConfiguration().getId(), "steps");
							setResponsePage(ConfigurationSettingPage.class, params);
							getSession().info("Step '" + step.getName() + "' overridden.");
						}
					}
				} else {
					getSession().error("Fix errors below.");
				}
			}
			
		};
		form.add(new BeanEditor("editor", editContext));
		form.add(new CheckBox("overwrite", new PropertyModel<Boolean>(this, "overwrite")) {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				// The checkbox is shown only when the caller allows overwriting; for existing
				// steps its value is ignored.
				setVisible(overwritable);
			}
			
		});
		
		// A plain Link does not submit the form, so cancelling discards the edits and goes back to
		// the step list.
		form.add(new Link<Void>("cancel") {

			@Override
			public void onClick() {
				PageParameters params = ConfigurationSettingPage.params4(
						Context.getConfiguration().getId(), "steps");
				setResponsePage(ConfigurationSettingPage.class, params);
			}
			
		});
		
		add(form);
	}

	public String getStepName() {
		return stepName;
	}
	
}
