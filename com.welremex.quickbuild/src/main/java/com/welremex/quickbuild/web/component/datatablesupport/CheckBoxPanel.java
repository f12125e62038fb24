package com.welremex.quickbuild.web.component.datatablesupport;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.panel.Panel;

/**
 * Holds a check box component in a table cell of SelectionColumn.
 */
@SuppressWarnings("serial")
class CheckBoxPanel extends Panel {

	static final String CHECKBOX_ID = "checkbox";
	
	public CheckBoxPanel(String id, Component checkBox) {
		super(id);
		add(checkBox);
	}

}
