package com.welremex.quickbuild.web.behavior;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AbstractDefaultAjaxBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.request.IRequestParameters;
import org.apache.wicket.request.cycle.RequestCycle;

/**
 * Lets the user reorder items by dragging (jQuery UI sortable). When an item has moved, the
 * positions before and after the move are sent to {@link #onSort(AjaxRequestTarget, SortPosition,
 * SortPosition)}; the page already shows the new order, so nothing needs to be re-rendered.
 * <p>
 * Options are chained after construction. Selectors are jQuery selectors; sortable is relative
 * to the component, and when it is not set the component itself is the sortable list.
 */
@SuppressWarnings("serial")
public abstract class SortBehavior extends AbstractDefaultAjaxBehavior {

	private String sortable;
	
	private String items;
	
	private String handle;
	
	private String connectWith;
	
	private String placeholder;
	
	private int distance;
	
	private String itemIndex;
	
	private String change;
	
	private String update;
	
	/**
	 * Selector of the sortable lists inside the component, for instance ">tbody".
	 */
	public SortBehavior sortable(String sortable) {
		this.sortable = sortable;
		return this;
	}
	
	/**
	 * Selector of the items which can be moved, for instance "tr.sortable".
	 */
	public SortBehavior items(String items) {
		this.items = items;
		return this;
	}
	
	/**
	 * Selector of the part of an item which starts the drag.
	 */
	public SortBehavior handle(String handle) {
		this.handle = handle;
		return this;
	}
	
	/**
	 * Selector of other lists items may be moved to.
	 */
	public SortBehavior connectWith(String connectWith) {
		this.connectWith = connectWith;
		return this;
	}
	
	/**
	 * CSS class of the gap shown where the item will be dropped.
	 */
	public SortBehavior placeholder(String placeholder) {
		this.placeholder = placeholder;
		return this;
	}
	
	/**
	 * Distance in pixels the mouse must move before dragging starts.
	 */
	public SortBehavior distance(int distance) {
		this.distance = distance;
		return this;
	}
	
	/**
	 * JavaScript expression giving the index of the moved item from the jQuery UI object "ui".
	 * By default the index counts the siblings matching the items selector.
	 */
	public SortBehavior itemIndex(String itemIndex) {
		this.itemIndex = itemIndex;
		return this;
	}
	
	/**
	 * JavaScript function called whenever the position changes while dragging.
	 */
	public SortBehavior change(String change) {
		this.change = change;
		return this;
	}
	
	/**
	 * JavaScript function called when the order has changed after dropping.
	 */
	public SortBehavior update(String update) {
		this.update = update;
		return this;
	}
	
	@Override
	protected void onBind() {
		super.onBind();
		getComponent().setOutputMarkupId(true);
	}

	@Override
	public void renderHead(Component component, IHeaderResponse response) {
		super.renderHead(component, response);
		response.renderJavaScriptReference(PopupBehavior.SCRIPT);
		
		Map<String, String> options = new LinkedHashMap<>();
		putString(options, "sortable", sortable);
		putString(options, "items", items);
		putString(options, "handle", handle);
		putString(options, "connectWith", connectWith);
		putString(options, "placeholder", placeholder);
		if (distance != 0)
			options.put("distance", String.valueOf(distance));
		if (itemIndex != null)
			options.put("itemIndex", "function(ui) {return " + itemIndex + ";}");
		if (change != null)
			options.put("change", change);
		if (update != null)
			options.put("update", update);
		
		StringBuilder optionsScript = new StringBuilder("{");
		for (Map.Entry<String, String> entry: options.entrySet()) {
			if (optionsScript.length() != 1)
				optionsScript.append(", ");
			optionsScript.append(entry.getKey()).append(": ").append(entry.getValue());
		}
		optionsScript.append("}");
		
		String callback = "function(fromList, fromItem, toList, toItem) {" 
				+ generateCallbackScript("wicketAjaxGet('" + getCallbackUrl() 
						+ "&fromList=' + fromList + '&fromItem=' + fromItem + '&toList=' + toList + '&toItem=' + toItem") 
				+ "}";
		response.renderOnDomReadyJavaScript(String.format("qbSort.init('%s', %s, %s);", 
				component.getMarkupId(), optionsScript, callback));
	}
	
	private void putString(Map<String, String> options, String name, String value) {
		if (value != null)
			options.put(name, "'" + StringEscapeUtils.escapeJavaScript(value) + "'");
	}

	@Override
	protected void respond(AjaxRequestTarget target) {
		IRequestParameters params = RequestCycle.get().getRequest().getRequestParameters();
		SortPosition from = new SortPosition(params.getParameterValue("fromList").toInt(), 
				params.getParameterValue("fromItem").toInt());
		SortPosition to = new SortPosition(params.getParameterValue("toList").toInt(), 
				params.getParameterValue("toItem").toInt());
		onSort(target, from, to);
	}
	
	protected abstract void onSort(AjaxRequestTarget target, SortPosition from, SortPosition to);
	
}
