package com.welremex.quickbuild.web.component.build;

import com.welremex.quickbuild.model.Build;

import org.apache.commons.lang.WordUtils;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;

/**
 * Shows the status of a build, marked with the CSS class "status-" plus the lower case status
 * name, for instance "status-failed". Nothing is shown when the model yields no build.
 */
@SuppressWarnings("serial")
public class BuildStatusPanel extends Panel {

	public BuildStatusPanel(String id, IModel<Build> buildModel) {
		super(id, buildModel);
		
		Label status = new Label("status", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				Build build = getBuild();
				return build != null ? WordUtils.capitalizeFully(build.getStatus().name()) : "";
			}
			
		});
		status.add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				Build build = getBuild();
				return build != null ? "status-" + build.getStatus().name().toLowerCase() : "";
			}
			
		}));
		add(status);
	}

	private Build getBuild() {
		return (Build) getDefaultModelObject();
	}
	
	@Override
	protected void onConfigure() {
		super.onConfigure();
		setVisible(getBuild() != null && getBuild().getStatus() != null);
	}
	
}
