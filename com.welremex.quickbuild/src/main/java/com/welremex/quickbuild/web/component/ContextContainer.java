package com.welremex.quickbuild.web.component;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.web.ContextAware;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

/**
 * Makes a build the context of its content: components inside find it through Context.get(),
 * and the build is also pushed onto Context while the content is created.
 */
@SuppressWarnings("serial")
public abstract class ContextContainer extends Panel implements ContextAware {

	public ContextContainer(String id, IModel<Build> buildModel) {
		super(id, buildModel);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		Context.push(getContext());
		try {
			add(render("content"));
		} finally {
			Context.pop();
		}
	}

	@Override
	public Build getContext() {
		return (Build) getDefaultModelObject();
	}
	
	/**
	 * Creates the content.
	 * 
	 * @param componentId
	 * 			id the content must use
	 */
	protected abstract Component render(String componentId);
	
}
