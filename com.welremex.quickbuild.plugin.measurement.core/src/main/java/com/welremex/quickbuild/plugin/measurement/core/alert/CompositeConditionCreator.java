package com.welremex.quickbuild.plugin.measurement.core.alert;

import com.welremex.quickbuild.plugin.alert.engine.setting.AlertDefinition;
import com.welremex.quickbuild.plugin.alert.engine.setting.ConditionEditor;
import com.welremex.quickbuild.plugin.alert.engine.setting.ConditionEditorCreator;

import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.IModel;

/**
 * Creates the editor that edits a composite condition on the given alert definition. Each editor
 * reads and writes the condition through that definition model.
 */
public class CompositeConditionCreator implements ConditionEditorCreator {

	private static final long serialVersionUID = 1L;

	@Override
	public ConditionEditor createEditor(String id, IModel<AlertDefinition> definitionModel, Form<?> form) {
		return new CompositeConditionEditor(id, definitionModel, form);
	} 

}
