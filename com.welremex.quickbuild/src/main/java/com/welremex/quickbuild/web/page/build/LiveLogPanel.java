/*
 * Shows the log of a build, or of one step when a step path is given, while the build is still
 * running, and swaps itself for a static LogPanel once the build has finished. The constructor
 * adds a title, a checkbox bound to the showStep field, and a startup script that calls the
 * client-side updateLog function with the build id, the quoted step path or null, and that flag.
 * Before each render the build is reloaded by id and checked for completion.
 */
package com.welremex.quickbuild.web.page.build;

import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.log.BuildLog;
import com.welremex.quickbuild.log.Log;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.stepsupport.StepPath;
import com.welremex.quickbuild.web.component.JavascriptText;
import com.welremex.quickbuild.web.component.LogPanel;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

@SuppressWarnings("serial")
public class LiveLogPanel extends Panel {

	private Long buildId;
	
	private StepPath stepPath;
	
	private boolean showStep;
	
	public LiveLogPanel(String panelId, Long buildId, StepPath stepPath) {
		super(panelId);

		this.buildId = buildId;
		this.stepPath = stepPath;

		String title;
		if (stepPath != null)
			title = "Live step log of " + stepPath;
		else
			title = "Live build log";
		add(new Label("title", title));
		
		// The model reads and writes showStep directly, and selection-change notifications send
		// each toggle to the server, so later renders of the script and any replacement LogPanel
		// use the new value.
		add(new CheckBox("showStep", new IModel<Boolean>() {

			@Override
			public void detach() {
			}

			@Override
			public Boolean getObject() {
				return showStep;
			}

			@Override
			public void setObject(Boolean object) {
				showStep = object;
			}
			
		}) {

			@Override
			protected boolean wantOnSelectionChangedNotifications() {
				return true;
			}
			
		});
				
		add(new JavascriptText("script", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				// The step path is JavaScript-escaped and wrapped in single quotes; with no step,
				// %s emits the bare literal null. The model is evaluated at render time, so the
				// current showStep is used.
				return String.format("$(document).ready(function() {"
						+ "  updateLog(%d, %s, {}, %b);"
						+ "});", 
						buildId, 
						(stepPath!=null)?"'"+StringEscapeUtils.escapeJavaScript(stepPath.toString())+"'":null, 
						showStep);
			}
			
		}));
	}
	
	private Build getBuild() {
		return BuildManager.instance.load(buildId);
	}
	
	@Override
	protected void onBeforeRender() {
		// Once finished, the panel replaces itself with a LogPanel that reads a BuildLog for the
		// same build and step, keeping the showStep choice.
		if (getBuild().isFinished()) {
			replaceWith(new LogPanel(getId(), new LoadableDetachableModel<Log>() {

				@Override
				protected Log load() {
					return new BuildLog(buildId, stepPath);
				}
				
			}, showStep));
		}
		super.onBeforeRender();
	}
	
}
