/*
 * Keeps its parent StatisticsPanel. In the constructor it adds the form from createForm under id
 * "comparisonForm", so subclass fields are still unset when createForm runs.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.statistics;

import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Panel;

public abstract class AbstractOptionPanel extends Panel {

	private static final long serialVersionUID = 1L;

	protected final StatisticsPanel parentPanel;
	
	private final Form form;
	
	protected abstract Form createForm(String id);
	
	public AbstractOptionPanel(String id, StatisticsPanel parent) {
		super(id);

		setOutputMarkupId(true);
		parentPanel = parent;
		form = createForm("comparisonForm");
		form.setOutputMarkupId(true);
		add(form);
	}
}
