/*
 * Base for one tab: an id, a title model and a sort order that defaults to 999. Subclasses build
 * the content panel on demand. The title-only constructor derives the id from the title.
 */
package com.welremex.quickbuild.web.component.tabbedpanel;

import java.io.Serializable;
import java.util.Map;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

@SuppressWarnings("serial")
public abstract class Tab implements Serializable {
	
    private String id;
    
    private int order = 999;
    
	private IModel<String> titleModel;
	
	public Tab(String id, IModel<String> titleModel) {
		this.id = id;
		this.titleModel = titleModel;
	}
	
	public Tab(String id, String title) {
		this(id, new Model<String>(title));
	}	
    
	public Tab(String title) {
		this(title2id(title), title);
	}
	
	public String getId() {
		return id;
	}
	
	public IModel<String> getTitleModel() {
		return titleModel;
	}

	public String getTitle() {
		return titleModel.getObject();
	}
	
	/**
	 * For example "Build Log" becomes "build_log"; toLowerCase uses the default locale.
	 */
	public static String title2id(String title) {
		return title.toLowerCase().replace(' ', '_');
	}
	
	public int getOrder() {
		return order;
	}

	/**
	 * Returns this so the call can be chained after construction.
	 */
	public Tab setOrder(int order) {
		this.order = order;
		return this;
	}

	public abstract Panel getPanel(String panelId, Map<String, String> panelParams);	
}
