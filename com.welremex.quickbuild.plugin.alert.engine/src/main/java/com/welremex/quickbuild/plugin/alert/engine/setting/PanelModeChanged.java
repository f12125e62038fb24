package com.welremex.quickbuild.plugin.alert.engine.setting;

import org.apache.wicket.ajax.AjaxRequestTarget;

/**
 * Asks the alert definition panel to show the list (VIEW) or the editor (EDIT) of the given
 * definition, or of a new one when there is none.
 */
public class PanelModeChanged {

	private final AjaxRequestTarget target;

	private final AlertDefinitionPanel.PanelMode mode;

	private AlertDefinition definition;

	public PanelModeChanged(AjaxRequestTarget target, AlertDefinitionPanel.PanelMode mode) {
		this.target = target;
		this.mode = mode;
	}

	public AjaxRequestTarget getTarget() {
		return target;
	}

	public AlertDefinitionPanel.PanelMode getMode() {
		return mode;
	}

	public AlertDefinition getDefinition() {
		return definition;
	}

	public void setDefinition(AlertDefinition definition) {
		this.definition = definition;
	}

}
