/*
 * Chooses the panel added as "content" from the page's indexed URL parameters 1 to 3, which are
 * URL-decoded into node address, item tab and tab parameter. A node address that is non-empty and
 * not one of the reserved words shows a GridNodePanel; otherwise an OverviewPanel is shown.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node;

import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.wicket.ajax.IAjaxIndicatorAware;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

public class ActiveNodesPanel extends Panel implements IAjaxIndicatorAware {

	public ActiveNodesPanel(String id) {
		super(id);
	}

	/**
	 * Null passes through unchanged; the checked exception becomes unchecked, though UTF-8 is
	 * always available in Java.
	 */
	private String decode(String encoded) {
		if(encoded!=null) {
			try {
				return URLDecoder.decode(encoded, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		} else {
			return encoded;
		}
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		PageParameters params = getPage().getPageParameters();
		String nodeAddress = decode(params.get(1).toString());
		String itemTab = decode(params.get(2).toString());
		String itemTabParam = decode(params.get(3).toString());
		
		// Case is ignored, so "HEATMAP" or "Overview" also select the overview panel.
		boolean showGrid = !Strings.isNullOrEmpty(nodeAddress) 
				&& !nodeAddress.equalsIgnoreCase("overview")
				&& !nodeAddress.equalsIgnoreCase("heatmap")
				&& !nodeAddress.equalsIgnoreCase("build_measurements");
				
		if (showGrid) {
			add(new GridNodePanel("content", nodeAddress, itemTab, itemTabParam));
		} else {
			add(new OverviewPanel("content"));
		}
	}

	@Override
	public String getAjaxIndicatorMarkupId() {
		// Names the markup id of the page-wide indicator shown during Ajax calls.
		return "global-ajax-indicator";
	}

}
