/*
 * Renders a configuration's build steps as two Wicket areas and edits them. One area is a
 * filterable list of the steps defined for the current configuration; the other is a workflow tree
 * that starts at the "master" step and is drawn by nested StepView fragments. The panel fields
 * selected, hideInherited and matchWith are shared by the list model, the row checkboxes and the
 * select-all checkbox, and each Ajax update re-reads them. Dragging a step (a bare name from the
 * list, or a '>'-joined path from the tree) onto a drop zone calls onStepDropped. That method
 * edits the child name lists of CompositeStep parents, saves and audits each changed step with its
 * before and after XML, and then redraws the tree. Add, edit, copy and find actions swap this
 * panel in place for StepEdit or a search panel that reuses the same component id.
 */
package com.welremex.quickbuild.web.page.setting;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.stepsupport.CompositeStep;
import com.welremex.quickbuild.stepsupport.FailSafeStep;
import com.welremex.quickbuild.stepsupport.SequentialStep;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.web.WebSession;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.behavior.DragBehavior;
import com.welremex.quickbuild.web.behavior.DropBehavior;
import com.welremex.quickbuild.web.behavior.PopupBehavior;
import com.welremex.quickbuild.web.behavior.menu.MenuBehavior;
import com.welremex.quickbuild.web.behavior.menu.MenuItem;
import com.welremex.quickbuild.web.behavior.menu.TypeMenuBehavior;
import com.welremex.quickbuild.web.component.TextLink;
import com.welremex.quickbuild.web.component.configuration.ConfigurationSubordinateChooser;
import com.welremex.quickbuild.web.component.configuration.InheritIndicator;
import com.welremex.quickbuild.web.component.configuration.OverrideDiffPanel;
import com.welremex.quickbuild.web.component.icon.CssggIcon;
import com.welremex.quickbuild.web.component.icon.FontAwesomeIcon;
import com.welremex.quickbuild.web.component.icon.GrommetIcon;
import com.welremex.quickbuild.web.component.icon.IconFontIcon;
import com.welremex.quickbuild.web.component.icon.SvgIcon;
import com.welremex.quickbuild.web.component.icon.SvgIconType;
import com.welremex.quickbuild.web.component.viewer.BeanViewer;
import com.welremex.quickbuild.web.component.viewer.ViewContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.OnChangeAjaxBehavior;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.util.time.Duration;

@SuppressWarnings("serial")
public class StepsPanel extends Panel {

	/**
	 * Setting key for this panel; it is used to rebuild the page parameters when the list is
	 * collapsed or expanded, and it is passed to each InheritIndicator.
	 */
	public static final String SETTING_NAME = "steps";
	
	/**
	 * Where a dragged step lands relative to the drop target: BEFORE and AFTER insert it next to
	 * the target in the target's parent, INSIDE appends it as the last child of a composite
	 * target, and SWAP puts it in the target's slot.
	 */
	private static enum DropPosition {BEFORE, AFTER, INSIDE, SWAP};
	
	/**
	 * Names of the list rows whose checkbox is ticked; it is kept across requests as panel state
	 * and cleared after a bulk delete.
	 */
	private Set<String> selected = new HashSet<>();
	
	/**
	 * Holds the StepView tree; drops and collapse toggles add it to the Ajax target, and its
	 * onBeforeRender builds a fresh tree each time.
	 */
	private WebMarkupContainer workflowContainer;
	
	/**
	 * Kept as a field so that each row checkbox can re-render it and its ticked state follows the
	 * row selection.
	 */
	private AjaxCheckBox allSelector;
	
	/**
	 * When true, the list and the select-all checkbox pass false to findSteps, so only steps shown
	 * by that call remain.
	 */
	private boolean hideInherited;
	
	/**
	 * Filter text from the search box, passed unchanged to findSteps; null until the user types.
	 */
	private String matchWith;
	
	/**
	 * Read once when the panel is created, so a permission change shows only after the panel is
	 * built again.
	 */
	private boolean isEditSettingAllowed = SecurityHelper.isEditSettingAllowed();
	
	/**
	 * Re-rendered by the filter box and the hide-inherited checkbox so that the list reloads with
	 * the new criteria.
	 */
	private WebMarkupContainer stepsContainer;
	
	@Override
	public void renderHead(IHeaderResponse response) {
		super.renderHead(response);
		
		response.renderOnLoadJavaScript("adjustStepsSize(); $(window).bind('resize', adjustStepsSize); ");
	}

	public StepsPanel(String id) {
		super(id);
		
		// The collapsed flag lives in the session and is read only here, so the collapse and
		// expand links reload the whole page instead of using Ajax.
		if (!WebSession.get().isAvailabeStepsCollapsed()) {
			Fragment fragment = new Fragment("availableSteps", "availableStepsFrag", this);
			
			WebMarkupContainer body = new WebMarkupContainer("body");
			fragment.add(body);
			
			// The model reads and writes the matchWith field directly, and detach has nothing to
			// release.
			body.add(new TextField<String>("matchWith", new IModel<String>() {

				@Override
				public void detach() {
				}

				@Override
				public String getObject() {
					return matchWith;
				}

				@Override
				public void setObject(String object) {
					matchWith = object;
				}
				
			}).add(new OnChangeAjaxBehavior() {
				
				@Override
				protected void onUpdate(AjaxRequestTarget target) {
					// The throttle waits until typing pauses for 500 ms, then this redraws only
					// the list container and resizes the layout.
					target.add(stepsContainer);
					target.appendJavaScript("adjustStepsSize();");
				}
				
			}.setThrottleDelay(Duration.milliseconds(500))));
			
			// Stores the collapsed state in the session and redirects to the settings page for the
			// current configuration, which runs the constructor again and takes the collapsed
			// branch.
			Link<?> collapseLink = new Link<Void>("collapse") {

				@Override
				public void onClick() {
					WebSession.get().setAvailabeStepsCollapsed(true);
					setResponsePage(ConfigurationSettingPage.class, ConfigurationSettingPage.params4(
							Context.getConfiguration().getId(), StepsPanel.SETTING_NAME));
				}
				
			};
			collapseLink.add(new SvgIcon("icon", IconFontIcon.collapse_h));
			fragment.add(collapseLink);
			
			WebMarkupContainer operations = new WebMarkupContainer("operations");
			// Add, copy-from, bulk delete and both checkboxes all live in this container, so users
			// without edit permission see none of them.
			operations.setVisible(isEditSettingAllowed);
			body.add(operations);
			
			WebMarkupContainer addNewBtn = new WebMarkupContainer("addNew");
			addNewBtn.add(new SvgIcon("icon", GrommetIcon.add));
			operations.add(addNewBtn);
			addNewBtn.add(new TypeMenuBehavior<Step>() {

				@Override
				protected void onSelect(Class<Step> stepClass) {
					// Creates an empty instance of the chosen type through its no-argument
					// constructor and shows the editor in this panel's place; any instantiation
					// failure is rethrown unchecked.
					try {
						StepEdit stepEdit = new StepEdit(id, stepClass.newInstance(), null, null, false);
						StepsPanel.this.replaceWith(stepEdit);
					} catch (Exception e) {
						throw ExceptionUtils.wrapAsUnchecked(e);
					}
				}
				
			});
			
			WebMarkupContainer copyFromBtn = new WebMarkupContainer("copyFrom");
			copyFromBtn.add(new SvgIcon("icon", GrommetIcon.copy));
			operations.add(copyFromBtn);
			copyFromBtn.add(new PopupBehavior() {
				
				@Override
				protected Component getPopup(String componentId) {
					return new ConfigurationSubordinateChooser(componentId) {
						
						@Override
						protected List<String> getSubordinateNames(Configuration configuration) {
							List<String> objectNames = new ArrayList<>();
							objectNames.addAll(configuration.getStepNames());
							Collections.sort(objectNames);
							return objectNames;
						}
						
						@Override
						protected void subordinateSelected(Configuration configuration, String objectName) {
							// The chosen name came from getStepNames, so a missing step fails
							// validation instead of opening an empty editor; the found step opens
							// with the copy flag set to true.
							Step step = configuration.findStep(objectName);
							Validate.notNull(step);
							StepsPanel.this.replaceWith(new StepEdit(id, step, null, null, true));
						}
						
					};
				}
				
			});
			
			Link<?> link;
			operations.add(link = new Link<Void>("deleteSelected") {
				
				@Override
				public void onClick() {
					// Each selected name is handled on its own: a refusal only adds a session
					// warning and the loop goes on with the other names.
					Configuration configuration = Context.getConfiguration();
					Set<String> stepNames = configuration.getStepNames();
					
					for (String stepName: selected) {
						// The master step of the root configuration is never deleted here; names
						// that are not among this configuration's own step names are reported as
						// inherited and left alone.
						if (stepName.equals("master") && configuration.isRoot()) {
							getSession().warn("Can not delete master step in root configuration.");
						} else if (stepNames.contains(stepName)) {
							ConfigurationManager.instance.deleteStep(configuration, stepName);
							AuditManager.instance.audit(configuration, "Step '" + stepName + "' was deleted.");
						} else {
							getSession().warn("Can not delete inherited step: " + stepName);
						}
				 	}
					// The selection is cleared even when some names were refused, so the
					// checkboxes start empty after the page reloads.
					selected.clear();
				}
				
			});
			
			// The confirmation runs in the browser before the link fires, so cancelling it leaves
			// the selection and the steps unchanged.
			link.add(new ConfirmBehavior("Do you really want to delete selected steps?"));
			link.add(new SvgIcon("icon", GrommetIcon.close));
			
			// Toggling redraws the step list, which reloads through findSteps with the new flag.
			operations.add(new AjaxCheckBox("hideInherited", new IModel<Boolean>() {

				@Override
				public void detach() {
				}

				@Override
				public void setObject(Boolean value) {
					hideInherited = value;
				}

				@Override
				public Boolean getObject() {
					return hideInherited;
				}
				
			}) {

				@Override
				protected void onUpdate(AjaxRequestTarget target) {
					target.add(stepsContainer);
					target.appendJavaScript("adjustStepsSize();");
				}
				
			});
			
			operations.add(allSelector = new AjaxCheckBox("allSelector", new IModel<Boolean>() {

				// Reports ticked only if at least one step passes the current filter and all of
				// them are selected; an empty result shows unticked, even though containsAll of an
				// empty set would return true.
				@Override
				public Boolean getObject() {
					Map<String, Step> steps = Context.getConfiguration().findSteps(!hideInherited, matchWith);
					if (steps.isEmpty())
						return false;
					else
						return selected.containsAll(steps.keySet());
				}

				@Override
				public void setObject(Boolean object) {
					// Ticking replaces the whole selection with the steps that pass the filter,
					// and unticking empties it, so names selected under an earlier filter are
					// dropped.
					selected.clear();
					if (object) 
						selected.addAll(Context.getConfiguration().findSteps(!hideInherited, matchWith).keySet());
				}

				@Override
				public void detach() {
				}
				
			}) {

				@Override
				protected boolean wantOnSelectionChangedNotifications() {
					return true;
				}

				@Override
				protected void onUpdate(AjaxRequestTarget target) {
				}
				
			});
			
			allSelector.setOutputMarkupId(true);
			
			allSelector.add(new Behavior() {

				@Override
				public void onComponentTag(Component component, ComponentTag tag) {
					super.onComponentTag(component, tag);
					
					// The script copies this box's checked state to every row-selector checkbox in
					// the same table and then runs the existing onclick script, so the rows update
					// without a round trip and the Ajax post still happens.
					CharSequence existingOnClickScript = tag.getAttribute("onclick");
					
					tag.put("onclick", "var checked=this.checked;"
							+ "$(this).closest('table').find('.row-selector').each(function() {this.checked = checked;});"
							+ existingOnClickScript);
				}
				
			});
			
			
			body.add(stepsContainer = new WebMarkupContainer("stepsContainer"));
			stepsContainer.setOutputMarkupId(true);
			
			// The list is loaded once per request and dropped on detach, so each render reads the
			// current configuration and filter.
			stepsContainer.add(new ListView<Step>("steps", new LoadableDetachableModel<List<Step>>() {

				@Override
				protected List<Step> load() {
					Configuration configuration = Context.getConfiguration();
					Map<String, Step> map = configuration.findSteps(!hideInherited, matchWith);
					List<Step> list = new ArrayList<>(map.values());
					
					// Sort the steps by name with master step always on top
					Collections.sort(list, new Comparator<Step>() {

						@Override
						public int compare(Step step1, Step step2) {
							// The master step sorts ahead of all others; the remaining steps sort
							// by name in natural string order, for example "build" before
							// "deploy".
							if (step1.isMaster())
								return -1;
							else if (step2.isMaster())
								return 1;
							else
								return step1.getName().compareTo(step2.getName());
						}
						
					});
					
					return list;
				}
				
			}) {

				@Override
				protected void populateItem(ListItem<Step> item) {
					Step step = item.getModelObject();
					
					// Each row's checkbox adds or removes its step name in the shared selected
					// set.
					item.add(new AjaxCheckBox("rowSelector", new IModel<Boolean>() {

						@Override
						public Boolean getObject() {
							return selected.contains(step.getName());
						}

						@Override
						public void setObject(Boolean object) {
							if (object)
								selected.add(step.getName());
							else
								selected.remove(step.getName());
						}

						@Override
						public void detach() {
						}
					}) {

						@Override
						protected boolean wantOnSelectionChangedNotifications() {
							return true;
						}

						@Override
						protected void onUpdate(AjaxRequestTarget target) {
							// After a row changes, the select-all checkbox is redrawn so that it
							// shows ticked only when all filtered rows are selected.
							target.add(allSelector);
							target.appendJavaScript("adjustStepsSize();");
						}

						@Override
						protected void onConfigure() {
							super.onConfigure();
							
							setVisible(isEditSettingAllowed);
						}
						
					});

					// Every listed step must have a declaring configuration; a null result fails
					// validation while the page renders.
					Configuration current = Context.getConfiguration();
					Configuration declarer = current.findStepDeclarer(step.getName());
					Validate.notNull(declarer);
	
					// The override is the configuration at or above the parent that declares this
					// step, or null when there is no parent; it is compared against the declarer
					// by the indicator and the diff panel below.
					Configuration override = current.getParent();
					if (override != null)
						override = override.findStepDeclarer(step.getName());
			        
			        // A step is inherited when it is declared by a configuration other than the
			        // current one; the edit link uses this to choose its icon and title.
			        boolean inherited = !declarer.getId().equals(current.getId());
					
					Label label = new Label("name", step.getName());
					item.add(label);
					// Placeholder FailSafeStep entries get no hover popup; the master step's popup
					// leaves out Step.MASTER_EXCLUDED_PROPERTIES.
					if (!(step instanceof FailSafeStep)) {
						label.add(new PopupBehavior() {
							
							@Override
							protected Component getPopup(String componentId) {
								if (step.isMaster())
									return new BeanViewer(componentId, new ViewContext(step, Step.MASTER_EXCLUDED_PROPERTIES, true));
								else
									return new BeanViewer(componentId, new ViewContext(step));
							}
							
						}.hoverMode(true));
					}
					
					Link<?> link;
					item.add(link = new Link<Void>("edit") {
						
						@Override
						public void onClick() {
							// Edit passes the step's current name as the third argument, while add
							// and copy pass null there.
							StepsPanel.this.replaceWith(new StepEdit(id, step, step.getName(), null, false));
						}

						@Override
						protected void onConfigure() {
							super.onConfigure();
							
							setVisible(isEditSettingAllowed);
						}
						
					});
					
					// Both icon and title are fixed per row, because inherited is computed once
					// when the row is populated.
					link.add(new SvgIcon("icon", new AbstractReadOnlyModel<SvgIconType>() {

						@Override
						public SvgIconType getObject() {
							if (inherited)
								return FontAwesomeIcon.far_edit;
							else
								return GrommetIcon.edit;
						}
						
					}));
					
					link.add(AttributeModifier.replace("title", new AbstractReadOnlyModel<String>() {

						@Override
						public String getObject() {
							if (inherited)
								return "Overwrite this step";
							else
								return "Edit this step";
						}
						
					}));
					
					item.add(link = new Link<Void>("copy") {
						
						@Override
						public void onClick() {
							// Copy opens the same step in the editor with no name argument and the
							// copy flag set to true.
							StepsPanel.this.replaceWith(new StepEdit(id, step, null, null, true));
						}

						@Override
						protected void onConfigure() {
							super.onConfigure();
							
							setVisible(isEditSettingAllowed);
						}
						
					});
					link.add(new SvgIcon("icon", GrommetIcon.copy));
					
					WebMarkupContainer findLink = new WebMarkupContainer("find");
					findLink.add(new SvgIcon("icon", GrommetIcon.search));
					// The find menu is shown only for steps declared in the current configuration.
					findLink.setVisible(!inherited);
					findLink.add(new MenuBehavior() {

						@Override
						protected List<MenuItem> getMenuItems() {
							List<MenuItem> menuItems = new ArrayList<>();
							
							menuItems.add(new MenuItem() {
								
								@Override
								public Component render(String componentId) {
									return new TextLink<Void>(componentId, "Find Overrides") {

										@Override
										public void onClick() {
											StepsPanel.this.replaceWith(new StepOverridesPanel(id, step.getName()));
										}
										
									};
								}
								
							});
							
							menuItems.add(new MenuItem() {
								
								@Override
								public Component render(String componentId) {
									return new TextLink<Void>(componentId, "Find Other Steps Using this Step") {

										@Override
										public void onClick() {
											StepsPanel.this.replaceWith(new StepUsagesPanel(id, step.getName()));
										}
										
									};
								}
								
							});
							
							return menuItems;
						}
						
					});
					item.add(findLink);
					
					// The indicator and the diff panel both compare the declaring configuration
					// with the parent-side declarer found above.
					item.add(new InheritIndicator("inherit", declarer, override, SETTING_NAME));
					
					item.add(new OverrideDiffPanel("diff", declarer, override) {

						@Override
						protected Object getSetting(Configuration configuration) {
							return configuration.getStep(step.getName());
						}
						
					});
					
					WebMarkupContainer dragHandle = new WebMarkupContainer("dragHandle");
					dragHandle.add(new SvgIcon("icon", GrommetIcon.drag));
					item.add(dragHandle);
					// The master step cannot be dragged, which keeps it out of every parent's
					// child list by drag and drop.
					if (isEditSettingAllowed && !step.isMaster()) {
						dragHandle.add(new DragBehavior(step.getName()));
					} else {
						dragHandle.setVisible(false);
					}
				}
				
			});
			
			// Drops onto the list body come from elements inside the workflow tree; passing a null
			// target and position makes onStepDropped detach the dragged step from its parent.
			if (isEditSettingAllowed) {
				body.add(new DropBehavior("#workflow *") {
					
					@Override
					public void onDropped(AjaxRequestTarget target, String dragData) {
						onStepDropped(target, dragData, null, null);
					}
					
				});
			}
			
			add(fragment);
		} else {
			Fragment fragment = new Fragment("availableSteps", "collapsedAvailableStepsFrag", this);
			
			Link<?> expandLink = new Link<Void>("expand") {

				@Override
				public void onClick() {
					WebSession.get().setAvailabeStepsCollapsed(false);
					setResponsePage(ConfigurationSettingPage.class, ConfigurationSettingPage.params4(
							Context.getConfiguration().getId(), StepsPanel.SETTING_NAME));
				}
				
			};
			
			expandLink.add(new SvgIcon("icon", IconFontIcon.expand_h));
			
			fragment.add(expandLink);
			fragment.add(AttributeAppender.append("class", " collapsed"));
			
			add(fragment);
		}
		
		// A new master StepView replaces the old one before each render, so the whole tree is
		// rebuilt from the current configuration whenever the container is drawn or sent back by
		// Ajax.
		add(workflowContainer = new WebMarkupContainer("workflow") {

			@Override
			protected void onBeforeRender() {
				replace(new StepView("masterStep", "master"));
				
				super.onBeforeRender();
			}
			
		});
		
		workflowContainer.setOutputMarkupId(true);
		
		// Wicket's replace needs an existing child with the same id, so the first master view is
		// added here for onBeforeRender to swap out.
		workflowContainer.add(new StepView("masterStep", "master"));
		// The hint shows only to users who can edit steps, and this is checked on each render
		// through onConfigure.
		add(new WebMarkupContainer("hint") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				setVisible(isEditSettingAllowed);
			}});
	}
	
	/**
	 * Changes parent child lists for a drop. A source path containing '>' came from the tree and
	 * is moved; a bare name came from the list and is added as a new reference. On an invalid drop
	 * the method sets a session error and returns early, without saving or redrawing. On success
	 * it saves each changed parent, audits it with the XML from before and after the change, and
	 * redraws the tree.
	 */
	private void onStepDropped(AjaxRequestTarget target, String dragSource, 
			String dropTarget, DropPosition dropPosition) {
		Configuration configuration = Context.getConfiguration();
		
		// For a path such as "master>build>test" the step being moved is "test"; a bare name is
		// used as it is.
		String sourceName = getStepName(dragSource);
		// A '>' means the drag came from the tree; in the shown code the list drags carry only the
		// step name.
		if (dragSource.indexOf('>') != -1) {
			CompositeStep sourceParent = getParentStep(dragSource);
			
			if (dropTarget != null) {
				String targetName = getStepName(dropTarget);
				
				// Dropping a step onto itself, or onto another occurrence with the same name, does
				// nothing; only INSIDE also reports an error. This check runs before
				// isStepContained, so equal paths never reach it.
				if (sourceName.equals(targetName)) {
					if (dropPosition == DropPosition.INSIDE)
						getSession().error("Can not move a step to be inside itself.");
					return;
				} 

				// Here the dragged path is the ancestor, so a drop onto one of its own descendants
				// is refused; letting it through would make the step a child of itself.
				if (isStepContained(dragSource, dropTarget)) {
					getSession().error("Can not move step to its children.");
					return;
				}
				
				if (dropPosition == DropPosition.SWAP) {
					CompositeStep targetParent = getParentStep(dropTarget);
					// Within one parent the two names trade indexes: children [a,b,c], swapping a
					// with c, set index 0 to c and index 2 to a, giving [c,b,a].
					if (sourceParent.equals(targetParent)) {
						String previousAuditContent = VersionedDocument.fromBean(targetParent).toXML();
						
						List<String> children = targetParent.getChildStepNames();
						
						int sourceIndex = children.indexOf(sourceName);
						int targetIndex = children.indexOf(targetName);
						children.set(sourceIndex, targetName);
						children.set(targetIndex, sourceName);
						
						ConfigurationManager.instance.saveStep(configuration, targetParent, targetParent.getName());
						AuditManager.instance.audit(configuration, 
								"Step '" + targetParent.getName() + "' was modified.",
								VersionedDocument.fromBean(targetParent).toXML(), 
								previousAuditContent);
					} else {
						// Each parent takes the other's name in place of its own child, so both
						// must be checked first; otherwise a parent would list the same child
						// twice.
						if (sourceParent.getChildStepNames().contains(targetName)) {
							getSession().error("Can not swap since step '" + sourceParent.getName() 
									+ "' already contains child '" + targetName + "'.");							
							return;
						} else if (targetParent.getChildStepNames().contains(sourceName)) {
							getSession().error("Can not swap since step '" + targetParent.getName() 
									+ "' already contains child '" + sourceName + "'.");							
							return;
						}
						
						int sourceIndex = sourceParent.getChildStepNames().indexOf(sourceName);
						
						String previousAuditContent = VersionedDocument.fromBean(sourceParent).toXML();
						sourceParent.getChildStepNames().set(sourceIndex, targetName);
						ConfigurationManager.instance.saveStep(configuration, sourceParent, sourceParent.getName());
						AuditManager.instance.audit(configuration, 
								"Step '" + sourceParent.getName() + "' was modified.", 
								VersionedDocument.fromBean(sourceParent).toXML(), 
								previousAuditContent);

						int targetIndex = targetParent.getChildStepNames().indexOf(targetName);
						
						previousAuditContent = VersionedDocument.fromBean(targetParent).toXML();
						targetParent.getChildStepNames().set(targetIndex, sourceName);
						ConfigurationManager.instance.saveStep(configuration, targetParent, targetParent.getName());
						AuditManager.instance.audit(configuration, 
								"Step '" + targetParent.getName() + "' was modified.", 
								VersionedDocument.fromBean(targetParent).toXML(), 
								previousAuditContent);
					}
				} else {
					if (dropPosition == DropPosition.INSIDE) {
						/*
						 * Drop inside a composite step if target is not parent of source. We
						 * should remove source from original parent step, and insert it as
						 * last child of the target step
						 */
						if (!sourceParent.getName().equals(targetName)) {
							CompositeStep targetStep = (CompositeStep) configuration.findStep(targetName);
							// The target must not already list the source, since that would give
							// it a duplicate child; when the target is the source's own parent
							// nothing changes and the tree is only redrawn.
							if (targetStep.getChildStepNames().contains(sourceName)) {
								getSession().error("Can not move since step '" + targetStep.getName() 
										+ "' already contains child '" + sourceName + "'.");							
								return;
							}
							
							String previousAuditContent = VersionedDocument.fromBean(sourceParent).toXML();
							sourceParent.getChildStepNames().remove(sourceName);
							ConfigurationManager.instance.saveStep(configuration, sourceParent, sourceParent.getName());
							AuditManager.instance.audit(configuration, 
									"Step '" + sourceParent.getName() + "' was modified.", 
									VersionedDocument.fromBean(sourceParent).toXML(), 
									previousAuditContent);
							
							previousAuditContent = VersionedDocument.fromBean(targetStep).toXML();
							targetStep.getChildStepNames().add(sourceName);
							ConfigurationManager.instance.saveStep(configuration, targetStep, targetName);
							AuditManager.instance.audit(configuration, 
									"Step '" + targetName + "' was modified.", 
									VersionedDocument.fromBean(targetStep).toXML(), 
									previousAuditContent); 
						}
					} else {
						// BEFORE or AFTER: the source goes next to the target, inside the target's
						// parent.
						CompositeStep targetParent = getParentStep(dropTarget);
						
						// The source is removed before the target index is looked up, so the index
						// is already shifted: children [a,b,c], dragging a AFTER c, removal gives
						// [b,c], c is at 1, plus 1 gives 2, result [b,c,a].
						if (targetParent.equals(sourceParent)) {
							String previousAuditContent = VersionedDocument.fromBean(targetParent).toXML();
							List<String> children = targetParent.getChildStepNames();
							children.remove(sourceName);
							int index = children.indexOf(targetName);
							if (dropPosition == DropPosition.AFTER)
								index++;
							children.add(index, sourceName);

							ConfigurationManager.instance.saveStep(configuration, targetParent, targetParent.getName());
							AuditManager.instance.audit(configuration, 
									"Step '" + targetParent.getName() + "' was modified.", 
									VersionedDocument.fromBean(targetParent).toXML(),
									previousAuditContent);
						} else {
							// Moving between parents is refused if the new parent already lists
							// the source; otherwise the source is removed from the old parent and
							// that parent saved, then it is inserted beside the target and the new
							// parent saved, so two audit entries are written.
							List<String> targetChildren = targetParent.getChildStepNames();
							if (targetChildren.contains(sourceName)) {
								getSession().error("Can not move since step '" + targetParent.getName() 
										+ "' already contains child '" + sourceName + "'.");							
								return;
							}
							
							String previousAuditContent = VersionedDocument.fromBean(sourceParent).toXML();
							sourceParent.getChildStepNames().remove(sourceName);
							ConfigurationManager.instance.saveStep(configuration, sourceParent, sourceParent.getName());
							AuditManager.instance.audit(configuration, 
									"Step '" + sourceParent.getName() + "' was modified.", 
									VersionedDocument.fromBean(sourceParent).toXML(), 
									previousAuditContent);
							
							previousAuditContent = VersionedDocument.fromBean(targetParent).toXML();
							int index = targetChildren.indexOf(targetName);
							if (dropPosition == DropPosition.AFTER)
								index++;
							targetChildren.add(index, sourceName);
							ConfigurationManager.instance.saveStep(configuration, targetParent, targetParent.getName());
							AuditManager.instance.audit(configuration, 
									"Step '" + targetParent.getName() + "' was modified.", 
									VersionedDocument.fromBean(targetParent).toXML(), 
									previousAuditContent);
						} 
					}
				}
			} else {
				// In the shown code only the list-body drop passes a null target; the dragged step
				// is removed from its parent's child list, but the step itself stays defined.
				String previousAuditContent = VersionedDocument.fromBean(sourceParent).toXML();
				sourceParent.getChildStepNames().remove(sourceName);
				ConfigurationManager.instance.saveStep(configuration, sourceParent, sourceParent.getName());
				AuditManager.instance.audit(configuration, 
						"Step '" + sourceParent.getName() + "' was modified.", 
						VersionedDocument.fromBean(sourceParent).toXML(), 
						previousAuditContent);
			}
		} else {
			// A list drag adds a reference to an existing step and leaves the step's current
			// parent, if any, unchanged.
			String targetName = getStepName(dropTarget);
			// Same name: INSIDE would nest a step in itself, and BEFORE or AFTER would put a
			// second copy of the name next to it in the same parent, so both are errors. SWAP
			// would change nothing and returns without a message.
			if (sourceName.equals(targetName)) {
				if (dropPosition == DropPosition.INSIDE)
					getSession().error("Can not move a step to be inside itself.");
				else if (dropPosition != DropPosition.SWAP) {
					CompositeStep targetParent = getParentStep(dropTarget);
					getSession().error("Can not move since step '" + targetParent.getName() 
							+ "' already contains child '" + sourceName + "'.");							
				}
				return;
			} 
			
			// SWAP from the list replaces the target's name in its parent with the source name, so
			// the target is no longer referenced there but is not deleted.
			if (dropPosition == DropPosition.SWAP) {
				CompositeStep targetParent = getParentStep(dropTarget);
				if (targetParent.getChildStepNames().contains(sourceName)) {
					getSession().error("Can not swap since step '" + targetParent.getName() 
							+ "' already contains child '" + sourceName + "'.");							
					return;
				}
				String previousAuditContent = VersionedDocument.fromBean(targetParent).toXML();
				List<String> children = targetParent.getChildStepNames();
				int index = children.indexOf(targetName);
				children.set(index, sourceName);
				
				ConfigurationManager.instance.saveStep(configuration, targetParent, targetParent.getName());
				AuditManager.instance.audit(configuration, 
						"Step '" + targetParent.getName() + "' was modified.",
						VersionedDocument.fromBean(targetParent).toXML(),
						previousAuditContent);
			} else if (dropPosition == DropPosition.INSIDE) {
				// The drop target must be a CompositeStep for INSIDE drops, because of the cast;
				// the source is appended as its last child unless it is already there.
				CompositeStep targetStep = (CompositeStep) configuration.findStep(targetName);
				if (!targetStep.getChildStepNames().contains(sourceName)) {
					String previousAuditContent = VersionedDocument.fromBean(targetStep).toXML();
					targetStep.getChildStepNames().add(sourceName);
					ConfigurationManager.instance.saveStep(configuration, targetStep, targetName);
					AuditManager.instance.audit(configuration, 
							"Step '" + targetName + "' was modified.", 
							VersionedDocument.fromBean(targetStep).toXML(), 
							previousAuditContent);
				} else {
					getSession().error("Can not move since step '" + targetName 
							+ "' already contains child '" + sourceName + "'.");						
					return;
				}
			} else {
				// Inserts beside the target: children [a,b], dropping x BEFORE b gives index 1 and
				// [a,x,b]; AFTER b gives index 2 and [a,b,x].
				CompositeStep targetParent = getParentStep(dropTarget);
				List<String> children = targetParent.getChildStepNames();
				if (children.contains(sourceName)) {
					getSession().error("Can not move since step '" + targetParent.getName() 
							+ "' already contains child '" + sourceName + "'.");							
					return;
				}
				
				String previousAuditContent = VersionedDocument.fromBean(targetParent).toXML();
				int index = children.indexOf(targetName);
				if (dropPosition == DropPosition.AFTER)
					index++;
				children.add(index, sourceName);
				ConfigurationManager.instance.saveStep(configuration, targetParent, targetParent.getName());
				AuditManager.instance.audit(configuration, 
						"Step '" + targetParent.getName() + "' was modified.", 
						VersionedDocument.fromBean(targetParent).toXML(), 
						previousAuditContent);
			}
		}
		
		// Reached only after a successful change, or after a drop that changes nothing such as
		// INSIDE onto the source's own parent; the tree is redrawn and the sizes adjusted.
		target.add(workflowContainer);
		target.appendJavaScript("adjustStepsSize();");
	}
	
	/**
	 * Looks up the second-to-last path element in the current configuration: "master>build>test"
	 * gives "build". The path needs at least two elements, and the found step is cast to
	 * CompositeStep.
	 */
	private CompositeStep getParentStep(String pathName) {
		List<String> path = StringUtils.splitAndTrim(pathName, '>');
		Validate.isTrue(path.size() > 1);
		String parentName = path.get(path.size()-2);
		Step parentStep = Context.getConfiguration().findStep(parentName);
		Validate.notNull(parentStep);
		
		return (CompositeStep) parentStep;
	}
	
	/**
	 * Returns the text after the last '>': "master>build>test" gives "test", and a name without
	 * '>' is returned as it is.
	 */
	private String getStepName(String pathName) {
		if (pathName.indexOf('>')  != -1)
			return StringUtils.substringAfterLast(pathName, String.valueOf('>'));
		else
			return pathName;
	}
	
	/**
	 * True when childStepPath lies strictly below parentStepPath: "master>a" contains
	 * "master>a>b", because the character at index 8 is '>', but not "master>ab". Equal paths
	 * would read past the end, which is why callers rule out equal names first.
	 */
	private boolean isStepContained(String parentStepPath, String childStepPath) {
		if (childStepPath.startsWith(parentStepPath)) {
			return childStepPath.charAt(parentStepPath.length()) == '>';
		} else {
			return false;
		}
	}
	
	/**
	 * One node of the workflow tree. Its model resolves the step by name, and the constructor
	 * builds the head controls and then picks a body fragment. For a composite with children that
	 * body recursively holds a child StepView for each child name.
	 */
	private class StepView extends Fragment {
		/**
		 * Names of the ancestors from the master step down to this node's parent; it is empty for
		 * the root.
		 */
		private List<String> parentStepPath;
		/**
		 * Resolves the direct parent step by name for each request; it is null at the root.
		 */
		private IModel<Step> parentStepModel;
		private String stepName;
		
		/**
		 * Collapse state is stored per configuration id and per step name, so every occurrence of
		 * the same step name in the tree collapses or expands together.
		 */
		private boolean isCollapsed() {
			Set<String> collapsedSteps = WebSession.get().getCollapsedSteps().get(Context.getConfiguration().getId());
			return collapsedSteps != null && collapsedSteps.contains(stepName);
		}
		
		/**
		 * The body fragment is chosen here from the step as it is when the view is built, so
		 * changes that affect the body need the view rebuilt, which the workflow container does on
		 * each render.
		 */
		public StepView(String id, String stepName, List<String> parentStepPath) {
			super(id, "stepViewFrag", StepsPanel.this, new LoadableDetachableModel<Step>() {

				@Override
				protected Step load() {
					Step step;
					// A name that already appears among its ancestors would recurse without end,
					// so a FailSafeStep placeholder is shown instead; it gets the error body and
					// no children.
					if (parentStepPath.contains(stepName)) {
						step = new FailSafeStep();
						step.setDescription("Step circular reference found");
						step.setName(stepName);
					} else {
						step = Context.getConfiguration().findStep(stepName);
					}
					return step;
				}
				
			});
			
			this.parentStepPath = parentStepPath;
			this.stepName = stepName;
			
			// Kept separately from the default model, so onDetach has to release it by hand.
			parentStepModel = new LoadableDetachableModel<Step>() {

				@Override
				protected Step load() {
					if (parentStepPath.isEmpty())
						return null;
					
					String parentName = parentStepPath.get(parentStepPath.size()-1);
					return Context.getConfiguration().findStep(parentName);
				}
				
			};
			
			WebMarkupContainer head = new WebMarkupContainer("head");
	        
			Label label = new Label("name", stepName);
			// The popup distinguishes an undefined name, a FailSafeStep placeholder (whose
			// description is shown), the master step (without the excluded properties) and any
			// other step.
			label.add(new PopupBehavior() {
				
				@Override
				protected Component getPopup(String componentId) {
					if (getStep() == null) {
						return new Label(componentId, "This step is not defined.");
					} else if (getStep() instanceof FailSafeStep) {
						return new Label(componentId, getStep().getDescription());
					} else if (getStep().isMaster()) {
						return new BeanViewer(componentId, new ViewContext(getStep(), Step.MASTER_EXCLUDED_PROPERTIES, true));
					} else {
						return new BeanViewer(componentId, new ViewContext(getStep()));
					}
				}
				
			}.hoverMode(true));
			head.add(label);
			
			Configuration current = Context.getConfiguration();
			Configuration declarer = current.findStepDeclarer(stepName);
	        // A name that no configuration declares has no declarer and counts as not inherited.
	        boolean inherited = declarer != null && !current.getId().equals(declarer.getId());
	        
			// Hidden for undefined names and placeholders; the title is chosen from inherited,
			// which is fixed when the view is built.
			Link<?> editLink = new Link<Void>("edit") {
				
				@Override
				public void onClick() {
					StepsPanel.this.replaceWith(new StepEdit(StepsPanel.this.getId(), getStep(), stepName, null, false));
				}

				@Override
				protected void onComponentTag(ComponentTag tag) {
					super.onComponentTag(tag);
					if (inherited)
						tag.put("title", "Override this step");
					else
						tag.put("title", "Edit this step");
				}

				@Override
				protected void onConfigure() {
					super.onConfigure();
					
					setVisible(getStep() != null 
							&& !(getStep() instanceof FailSafeStep)
							&& isEditSettingAllowed);
				}
				
			};

			editLink.add(new SvgIcon("icon", new AbstractReadOnlyModel<SvgIconType>() {

				@Override
				public SvgIconType getObject() {
					// The solid edit icon appears only when the current configuration holds its
					// own DOM for this name; otherwise the outline icon signals that editing will
					// override.
					if (Context.getConfiguration().getStepDOMs().containsKey(stepName))
						return GrommetIcon.edit;
					else
						return FontAwesomeIcon.far_edit;
				}
				
			}));
			head.add(editLink);

			// Flips the enabled flag on the loaded step and stores its new DOM under the step name
			// in the current configuration, then saves the whole configuration. For an inherited
			// step this creates an override in the current configuration, as the link titles
			// state.
			AjaxLink<?> toggleLink = new AjaxLink<Void>("toggle") {
				
				@Override
				public void onClick(AjaxRequestTarget target) {
					Configuration configuration = Context.getConfiguration();
					Step step = getStep();
					// The XML is captured before the flag changes so that the audit entry can show
					// the earlier state.
					String previousAuditContent = VersionedDocument.fromBean(step).toXML();
					step.setEnabled(!step.isEnabled());
					VersionedDocument dom = VersionedDocument.fromBean(step);
					configuration.getStepDOMs().put(step.getName(), dom);
					ConfigurationManager.instance.save(configuration);
					AuditManager.instance.audit(configuration, 
							"Step '" + step.getName() + "' was modified.",
							dom.toXML(),
							previousAuditContent);
					
					// Only this node is redrawn, because enabling or disabling changes just its
					// own icon and title.
					target.add(StepView.this);
					target.appendJavaScript("adjustStepsSize();");
				}

				@Override
				protected void onComponentTag(ComponentTag tag) {
					super.onComponentTag(tag);

					if (getStep().isEnabled()) {
						if (!inherited)
							tag.put("title", "Step is enabled. Click to disable.");
						else
							tag.put("title", "Step is enabled. Click to override as disabled.");
					} else {
						if (!inherited)
							tag.put("title", "Step is disabled. Click to enable.");
						else
							tag.put("title", "Step is disabled. Click to override as enabled.");
					}
				}

				@Override
				protected void onConfigure() {
					super.onConfigure();
					
					setVisible(getStep() != null 
							&& !(getStep() instanceof FailSafeStep)
							&& !getStep().isMaster()
							&& isEditSettingAllowed);
				}
				
			};
			toggleLink.add(new SvgIcon("icon", new AbstractReadOnlyModel<SvgIconType>() {

				@Override
				public SvgIconType getObject() {
					if (getStep().isEnabled())
						return FontAwesomeIcon.fa_check_circle;
					else
						return FontAwesomeIcon.fa_ban;
				}
				
			}).add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {

				@Override
				public String getObject() {
					if (getStep().isEnabled())
						return "text-success";
					else
						return "text-danger";
				}
				
			})));
			head.add(toggleLink);
			
			// Deletes the step definition by name from the current configuration; it is not only
			// removed from this parent.
			Link<?> deleteLink = new Link<Void>("delete") {

				@Override
				public void onClick() {
					Configuration configuration = Context.getConfiguration();
					AuditManager.instance.audit(configuration, "Step '" + stepName + "' was deleted.");
					ConfigurationManager.instance.deleteStep(configuration, stepName);
				}

				@Override
				protected void onConfigure() {
					super.onConfigure();
					
					// For example, the master step in the root configuration is hidden unless it
					// is a placeholder, while a master step declared in a child configuration can
					// be deleted; inherited steps are never deletable here.
					setVisible(getStep() != null 
							&& !inherited
							&& isEditSettingAllowed
							&& (!getStep().isMaster() || !Context.getConfiguration().isRoot() || getStep() instanceof FailSafeStep));
				}

			};
			deleteLink.add(new SvgIcon("icon", GrommetIcon.close));
			deleteLink.add(new ConfirmBehavior("Do you really want to delete this step?"));
			head.add(deleteLink);

			// Shown only when the name resolves to no step, offering to define it.
			WebMarkupContainer addButton = new WebMarkupContainer("add") {

				@Override
				protected void onConfigure() {
					super.onConfigure();
					
					setVisible(getStep() == null && isEditSettingAllowed);
				}
				
			};
			addButton.add(new SvgIcon("icon", GrommetIcon.add));
			addButton.setOutputMarkupId(true);
			head.add(addButton);
			
			addButton.add(new TypeMenuBehavior<Step>() {

				@Override
				public void onSelect(Class<Step> stepClass) {
					try {
						Step step = stepClass.newInstance();
						// The new step takes the referenced name, so saving it resolves the
						// dangling reference.
						step.setName(stepName);
						
						StepEdit stepEdit = new StepEdit(StepsPanel.this.getId(), step, null, null, false);
						StepsPanel.this.replaceWith(stepEdit);
					} catch (Exception e) {
						throw ExceptionUtils.wrapAsUnchecked(e);
					}					
				}
				
			});
			
			// Hidden while collapsed, since the children it would add to are not shown.
			WebMarkupContainer addInsideButton = new WebMarkupContainer("addInside") {

				@Override
				protected void onConfigure() {
					super.onConfigure();
					
					setVisible(getStep() instanceof CompositeStep
							&& isEditSettingAllowed
							&& !isCollapsed());
				}
				
			};
			addInsideButton.add(new SvgIcon("icon", GrommetIcon.add));
			addInsideButton.setOutputMarkupId(true);
			head.add(addInsideButton);

			addInsideButton.add(new TypeMenuBehavior<Step>() {

				@Override
				public void onSelect(Class<Step> stepClass) {
					try {
						// The placement path is the full path of this node, its ancestors plus its
						// own name, copied so that the view's own list is not changed.
						List<String> stepPath = new ArrayList<>(parentStepPath);
						stepPath.add(stepName);
						StepEdit stepEdit = new StepEdit(StepsPanel.this.getId(), stepClass.newInstance(), 
								null, new StepPlacement(stepPath, StepPlacement.Position.INSIDE), false);
						StepsPanel.this.replaceWith(stepEdit);
					} catch (Exception e) {
						throw ExceptionUtils.wrapAsUnchecked(e);
					}
				}
				
			});
			
			// Before and after placement need a parent, so the root master step never shows these
			// buttons.
			WebMarkupContainer addBeforeButton = new WebMarkupContainer("addBefore") {

				@Override
				protected void onConfigure() {
					super.onConfigure();
					setVisible(getParentStep() != null && isEditSettingAllowed);
				}
				
			};
			addBeforeButton.add(new SvgIcon("icon", new AbstractReadOnlyModel<SvgIconType>() {

				@Override
				public SvgIconType getObject() {
					// The icon differs when the parent is a SequentialStep.
					if (getParentStep() instanceof SequentialStep)
						return CssggIcon.insert_before_r;
					else
						return IconFontIcon.insert_left_r;
				}
				
			}));
			addBeforeButton.setOutputMarkupId(true);
			head.add(addBeforeButton);
			addBeforeButton.add(new TypeMenuBehavior<Step>() {

				@Override
				public void onSelect(Class<Step> stepClass) {
					try {
						List<String> stepPath = new ArrayList<>(parentStepPath);
						stepPath.add(stepName);
						StepEdit stepEdit = new StepEdit(StepsPanel.this.getId(), stepClass.newInstance(), 
								null, new StepPlacement(stepPath, StepPlacement.Position.BEFORE), false);
						StepsPanel.this.replaceWith(stepEdit);
					} catch (Exception e) {
						throw ExceptionUtils.wrapAsUnchecked(e);
					}					
				}
				
			});
			
			WebMarkupContainer addAfterButton = new WebMarkupContainer("addAfter") {

				@Override
				protected void onConfigure() {
					super.onConfigure();
					setVisible(getParentStep() != null && isEditSettingAllowed);
				}
				
			};
			addAfterButton.add(new SvgIcon("icon", new AbstractReadOnlyModel<SvgIconType>() {

				@Override
				public SvgIconType getObject() {
					if (getParentStep() instanceof SequentialStep)
						return CssggIcon.insert_after_r;
					else
						return IconFontIcon.insert_right_r;
				}
				
			}));
			addAfterButton.setOutputMarkupId(true);
			head.add(addAfterButton);
			addAfterButton.add(new TypeMenuBehavior<Step>() {

				@Override
				public void onSelect(Class<Step> stepClass) {
					try {
						List<String> stepPath = new ArrayList<>(parentStepPath);
						stepPath.add(stepName);
						StepEdit stepEdit = new StepEdit(StepsPanel.this.getId(), stepClass.newInstance(), 
								null, new StepPlacement(stepPath, StepPlacement.Position.AFTER), false);
						StepsPanel.this.replaceWith(stepEdit);
					} catch (Exception e) {
						throw ExceptionUtils.wrapAsUnchecked(e);
					}
				}
				
			});
			
			// Only a declared step gets the inherit indicator and diff panel; the override is
			// looked up from the parent configuration, as in the list rows.
			if (declarer != null) {
		        Configuration override = Context.getConfiguration().getParent();
		        if (override != null)
		        	override = override.findStepDeclarer(stepName);
				head.add(new InheritIndicator("inherit", declarer, override, SETTING_NAME));
				head.add(new OverrideDiffPanel("diff", declarer, override) {

					@Override
					protected Object getSetting(Configuration configuration) {
						return configuration.getStep(stepName);
					}
					
				});
			} else {
				// Empty placeholders keep the fragment's "inherit" and "diff" ids filled when
				// nothing is declared.
				head.add(new WebMarkupContainer("inherit"));
				head.add(new WebMarkupContainer("diff"));
			}

			WebMarkupContainer dragHandle = new WebMarkupContainer("dragHandle");
			dragHandle.add(new SvgIcon("icon", GrommetIcon.drag));
			// The master step is never draggable, which matches the missing drag behavior below.
			dragHandle.setVisible(isEditSettingAllowed && !stepName.equals("master"));
			head.add(dragHandle);
			
			// Adds or removes this name from the session's collapsed set, creating the set for
			// this configuration on first use.
			AjaxLink<Void> collapseLink = new AjaxLink<Void>("collapse") {

				@Override
				public void onClick(AjaxRequestTarget target) {
					Set<String> collapsedSteps = WebSession.get().getCollapsedSteps().get(Context.getConfiguration().getId());
					if (collapsedSteps == null) {
						collapsedSteps = new HashSet<>();
						WebSession.get().getCollapsedSteps().put(Context.getConfiguration().getId(), collapsedSteps);
					}
					if (collapsedSteps.contains(stepName))
						collapsedSteps.remove(stepName);
					else
						collapsedSteps.add(stepName);
					
					// The whole tree is redrawn instead of this node, because the body fragment is
					// fixed when a view is built and only the container's onBeforeRender builds
					// new views.
					target.add(workflowContainer);
					target.appendJavaScript("adjustStepsSize();");
				}

				@Override
				protected void onConfigure() {
					super.onConfigure();
					
					setVisible(getStep() instanceof CompositeStep);
				}
				
			};
			
			collapseLink.add(AttributeAppender.append("title", new LoadableDetachableModel<String>() {

				@Override
				protected String load() {
					if (isCollapsed())
						return "Step collapsed. Click to expand";
					else
						return "Step expanded. Click to collpase";
				}
				
			}));
			
			collapseLink.add(new SvgIcon("icon", new LoadableDetachableModel<SvgIconType>() {

				@Override
				protected SvgIconType load() {
					if (isCollapsed())
						return IconFontIcon.expand;
					else
						return IconFontIcon.collapse;
				}
				
			}));
			head.add(collapseLink);
			
			add(head);

			// The drag data is this node's full path, so onStepDropped can find its parent;
			// dropping onto a head swaps the dragged step into this node's slot.
			if (!stepName.equals("master") && isEditSettingAllowed) {
				dragHandle.add(new DragBehavior(getStepPathName()));
				head.add(new DropBehavior("*") {
					
					@Override
					public void onDropped(AjaxRequestTarget target, String dragData) {
						onStepDropped(target, dragData, getStepPathName(), DropPosition.SWAP);
					}
					
				});
			}
			
			// Undefined names and placeholders get an error body; a composite gets a collapsed,
			// sequential, parallel or empty body; a plain step gets a hidden body.
			WebMarkupContainer body;
			if (getStep() == null) {
				body = new Fragment("body", "errorFrag", StepsPanel.this);
				if (stepName.equals("master"))
					body.add(new Label("error", "Master step needs to be defined and will be used as "
							+ "execution entry when build runs. Click the add icon to get it defined."));
				else
					body.add(new Label("error", "Step not found."));
			} else if (getStep() instanceof FailSafeStep) {
				body = new Fragment("body", "errorFrag", StepsPanel.this);
				body.add(new Label("error", getStep().getDescription()));
			} else if (getStep() instanceof CompositeStep) {
				if (isCollapsed()) {
					body = new Fragment("body", "collapsedFrag", StepsPanel.this);
				} else {
					CompositeStep compositeStep = (CompositeStep) getStep();
					if (!compositeStep.getChildStepNames().isEmpty()) {
						// A composite that is not a SequentialStep is still drawn in the
						// sequential fragment when the configuration asks for parallel steps to be
						// shown vertically.
						if (compositeStep instanceof SequentialStep || Context.getConfiguration().findShowParallelStepsVertically()) {
							body = new Fragment("body", "sequentialFrag", StepsPanel.this);
							body.add(new AttributeModifier("class", "body sequential"));
							renderCompositeBody(body, compositeStep);
						} else {
							body = new Fragment("body", "parallelFrag", StepsPanel.this);
							body.add(new AttributeModifier("class", "body parallel"));
							renderCompositeBody(body, compositeStep);
						}
					} else {
						// An empty composite has no child drop zones, so its body itself accepts
						// INSIDE drops.
						body = new Fragment("body", "emptyFrag", StepsPanel.this);
						if (isEditSettingAllowed) {
							body.add(new DropBehavior("*") {
								
								@Override
								public void onDropped(AjaxRequestTarget target, String dragData) {
									onStepDropped(target, dragData, getStepPathName(), DropPosition.INSIDE);
								}
								
							});
						}
					}
				}
			} else {
				// Plain steps have nothing below them; a hidden container still fills the "body"
				// id.
				body = new WebMarkupContainer("body");
				body.setVisible(false);
			}
			add(body);
			setOutputMarkupId(true);
		}
		
		/**
		 * Used for the root of the tree, which has no ancestors.
		 */
		public StepView(String id, String stepName) {
			this(id, stepName, new ArrayList<String>());
		}
		
		/**
		 * The default model is detached by Wicket, but parentStepModel is held in a field and must
		 * be detached here so that it reloads next request.
		 */
		@Override
		protected void onDetach() {
	    	super.onDetach();
	    	
	    	if (parentStepModel != null)
	    		parentStepModel.detach();
		}
		
		@Override
		protected void onComponentTag(ComponentTag tag) {
			super.onComponentTag(tag);
			
			String cssClass = tag.getAttribute("class");
			if (cssClass != null)
				cssClass += " step";
			else 
				cssClass = "step";
			
			Step step = getStep();
			
			// Depth decides alternating styling: the master step (no ancestors) is "even", its
			// children "odd", their children "even".
			if (parentStepPath.size() % 2 == 0)
				cssClass += " even";
			else
				cssClass += " odd";
			
			Configuration current = Context.getConfiguration();
			Configuration declarer = current.findStepDeclarer(stepName);
			
			if (declarer != null && !current.getId().equals(declarer.getId()))
				cssClass += " inherited";
			
			if (step == null || step instanceof FailSafeStep) 
				cssClass += " error";
			
			tag.put("class", cssClass);
		}

		/**
		 * Returns the step loaded by the default model, which may be null for an undefined name or
		 * a FailSafeStep for a circular reference.
		 */
		private Step getStep() {
			return (Step) getDefaultModelObject();
		}
		
		/**
		 * Null at the root, or when the parent name no longer resolves.
		 */
		private Step getParentStep() {
			return parentStepModel.getObject();
		}
		
		/**
		 * Joins ancestors and name with '>': ["master","build"] and "test" give
		 * "master>build>test"; the root returns just its name.
		 */
		private String getStepPathName() {
			if (!parentStepPath.isEmpty())
				return StringUtils.join(parentStepPath, '>') + '>' + stepName;
			else
				return stepName;
		}
		
		private void renderCompositeBody(WebMarkupContainer body, CompositeStep step) {
			// Iterates over a copy of the child names taken while the body is built. Each child
			// gets a nested StepView with this node appended to its ancestor path, so a child
			// "test" under "master>build" gets path "master>build>test".
			body.add(new ListView<String>("children", new ArrayList<String>(step.getChildStepNames())) {

				@Override
				protected void populateItem(ListItem<String> item) {
					List<String> childParentStepPath = new ArrayList<>(parentStepPath);
					childParentStepPath.add(stepName);
					
					final String childStepPathName = StringUtils.join(childParentStepPath, '>') + '>' + item.getModelObject();
					
					WebMarkupContainer before = new WebMarkupContainer("before");
					// Only the first child shows a leading drop zone, while every child has a
					// trailing one, so n children give n+1 drop zones and a drop can land in any
					// gap.
					before.setVisible(item.getIndex() == 0);
					item.add(before);
					
					// Recursion continues here; it stops at plain steps, empty or collapsed
					// composites, undefined names, and circular placeholders.
					item.add(new StepView("step", item.getModelObject(), childParentStepPath));
					
					// Dropping on the trailing zone places the step AFTER this child, and the
					// leading zone places it BEFORE the first child.
					WebMarkupContainer after = new WebMarkupContainer("after");
					item.add(after);
					
					if (isEditSettingAllowed) {
						before.add(new DropBehavior("*") {

							@Override
							public void onDropped(AjaxRequestTarget target, String dragData) {
								onStepDropped(target, dragData, childStepPathName, DropPosition.BEFORE);
							}
							
						});
						
						after.add(new DropBehavior("*") {

							@Override
							public void onDropped(AjaxRequestTarget target, String dragData) {
								onStepDropped(target, dragData, childStepPathName, DropPosition.AFTER);
							}
							
						});
					}
				}
				
			});
		}
	}
}
