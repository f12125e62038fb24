/*
 * Shows the current value of the choice model as a label and, beneath it, one Ajax link per entry
 * of the choices model. A click passes that entry to onChoiceChanged. The panel never writes the
 * choice model itself, so the subclass must update it. Because the panel's markup id is output,
 * the subclass can then add this panel to the target to repaint the label.
 */
package com.welremex.quickbuild.plugin.report.engine.web;

import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * Shows the current choice as a link; the link opens a list of all choices, and picking one calls
 * {@link #onChoiceChanged(AjaxRequestTarget, Object)}.
 */
public abstract class ChoicesLink<T> extends Panel {

	private static final long serialVersionUID = 1L;

	public ChoicesLink(String id, IModel<T> choiceModel, IModel<List<T>> choicesModel) {
		super(id, choiceModel);
		setOutputMarkupId(true);

		add(new Label("current", choiceModel));
		
		add(new ListView<T>("choices", choicesModel) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(final ListItem<T> item) {
				// The link shares the item's model, so getModelObject in onClick returns the entry
				// that was clicked.
				AjaxLink<T> link = new AjaxLink<T>("link", item.getModel()) {

					private static final long serialVersionUID = 1L;

					@Override
					public void onClick(AjaxRequestTarget target) {
						onChoiceChanged(target, getModelObject());
					}
					
				};
				// The display text is computed once, when the item is populated, and wrapped in a
				// fixed model.
				link.add(new Label("label", Model.of(getDisplayValue(item.getModelObject()))));
				item.add(link);
			}
			
		});
	}

	/**
	 * The text shown for a choice.
	 */
	protected String getDisplayValue(T choice) {
		return String.valueOf(choice);
	}

	public abstract void onChoiceChanged(AjaxRequestTarget target, T choiceObject);

}
