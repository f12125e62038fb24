package com.welremex.quickbuild.web.component;

import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebComponent;
import org.apache.wicket.request.cycle.RequestCycle;

/**
 * An image served from the assets of this server, given by its context relative path such as
 * <tt>/images/file.gif</tt>.
 */
@SuppressWarnings("serial")
public class InternalImage extends WebComponent {

	private final String path;
	
	public InternalImage(String id, String path) {
		super(id);
		this.path = path;
	}

	@Override
	protected void onComponentTag(ComponentTag tag) {
		super.onComponentTag(tag);
		tag.put("src", RequestCycle.get().getUrlRenderer().renderContextRelativeUrl(path));
	}
	
}
