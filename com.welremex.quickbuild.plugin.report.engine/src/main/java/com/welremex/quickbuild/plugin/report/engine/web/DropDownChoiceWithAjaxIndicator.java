/*
 * A DropDownChoice that adds nothing but an Ajax indicator id. Each constructor forwards its
 * arguments unchanged to the DropDownChoice constructor with the same parameters. Wicket's Ajax
 * behaviors attached to a component that implements IAjaxIndicatorAware ask it for this id, then
 * show that element while the request is in flight and hide it afterwards.
 */
package com.welremex.quickbuild.plugin.report.engine.web;

import java.io.Serializable;
import java.util.List;

import org.apache.wicket.ajax.IAjaxIndicatorAware;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.model.IModel;

/**
 * Dropdown whose Ajax requests show the element with id "content-overlay" while they are pending.
 */
public class DropDownChoiceWithAjaxIndicator extends DropDownChoice implements
		IAjaxIndicatorAware {

	private static final long serialVersionUID = 1L;

	/**
	 * No selection model is given here, so the component relies on a model inherited from a
	 * parent, such as a compound property model.
	 */
	public DropDownChoiceWithAjaxIndicator(String id, IModel choices,
			IChoiceRenderer renderer) {
		super(id, choices, renderer);
	}

	/**
	 * The choices model is read at render time, so the list can change between requests.
	 */
	public DropDownChoiceWithAjaxIndicator(String id, IModel model, IModel choices,
			IChoiceRenderer renderer) {
		super(id, model, choices, renderer);
	}

	public DropDownChoiceWithAjaxIndicator(String id, IModel model, IModel choices) {
		super(id, model, choices);
	}

	public DropDownChoiceWithAjaxIndicator(String id, IModel model, List<Serializable> data,
			IChoiceRenderer renderer) {
		super(id, model, data, renderer);
	}

	public DropDownChoiceWithAjaxIndicator(String id, IModel model, List choices) {
		super(id, model, choices);
	}

	public DropDownChoiceWithAjaxIndicator(String id, IModel choices) {
		super(id, choices);
	}

	public DropDownChoiceWithAjaxIndicator(String id, List<Serializable> data,
			IChoiceRenderer renderer) {
		super(id, data, renderer);
	}

	public DropDownChoiceWithAjaxIndicator(String id, List<Serializable> choices) {
		super(id, choices);
	}

	/**
	 * Choices must be set later, for example through setChoices, before the component renders.
	 */
	public DropDownChoiceWithAjaxIndicator(String id) {
		super(id);
	}

	/**
	 * This id is fixed, so the page must contain an element with it for the indicator to appear.
	 */
	public String getAjaxIndicatorMarkupId() {
		return "content-overlay";
	}

}
