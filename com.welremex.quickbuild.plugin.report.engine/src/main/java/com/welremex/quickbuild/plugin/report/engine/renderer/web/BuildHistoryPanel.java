/*
 * Panel over a model of builds that adds whatever createBuildTable returns. That hook runs inside
 * this constructor, before any subclass fields are initialized.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.web;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class BuildHistoryPanel extends Panel {

	private static final long serialVersionUID = 1L;

	public BuildHistoryPanel(String id, IModel buildsModel) {
		super(id, buildsModel);
		
		add(createBuildTable());
	}

	protected Component createBuildTable() {
		return null;
	}
	
	
}
