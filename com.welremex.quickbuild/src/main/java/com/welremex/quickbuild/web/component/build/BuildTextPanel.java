/*
 * Renders a label whose text comes from the subclass through getText, for the build held in the
 * panel's model, and appends a status CSS class to it. Both the text and the class are computed
 * from the model on each render, so a changed build shows on the next render. The panel hides
 * itself when the model yields no build.
 */
package com.welremex.quickbuild.web.component.build;

import com.welremex.quickbuild.model.Build;

import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;

/**
 * Shows a text about a build, colored by the build status through the CSS class "status-" plus
 * the lower case status name.
 */
@SuppressWarnings("serial")
public abstract class BuildTextPanel extends Panel {

	public BuildTextPanel(String id, IModel<Build> buildModel) {
		super(id, buildModel);
		
		Label text = new Label("text", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				// The panel is hidden when there is no build, so only a non-null build reaches
				// subclasses here.
				return getText(getBuild());
			}
			
		});
		text.add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				// An unset status yields an empty value instead of a "status-..." class.
				return getBuild().getStatus() != null ? "status-" + getBuild().getStatus().name().toLowerCase() : "";
			}
			
		}));
		add(text);
	}

	private Build getBuild() {
		return (Build) getDefaultModelObject();
	}
	
	@Override
	protected void onConfigure() {
		super.onConfigure();
		// This runs before each render, so the label models above are not read for a missing
		// build.
		setVisible(getBuild() != null);
	}
	
	protected abstract String getText(Build build);
	
}
