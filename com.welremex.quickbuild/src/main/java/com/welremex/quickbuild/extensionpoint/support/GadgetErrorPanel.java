/*
 * Panel showing an error message as multiline text in child "msg", which the panel's markup must
 * contain for Wicket to render it.
 */
package com.welremex.quickbuild.extensionpoint.support;

import com.welremex.quickbuild.web.component.MultilineText;

import org.apache.wicket.markup.html.panel.Panel;

@SuppressWarnings("serial")
public class GadgetErrorPanel extends Panel {

	public GadgetErrorPanel(String id, String errorMsg) {
		super(id);
		
		add(new MultilineText("msg", errorMsg));
	}
	
}
