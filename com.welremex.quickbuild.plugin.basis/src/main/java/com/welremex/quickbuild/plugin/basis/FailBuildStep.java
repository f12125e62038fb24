/*
 * Fails a step on purpose: run throws a QuickbuildException that carries the configured message.
 */
package com.welremex.quickbuild.plugin.basis;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.stepsupport.Step;

import java.util.Stack;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Fail This Step", category="Misc", 
		description="Fail current step intentionally.")
public class FailBuildStep extends Step {

	private static final long serialVersionUID = 1L;

	private String message;

	/**
	 * NotEmpty makes validation reject a null or empty message, so the thrown exception normally
	 * has text.
	 */
	@Editable(order=100, name="Fail Message", description="Specify a failure message.")
	@NotEmpty
	@Scriptable
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void run() {
		// Never returns normally; every run ends in this exception.
		throw new QuickbuildException(getMessage());
	}

	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		if (versions.empty()) {
			versions.push(0);
			versions.push(0);
		}
	}
}
