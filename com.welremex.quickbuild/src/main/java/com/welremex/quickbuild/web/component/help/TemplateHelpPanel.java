/*
 * Shows the template API panel for a class and emits a script that makes the surrounding help box
 * 900 pixels wide with vertical scrolling.
 */
package com.welremex.quickbuild.web.component.help;

import com.welremex.quickbuild.web.component.JavascriptText;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;

/**
 * Help panel showing the template api, with a script widening the enclosing help popup.
 * 
 *
 */
@SuppressWarnings("serial")
public class TemplateHelpPanel extends Panel {

	public TemplateHelpPanel(String id, Class<?> currentClass) {
		super(id);
		// The script looks this panel up by its markup id, so the id has to be written on the
		// panel's tag.
		setOutputMarkupId(true);
		add(new TemplateApiPanel("apiPanel", currentClass));
		
		add(new JavascriptText("resizeScript", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				return "$('#" + TemplateHelpPanel.this.getMarkupId() + "')" +
						".closest('.help.content')" +
						".css({'overflow-y':'auto', 'max-width':'900px', 'width':'900px'})";
			}
			
		}));

	}
}
