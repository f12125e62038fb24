package com.welremex.quickbuild.plugin.measurement.core.alert;

import java.io.Serializable;
import java.util.List;

import org.apache.wicket.markup.html.form.IFormModelUpdateListener;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;

/**
 * Repeating view whose children edit a list. Subclasses write the edited list back in updateModel
 * when the form updates models.
 */
public abstract class ListEditor<T extends Serializable> extends RepeatingView implements IFormModelUpdateListener {

	private static final long serialVersionUID = 1L;

	public ListEditor(String id, IModel<List<T>> model) {
		super(id, model);
	} 

}
