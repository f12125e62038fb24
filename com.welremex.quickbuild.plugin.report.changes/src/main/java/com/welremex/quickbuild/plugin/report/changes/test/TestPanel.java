/*
 * Wicket panel whose three Ajax links, "start", "stop" and "pause", call the matching methods on
 * DbTest.instance. The pause link holds a label that reads the shared paused flag each time it
 * renders.
 */
package com.welremex.quickbuild.plugin.report.changes.test;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;

public class TestPanel extends Panel {

	private static final long serialVersionUID = 1L;

	public TestPanel(String id) {
		super(id);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		add(new AjaxLink<Void>("start") {

			private static final long serialVersionUID = 1L;

			@Override
			public void onClick(AjaxRequestTarget target) {
				DbTest.instance.start();
			}
		});
		add(new AjaxLink<Void>("stop") {

			private static final long serialVersionUID = 1L;

			@Override
			public void onClick(AjaxRequestTarget target) {
				DbTest.instance.stop();
			}
		});
		// Each click flips the paused flag.
		add(new AjaxLink<Void>("pause") {

			private static final long serialVersionUID = 1L;

			@Override
			public void onClick(AjaxRequestTarget target) {
				DbTest.instance.pause();
			}
			
		}.add(new Label("label", new AbstractReadOnlyModel<String>() {

			private static final long serialVersionUID = 1L;

			@Override
			public String getObject() {
				return DbTest.instance.paused ? "Resume Test" : "Pause Test";
			}
			
		})));
	}
	
}
