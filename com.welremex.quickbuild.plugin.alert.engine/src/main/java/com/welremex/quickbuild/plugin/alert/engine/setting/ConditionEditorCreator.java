package com.welremex.quickbuild.plugin.alert.engine.setting;

import java.io.Serializable;

import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.IModel;

/**
 * Extension point through which a plugin supplies the editor of the conditions it evaluates,
 * e.g. the measurement plugin's metric conditions.
 */
public interface ConditionEditorCreator extends Serializable {

	/**
	 * @param id
	 * 		component id of the editor
	 * @param definitionModel
	 * 		the definition whose condition is edited
	 * @param form
	 * 		the form the editor is placed in
	 */
	ConditionEditor createEditor(String id, IModel<AlertDefinition> definitionModel, Form<?> form);

}
