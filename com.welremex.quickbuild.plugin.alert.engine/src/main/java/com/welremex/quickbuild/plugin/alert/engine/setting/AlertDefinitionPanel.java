/*
 * The panel keeps one child with id content. It swaps that child between the list and the editor:
 * onEvent picks one from a PanelModeChanged payload, while save and cancel in the editor put the
 * list back directly. Saving runs in a fixed order: bean fields are validated and copied, the
 * condition editor checks and sets its part, the required fields are checked, and the name is
 * checked against the other definitions. Only after all of these is the setting changed, saved and
 * audited.
 */
package com.welremex.quickbuild.plugin.alert.engine.setting;

import com.google.common.base.Strings;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;

import org.apache.commons.lang.SerializationUtils;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;

/**
 * Shows the alert definitions (VIEW) or the editor of one definition (EDIT). The children ask for
 * a mode by sending {@link PanelModeChanged} to this panel. The editor edits a copy, which replaces
 * the stored definition only when saved; the condition is edited by the editor of the plugin
 * evaluating it.
 */
public class AlertDefinitionPanel extends Panel {

	private static final long serialVersionUID = 1L;

	public static enum PanelMode {
		VIEW, EDIT
	}

	/**
	 * The markup id is output so an Ajax target can redraw the whole panel.
	 */
	public AlertDefinitionPanel(String id) {
		super(id);
		setOutputMarkupId(true);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		// Starts in VIEW mode; every later swap replaces the child with the same id.
		add(new AlertDefinitionView("content"));
	}

	@Override
	public void onEvent(IEvent<?> event) {
		if (event.getPayload() instanceof PanelModeChanged) {
			PanelModeChanged e = (PanelModeChanged) event.getPayload();
			// In EDIT mode a null definition opens the editor for a new definition.
			if (e.getMode() == PanelMode.EDIT)
				replace(createEditor("content", e.getDefinition()));
			else
				replace(new AlertDefinitionView("content"));
			// The event carries the Ajax target, which redraws this panel with its new content.
			e.getTarget().add(this);
		}
	}

	/**
	 * The editor of the given definition, or of a new one when it is null.
	 */
	private Component createEditor(String id, AlertDefinition original) {
		// The name is kept apart because the copy's name may be edited; it locates the slot to
		// replace on save, and null marks a new definition.
		final String originalName = original == null ? null : original.getName();
		// A deep copy through serialization, so edits and cancel leave the stored definition
		// unchanged until a save.
		final AlertDefinition definition = original == null 
				? new AlertDefinition() : (AlertDefinition) SerializationUtils.clone(original);
		
		Fragment fragment = new Fragment(id, "editfrag", this);
		fragment.add(new Label("title", original == null ? "New Alert Definition" : "Edit Alert Definition"));
		
		final Form<?> form = new Form<Void>("form");
		form.setOutputMarkupId(true);
		fragment.add(form);
		
		form.add(new FeedbackPanel("feedback").setOutputMarkupPlaceholderTag(true));
		
		// The condition property is left out of the bean editor; the plugin's condition editor
		// below handles it.
		final EditContext editContext = new EditContext(definition, new String[] {"condition"}, true);
		form.add(new BeanEditor("editor", editContext));
		
		// With no plugin offering an editor, a hidden container still fills the condition id the
		// markup expects.
		final ConditionEditor conditionEditor = createConditionEditor("condition", definition, form);
		if (conditionEditor != null)
			form.add(conditionEditor);
		else
			form.add(new WebMarkupContainer("condition").setVisible(false));
		
		form.add(new AjaxButton("save", form) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void onSubmit(AjaxRequestTarget target, Form<?> f) {
				// Each failing check adds the form to the target and returns, so the errors show
				// and nothing is stored.
				editContext.validate(false);
				if (editContext.hasError()) {
					target.add(form);
					return;
				}
				// Bean values land on the copy before the condition editor runs, and the condition
				// editor writes onto the same copy.
				editContext.update(definition);
				
				if (conditionEditor != null && !conditionEditor.onSubmit(target, form)) {
					target.add(form);
					return;
				}
				if (!isValid(definition)) {
					target.add(form);
					return;
				}
				
				// Read without interpolation so the values are saved back as written.
				AlertSetting setting = AlertSetting.get(false);
				// Names match ignoring case. Editing "cpu" stored at index 2 and renaming it
				// "Disk" while "disk" sits at 0 gives existing 0, not 2, so it is refused. Keeping
				// the name gives existing 2, which equals index, so the definition is replaced. A
				// new one has index -1, so any match clashes.
				int index = originalName == null ? -1 : setting.getDefintionIndex(originalName);
				int existing = setting.getDefintionIndex(definition.getName());
				if (existing >= 0 && existing != index) {
					form.error("An alert definition named '" + definition.getName() + "' already exists.");
					target.add(form);
					return;
				}
				
				// The XML is captured before the change so the audit gets both the new and the
				// previous content.
				String previousAuditContent = VersionedDocument.fromBean(setting).toXML();
				// Index -1 appends; otherwise the copy replaces the stored definition in place.
				setting.updateDefinition(definition, index);
				setting.save();
				AuditManager.instance.audit("Administration::Plugin", "Alert setting was modified.", 
						VersionedDocument.fromBean(setting).toXML(), previousAuditContent);
				
				AlertDefinitionPanel.this.replace(new AlertDefinitionView("content"));
				target.add(AlertDefinitionPanel.this);
			}

			@Override
			protected void onError(AjaxRequestTarget target, Form<?> f) {
				// Errors Wicket found on submit are shown by redrawing the form.
				target.add(form);
			}

			private boolean isValid(AlertDefinition def) {
				if (Strings.isNullOrEmpty(def.getName())) {
					form.error("Name of the alert definition should be specified.");
					return false;
				}
				if (def.getNodeMatcher() == null || !def.getNodeMatcher().isValid()) {
					form.error("The nodes this definition applies to are not specified properly.");
					return false;
				}
				if (def.getCondition() == null) {
					form.error("The condition of the alert definition should be specified.");
					return false;
				}
				if (def.getFiringStrategy() == null) {
					form.error("The firing strategy should be specified.");
					return false;
				}
				return true;
			}
			
		});
		
		form.add(new AjaxLink<Void>("cancel") {

			private static final long serialVersionUID = 1L;

			@Override
			public void onClick(AjaxRequestTarget target) {
				// Drops the copy; the stored setting was never touched.
				AlertDefinitionPanel.this.replace(new AlertDefinitionView("content"));
				target.add(AlertDefinitionPanel.this);
			}
			
		});
		
		return fragment;
	}

	/**
	 * The condition editor of the first plugin offering one, or null when no plugin does.
	 */
	private ConditionEditor createConditionEditor(String id, AlertDefinition definition, Form<?> form) {
		// Returns inside the loop, so only the first extension is used and any later ones are
		// ignored.
		for (ConditionEditorCreator each: PluginManager.instance.getExtensions(ConditionEditorCreator.class))
			return each.createEditor(id, Model.of(definition), form);
		return null;
	}

}
