/*
 * Implements IAjaxCallDecorator by putting a fixed script in front of the Ajax call script;
 * TabLink uses it to move the selected-tab class on the client.
 */
package com.welremex.quickbuild.plugin.report.engine.web.jquery;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.IAjaxCallDecorator;

/**
 * Link decorator that runs the given script before the ajax call.
 * 
 */
public class JQueryLinkDecorator implements IAjaxCallDecorator {
	private static final long serialVersionUID = 1L;
	private String script;

	public JQueryLinkDecorator(String script) {
		this.script = script;
	}

	@Override
	public CharSequence decorateScript(Component component, CharSequence script) {
		// The stored script comes first and is joined with no separator, so it has to end with a
		// statement terminator.
		return this.script + script;
	}

	@Override
	public CharSequence decorateOnSuccessScript(Component component,
			CharSequence script) {
		// The success and failure scripts passed in are dropped and replaced by an empty string.
		return "";
	}

	@Override
	public CharSequence decorateOnFailureScript(Component component,
			CharSequence script) {
		return "";
	}

}
