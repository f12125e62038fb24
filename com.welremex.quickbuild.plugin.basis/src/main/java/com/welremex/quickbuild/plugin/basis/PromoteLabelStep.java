/*
 * Defines a repository build step that promotes a named label to a new promotion state. It uses
 * three edited values: a repository name, the label and the target state. The repository name is
 * picked from the names the current configuration knows. At run time the step looks up its
 * repository and passes the label and state to it in one call.
 */
package com.welremex.quickbuild.plugin.basis;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.stepsupport.RepositoryStep;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Promote StarTeam Label", category="Repository", 
description="Promote label on a StarTeam repository")
@ScriptApi("Promote a StarTeam label.")
public class PromoteLabelStep extends RepositoryStep {

	private static final long serialVersionUID = 1L;

	private String label;
	
	private String destination;
	
	/**
	 * Overridden only to attach the editor and script annotations to the inherited value; the name
	 * returned is the superclass's unchanged.
	 */
	@Editable(name="Promote Label on", order=1000, description="Specify a StarTeam repository to "
			+ "promote label against.")
	@ChoiceProvider("getAvailableRepositoryNames")
	@NotEmpty
	@ScriptApi("Get name of the repository to promote label against.")
	@Override
	public String getRepositoryName() {
		return super.getRepositoryName();
	}

	/**
	 * The ChoiceProvider annotation above names this method, and nothing here calls it directly.
	 * It copies the configuration's name set into a new list, so the list keeps whatever order the
	 * set iterates in.
	 */
	@SuppressWarnings("unused")
	protected static List<String> getAvailableRepositoryNames() {
		Set<String> availableRepositoryNames = Context.getConfiguration().findRepositoryNames();
		
		return new ArrayList<>(availableRepositoryNames);
	}

	@Editable(order=1010, name="Label Name", description="Specify name of the label which will be "
			+ "promoted on the repository")
	@NotEmpty
	@ScriptApi("Get label to promote.")
	@Scriptable
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Editable(order=1020, name="Promotion State", description="Specify label promotion state.")
	@NotEmpty
	@ScriptApi("Get new label promotion state.")
	@Scriptable
	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	@Override
	public void run() {
		// The repository comes from the inherited lookup by the selected name. Any failure from
		// the promotion is not caught here and ends the step.
		getRepository().promoteLabel(getLabel(), getDestination());
	}
	
	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		// Seed version markers when none have been recorded yet.
		if (versions.empty()) {
			// Three zeros are pushed, so a fresh stack ends at depth three; a stack that already
			// holds entries keeps its contents and depth.
			versions.push(0);			versions.push(0);			versions.push(0);
		}
	}
	
}
