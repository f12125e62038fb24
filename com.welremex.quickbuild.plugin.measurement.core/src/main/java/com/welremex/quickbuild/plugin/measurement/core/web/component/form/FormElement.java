/*
 * Abstract Wicket Panel that the form element classes extend; it adds only the ELEMENT_ID string
 * constant.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.component.form;

import org.apache.wicket.markup.html.panel.Panel;

public abstract class FormElement extends Panel {

	private static final long serialVersionUID = 1L;

	public static final String ELEMENT_ID = "element";

	public FormElement(String id) {
		super(id);
	}
}
