/*
 * Builds a menu from the entries found for the type argument T: string entries become header
 * items, and every other entry, cast to a class, becomes an Ajax link named after that class which
 * passes the class to onSelect. MenuBehavior asks for these items each time the popup is loaded,
 * so the list and its links are built anew on every opening.
 */
package com.welremex.quickbuild.web.behavior.menu;

import com.welremex.quickbuild.web.component.AjaxTextLink;
import com.welremex.quickbuild.web.component.editor.EditorHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;

/**
 * Like TypeMenuBehavior, but the type is picked through an Ajax request. The menu stays loaded
 * until onSelect closes it with closePopup.
 */
@SuppressWarnings("serial")
public abstract class AjaxTypeMenuBehavior<T> extends MenuBehavior {

	@SuppressWarnings("unchecked")
	@Override
	protected List<MenuItem> getMenuItems() {
		List<MenuItem> menuItems = new ArrayList<>();
		// T is resolved from getClass(), the concrete subclass, against AjaxTypeMenuBehavior.
		for (Object entry: TypeMenuBehavior.getMenuEntries(TypeMenuBehavior.getTypeArgument(getClass(), AjaxTypeMenuBehavior.class))) {
			if (entry instanceof String) {
				menuItems.add(TypeMenuBehavior.newHeaderItem((String) entry));
			} else {
				// Final so that the anonymous menu item and link below can capture it.
				final Class<?> implementation = (Class<?>) entry;
				menuItems.add(new MenuItem() {
	
					@Override
					public Component render(String componentId) {
						return TypeMenuBehavior.describe(new AjaxTextLink<Void>(componentId, EditorHelper.getName(implementation)) {
	
							@Override
							public void onClick(AjaxRequestTarget target) {
								// The cast to Class<T> is unchecked, which is what the suppression
								// on getMenuItems covers.
								onSelect(target, (Class<T>) implementation);
							}
							
						}, implementation);
					}
					
				});
			}
		}
		return menuItems;
	}
	
	protected abstract void onSelect(AjaxRequestTarget target, Class<T> typeClass);
	
}
