package com.welremex.quickbuild.plugin.measurement.core.web.component.util;

import com.google.common.base.Strings;

import org.apache.wicket.Component;

/**
 * Visibility helpers for components.
 */
public final class Components {

	private Components() {
		throw new RuntimeException("static class");
	}

	/**
	 * Allows the given components to be shown again.
	 */
	public static void show(Component... components) {
		for (Component each: components) {
			if (each != null)
				each.setVisibilityAllowed(true);
		}
	}

	/**
	 * Hides the given components.
	 */
	public static void hide(Component... components) {
		for (Component each: components) {
			if (each != null)
				each.setVisibilityAllowed(false);
		}
	}

	/**
	 * Whether the component has no model object, or one whose text is empty.
	 */
	public static boolean isModelEmpty(Component component) {
		Object object = component.getDefaultModelObject();
		return object == null || Strings.isNullOrEmpty(object.toString());
	}

	public static void hideIfModelIsEmpty(Component component) {
		if (isModelEmpty(component))
			hide(component);
	}

}
