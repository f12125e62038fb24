/*
 * Defines a build step that renders a Velocity template and writes the resulting text to a file in
 * the workspace. Each run builds its own engine. The engine's file resource loader points at the
 * current configuration's workspace directory, so templates it includes are found there, and its
 * log output goes through the product's Velocity logger. The template is evaluated against this
 * step's evaluation context, wrapped as a Velocity context. The output is saved under the
 * workspace at the relative path given by saveAs.
 */
package com.welremex.quickbuild.plugin.basis;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.annotation.Template;
import com.welremex.quickbuild.log.VelocityLogger;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.VelocityUtils;

import java.io.File;
import java.io.StringWriter;
import java.util.Stack;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Evaluate Velocity Template", category="Misc",
description="This step evaluates specified Velocity template "
		+ "and save the evaluation result as a file.")
@ScriptApi("Evaluate specified template "
		+ "and save evaluation result to specified file.")
public class TemplateEvalStep extends Step {

	private static final long serialVersionUID = 1L;
	
	private String template;
	
	private String saveAs;

	@Editable(order=1000, description="Specify a <a href=\"http://velocity.apache.org\">Velocity</a> "
			+ "template here. Evaluation result of the template will be saved to the file "
			+ "specified below. Resource load path will be set to current configuration's "
			+ "workspace directory when this template is evaluated. "
			+ "Also refer to template context help below for objects "
			+ "contained in the Velocity context.")
	@NotEmpty
	@Multiline(10)
	@ScriptApi("Get template to evaluate.")
	@Template
	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	@Editable(order=1100, description="Specify the file path relative to current workspace which "
			+ "is used to save the template evaluation result.")
	@NotEmpty
	@Scriptable
	@ScriptApi("Get file path to save evaluation result as.")
	public String getSaveAs() {
		return saveAs;
	}

	public void setSaveAs(String saveAs) {
		this.saveAs = saveAs;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void run() {
		try {
			// A new engine each run lets the resource path follow the current workspace. Both
			// properties must be set before init, since Velocity reads its configuration when it
			// initialises.
			VelocityEngine engine = new VelocityEngine();
			engine.setProperty("file.resource.loader.path", 
					Context.getConfiguration().getWorkspaceDir().getAbsolutePath());
			engine.setProperty("runtime.log.logsystem",  new VelocityLogger());
			engine.init();
			
			StringWriter writer = new StringWriter();
			VelocityContext evalContext = VelocityUtils.buildEvalContext(Context.buildEvalContext(this, null));
			// The template field is read directly rather than through getTemplate. The string
			// velocity is only the name Velocity gives this template in its log and error
			// messages.
			engine.evaluate(evalContext, writer, "velocity", template);
			
			// The whole output is buffered in memory and written in one call; a saveAs of
			// reports/out.html ends up at reports/out.html inside the workspace directory.
			FileUtils.writeFile(new File(Context.getConfiguration().getWorkspaceDir(), 
					getSaveAs()), writer.toString());
		} catch (Exception e) {
			// Any exception, whether from engine setup, evaluation or the file write, is rethrown
			// wrapped with this message.
			throw ExceptionUtils.wrapException("Failed to evaluate Velocity template.", e);
		}
	}
	
	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		// Seed version markers when none have been recorded yet.
		if (versions.empty()) {
			// Two zeros, leaving a fresh stack at depth two.
			versions.push(0);			versions.push(0);
		}
	}
	
}
