package com.welremex.quickbuild.plugin.measurement.core.web.component.behavior;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupException;

/**
 * Fails rendering when the component is attached to a tag other than the expected ones, e.g. a
 * border that styles a div put on a span.
 */
public class AssertTagNameBehavior extends Behavior {

	private static final long serialVersionUID = 1L;

	private final String[] tagNames;

	public AssertTagNameBehavior(String... tagNames) {
		this.tagNames = tagNames;
	}

	@Override
	public void onComponentTag(Component component, ComponentTag tag) {
		super.onComponentTag(component, tag);
		for (String each: tagNames) {
			if (each.equalsIgnoreCase(tag.getName()))
				return;
		}
		throw new MarkupException("Component " + component.getPageRelativePath() + " must be attached to one of the tags " 
				+ java.util.Arrays.toString(tagNames) + ", not to <" + tag.getName() + ">");
	}

}
