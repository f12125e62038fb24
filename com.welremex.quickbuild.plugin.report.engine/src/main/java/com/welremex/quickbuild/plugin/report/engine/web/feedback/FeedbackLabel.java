/*
 * Shows the first feedback message of one form component on a Label, or a fixed text model in its
 * place, and shows nothing when that component has no messages. Each render recomputes the model
 * and sets a CSS class built from the message level.
 */
package com.welremex.quickbuild.plugin.report.engine.web.feedback;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.feedback.IFeedback;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class FeedbackLabel extends Label implements IFeedback {
	private static final long serialVersionUID = 1L;
	private FormComponent<?> component;
	private IModel<String> text = null;
	
	public FeedbackLabel(String id, FormComponent<?> component) {
		super(id);
		this.component = component;
	}
	
	/**
	 * Shows the given fixed text, wrapped in a static Model, whenever the component has any
	 * feedback, instead of the component's own message.
	 */
	public FeedbackLabel(String component, FormComponent<?> titledComponent, String text) {
		this(component, titledComponent, Model.of(text));
	}
	
	public FeedbackLabel(String component, FormComponent<?> titledComponent, IModel<String> textModel) {
		super(component);
		this.component = titledComponent;
		this.text = textModel;
	}
	
    @Override
    protected void onBeforeRender() 
    {
        super.onBeforeRender();
        // Clearing the model first means a message shown in an earlier render goes away once the
        // component has no more messages.
        setDefaultModel(null);
        
        if (!component.getFeedbackMessages().isEmpty())
        {
        	if(this.text!= null) {
        		setDefaultModel(text);
        	}
        	else {
        		setDefaultModel(Model.of(component.getFeedbackMessage()));
        	}
        	
        	// The class comes from the level of the component's message, so a message at level
        	// ERROR gives "feedback-error".
        	add(new AttributeModifier("class", Model.of("feedback-" + component.getFeedbackMessage().getLevelAsString().toLowerCase())));      
        }
        else
        {
            setDefaultModel(null);
        }
    }
    
}
