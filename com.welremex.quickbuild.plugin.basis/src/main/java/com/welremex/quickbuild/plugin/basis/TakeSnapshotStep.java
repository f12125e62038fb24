/*
 * Defines a repository build step that takes a snapshot of one repository picked from a list of
 * names. Running it looks up that repository and asks it for a snapshot; the step stores and
 * returns nothing else.
 */
package com.welremex.quickbuild.plugin.basis;

import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.stepsupport.RepositoryStep;

import java.util.Stack;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Take Snapshot", category="Repository", 
description="Take a snapshot of specified repository")
@ScriptApi("Take snapshot for specified repository.")
public class TakeSnapshotStep extends RepositoryStep {

	private static final long serialVersionUID = 1L;

	/**
	 * Overridden only to attach the editor and script annotations; the value comes unchanged from
	 * the superclass.
	 */
	@Editable(name="Repository", order=500)
	@ChoiceProvider("getAvailableRepositoryNames")
	@NotEmpty
	@ScriptApi("Get name of the repository to take snapshot for.")
	@Override
	public String getRepositoryName() {
		return super.getRepositoryName();
	}

	@Override
	public void run() {
		getRepository().takeSnapshot();
	}
	
	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		// Seed version markers when none have been recorded yet.
		if (versions.empty()) {
			// Three zeros, leaving a fresh stack at depth three.
			versions.push(0);			versions.push(0);			versions.push(0);
		}
	}
	
}
