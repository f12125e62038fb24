package com.welremex.quickbuild.plugin.measurement.core.web.component.util;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;

/**
 * Convenience class that helps querying or removing {@link Behavior}s of
 * {@link Component}s.
 * 
 */
public final class Behaviors {

	private Behaviors() {
		// Throwing here also stops instantiation through reflection.
		throw new RuntimeException("static class");
	}

	/**
	 * Remove given behaviour from the component.
	 * 
	 * 
	 * @param component
	 *            the component
	 * @param checkBehavior
	 *            The behaviour to remove
	 */
	public static void remove(final Component component, final Behavior checkBehavior) {
		// Removes every behavior equal to the given one, not only the first match.
		for (Behavior behavior : component.getBehaviors()) {
			if (behavior.equals(checkBehavior)) {
				component.remove(behavior);
			}
		}
	}

	/**
	 * Checks the component if it contains given {@link Behavior}.
	 * 
	 * @param component
	 * @param checkBehavior
	 * @return true if contains otherwise false
	 */
	public static boolean contains(final Component component, final Behavior checkBehavior) {
		for (Behavior behavior : component.getBehaviors()) {
			// Uses equals, so a distinct but equal behavior counts as contained.
			if (behavior.equals(checkBehavior)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if the components contains given Behaviour type.
	 * 
	 * @param component
	 * @param checkBehavior
	 * @return true if contains the behaviour otherwise false.
	 */
	public static boolean contains(final Component component,
			final Class<? extends Behavior> checkBehavior) {
		for (Behavior behavior : component.getBehaviors()) {
			// Requires an exact class match, so a subclass of checkBehavior does not count.
			if (behavior.getClass().equals(checkBehavior)) {
				return true;
			}
		}
		return false;
	}
}
