/*
 * Groups child tabs under one tab whose own content is the panel of its first child, or an empty
 * panel if it has none. TabbedPanel reads the children to draw a nested tab row and to resolve
 * two-part tab paths.
 */
package com.welremex.quickbuild.web.component.tabbedpanel;

import java.util.List;
import java.util.Map;

import org.apache.wicket.markup.html.panel.EmptyPanel;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

@SuppressWarnings("serial")
public class GroupingTab extends Tab {

	private List<Tab> children;
	
	public GroupingTab(String id, String title, List<Tab> children) {
		this(id, new Model<String>(title), children);
	}	
    
	public GroupingTab(String title, List<Tab> children) {
		super(title);
		this.children = children;
	}
	
	public GroupingTab(String id, IModel<String> titleModel, List<Tab> children) {
		super(id, titleModel);
		this.children = children;
	}

    @Override
	public final Panel getPanel(String panelId, Map<String, String> panelParams) {
    	// children must not be null; the params pass through to the first child unchanged.
    	if (!children.isEmpty())
    		return children.get(0).getPanel(panelId, panelParams);
    	else
    		return new EmptyPanel(panelId);
    }
	
	public List<Tab> getChildren() {
		return children;
	}
}
