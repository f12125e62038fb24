package com.welremex.quickbuild.web.behavior.menu;

import com.welremex.quickbuild.web.behavior.PopupBehavior;

import java.util.List;

import org.apache.wicket.Component;

/**
 * A popup listing menu items. The items are asked for each time the menu is shown.
 */
@SuppressWarnings("serial")
public abstract class MenuBehavior extends PopupBehavior {

	@Override
	protected Component getPopup(String componentId) {
		return new MenuPanel(componentId, getMenuItems());
	}

	protected abstract List<MenuItem> getMenuItems();
	
}
