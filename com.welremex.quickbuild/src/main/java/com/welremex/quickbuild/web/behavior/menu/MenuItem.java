package com.welremex.quickbuild.web.behavior.menu;

import java.io.Serializable;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;

/**
 * An entry of a menu shown by MenuBehavior. Clicking a link or an element with an onclick handler
 * in the rendered entry closes the menu.
 */
@SuppressWarnings("serial")
public abstract class MenuItem implements Serializable {

	/**
	 * Renders the entry, normally as a link.
	 * 
	 * @param componentId
	 * 			id the rendered component must use
	 */
	public abstract Component render(String componentId);
	
	/**
	 * CSS class added to the menu entry of this item, or null for none.
	 */
	public String getCssClass() {
		return null;
	}
	
	/**
	 * Creates a line separating groups of entries.
	 */
	public static MenuItem newDividerItem() {
		return new DividerItem();
	}
	
	static class DividerItem extends MenuItem {

		@Override
		public Component render(String componentId) {
			return new WebMarkupContainer(componentId).setVisible(false);
		}
		
	}
	
}
