/*
 * Popup link item that opens a SystemOutputRenderer in a new window; its title holds
 * ${packageName} and ${className} placeholders.
 */
package com.welremex.quickbuild.plugin.report.junit.renderer;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.PopupItem;

public class SystemOutputLinkItem extends PopupItem {
	
	private static final long serialVersionUID = 1L;

	public SystemOutputLinkItem(AbstractRenderer renderer) {
		super(renderer);
		setNewWindow(true);
		setImageUrl("report/console.png");
		setTitle("System Output - ${packageName}.${className}");
		setTooltip("View system out/error in this suite");
		
		// Reads the category field that the super constructor set; the popup renderer gets no data
		// source here, so the creator must set one, as TestDetailsColumn does.
		AbstractRenderer popupRenderer = new SystemOutputRenderer(this.category); 
		setPopupRenderer(popupRenderer);
	}
}
