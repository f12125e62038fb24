package com.welremex.quickbuild.web.behavior;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.IHeaderResponse;

/**
 * Makes the component draggable. When it is dropped onto a component with a DropBehavior
 * accepting it, that behavior receives the drag data.
 */
@SuppressWarnings("serial")
public class DragBehavior extends Behavior {

	private final String dragData;
	
	private final String label;
	
	public DragBehavior(String dragData) {
		this(dragData, null);
	}
	
	/**
	 * @param label
	 * 			text shown beside the mouse while dragging; when null, a copy of the component is
	 * 			dragged
	 */
	public DragBehavior(String dragData, String label) {
		this.dragData = dragData;
		this.label = label;
	}
	
	@Override
	public void bind(Component component) {
		super.bind(component);
		component.setOutputMarkupId(true);
	}

	@Override
	public void renderHead(Component component, IHeaderResponse response) {
		super.renderHead(component, response);
		response.renderJavaScriptReference(PopupBehavior.SCRIPT);
		response.renderOnDomReadyJavaScript(String.format("qbDnd.drag('%s', '%s', %s);", 
				component.getMarkupId(), StringEscapeUtils.escapeJavaScript(dragData), 
				label != null ? "'" + StringEscapeUtils.escapeJavaScript(label) + "'" : "null"));
	}

}
