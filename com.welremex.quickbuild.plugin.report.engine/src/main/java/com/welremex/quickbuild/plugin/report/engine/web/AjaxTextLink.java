package com.welremex.quickbuild.plugin.report.engine.web;

import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public abstract class AjaxTextLink extends AjaxLink {

	private static final long serialVersionUID = 1L;

	private IModel labelModel;
	
	public AjaxTextLink(String id, String label) {
		// The link model is null and the text is wrapped in a plain Model.
		this(id, (IModel)null, label);
	}
	
	public AjaxTextLink(String id, IModel labelModel) {
		// The model becomes the label model. The link itself has no model.
		this(id, labelModel, (IModel)null);
	}
	
	public AjaxTextLink(String id, IModel linkModel, String label) {
		this(id, new Model(label), linkModel);
	}
	
	public AjaxTextLink(String id, IModel label, IModel linkModel) {
		super(id, linkModel);
		
		labelModel = label;
	}
	
	/**
	 * Replaces the tag body with the label text, so the label model must produce a String.
	 */
	public void onComponentTagBody(final MarkupStream markupStream, final ComponentTag openTag)
	{
		replaceComponentTagBody(markupStream, openTag, (String) labelModel.getObject());
	}
	
    /**
     * The label model is not the component's own model, so it is detached here explicitly.
     */
    public void onDetach() {
        super.onDetach();
        if (labelModel != null)
            labelModel.detach();
    }

}
