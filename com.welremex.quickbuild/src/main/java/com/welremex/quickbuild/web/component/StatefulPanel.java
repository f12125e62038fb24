package com.welremex.quickbuild.web.component;

import com.welremex.quickbuild.web.WebSession;

import java.io.Serializable;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

/**
 * A panel remembering a state in the web session, keyed by the page class and the component path
 * of the panel. So the state survives page reloads, and is shared by all instances of the same
 * page. The state can only be read and written once the panel is added to a page.
 */
@SuppressWarnings("serial")
public class StatefulPanel<T extends Serializable> extends Panel {

	public StatefulPanel(String id) {
		super(id);
	}

	public StatefulPanel(String id, IModel<?> model) {
		super(id, model);
	}

	@SuppressWarnings("unchecked")
	public T getState() {
		return (T) WebSession.get().getState(this);
	}
	
	public void setState(T state) {
		WebSession.get().setState(this, state);
	}
	
}
