package com.welremex.quickbuild.web.component;

import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebComponent;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.cycle.RequestCycle;

/**
 * An image whose context relative path comes from a model, so it may change between renders.
 * A null path hides the image.
 */
@SuppressWarnings("serial")
public class StaticImage extends WebComponent {

	public StaticImage(String id, String path) {
		this(id, Model.of(path));
	}
	
	public StaticImage(String id, IModel<String> pathModel) {
		super(id, pathModel);
	}

	@Override
	protected void onConfigure() {
		super.onConfigure();
		setVisible(getDefaultModelObject() != null);
	}

	@Override
	protected void onComponentTag(ComponentTag tag) {
		super.onComponentTag(tag);
		tag.put("src", RequestCycle.get().getUrlRenderer().renderContextRelativeUrl((String) getDefaultModelObject()));
	}
	
}
