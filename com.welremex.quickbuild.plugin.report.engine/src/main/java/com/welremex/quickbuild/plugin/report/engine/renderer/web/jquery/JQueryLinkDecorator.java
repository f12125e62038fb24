package com.welremex.quickbuild.plugin.report.engine.renderer.web.jquery;

import org.apache.wicket.ajax.IAjaxCallDecorator;

/**
 * This class is responsible for decorating the additional script that is  
 * appended to an AjaxLink via the #getAjaxCallDecorator method.
 */
public class JQueryLinkDecorator implements IAjaxCallDecorator {

	/**
	 * For serialization.
	 */
	private static final long serialVersionUID = 1L;
	
	/** The script to decorate the caller with. */
	private String script;

	public JQueryLinkDecorator(String script){
		this.script = script;
	}
	
	/**
	 * @see org.apache.wicket.ajax.IAjaxCallDecorator#decorateOnFailureScript(java.lang.CharSequence)
	 */
	@Override
	public CharSequence decorateOnFailureScript(CharSequence script) {
		return "";
	}

	/**
	 * @see org.apache.wicket.ajax.IAjaxCallDecorator#decorateOnSuccessScript(java.lang.CharSequence)
	 */
	@Override
	public CharSequence decorateOnSuccessScript(CharSequence script) {
		return "";
	}

	/**
	 * @see org.apache.wicket.ajax.IAjaxCallDecorator#decorateScript(java.lang.CharSequence)
	 */
	@Override
	public CharSequence decorateScript(CharSequence script) {
		return this.script + script;
	}

}
