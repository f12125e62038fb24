/*
 * Step that creates a label on one named repository, or on every repository checked out in the
 * current build. It then records the labelled revisions as the step's custom runtime data, which
 * renderCustomRuntimeData shows as multi-line text. The label defaults to an expression for the
 * build version. convertToCvsLabel is offered to scripts to turn such a value into a
 * CVS-compatible name.
 */
package com.welremex.quickbuild.plugin.basis;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.stepsupport.RepositoryStep;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.web.component.MultilineText;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.wicket.Component;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Label", category="Repository", description="Create label on specified repository")
@ScriptApi("Label specified repository.")
public class LabelStep extends RepositoryStep {

	private static final long serialVersionUID = 1L;

	/**
	 * Default label value, an expression referring to the build version.
	 */
	private String label = "${build.version}";
	
	private String comment;
	
	@Override
	@Editable(name="Repository", order=500, description="Choose repository to label. " +
			"If left empty, all repositories that have been checked out will be labeled.")
	@ChoiceProvider("getAvailableRepositoryNames")
	@ScriptApi("Get name of the repository to label. If null, all repositories that " 
			+ "have been checked out will be labeled.")
	public String getRepositoryName() {
		return super.getRepositoryName();
	}
	
	@Editable(order=1010, name="Label Name", description="Specify name of the label which will be created on above repository")
	@Expressions({
		"build version", "${build.version}", 
		"build version (CVS compatible)", "${current.convertToCvsLabel(build.version)}" 
	})
	@NotEmpty
	@ScriptApi("Get name of the label.")
	@Scriptable
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	@Editable(order=1020, description="Specify a comment for this label")
	@Scriptable
	@ScriptApi("Get comment of the label. Null if not specified.")
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void run() {
		if (getRepositoryName() != null) {
			Repository<?> repository = getRepository();
			// Without a comment a fixed text is used, so the repository always receives a non-null
			// comment.
			if (getComment() != null)
				repository.label(getLabel(), getComment());
			else
				repository.label(getLabel(), "label created by QuickBuild");
			
			getRuntime().setCustomData("label revision: " + repository.getRevision().toString());
		} else {
			// Keyed by repository name. Because this is a HashMap, the order of the summary lines
			// built below is not fixed.
			Map<String, String> revisions = new HashMap<String, String>();
			for (Repository<?> repository: Context.getBuild().getRepositories()) {
				if (repository.isCheckout()) {
					if (getComment() != null)
						repository.label(getLabel(), getComment());
					else
						repository.label(getLabel(), "label created by QuickBuild");
					revisions.put(repository.getName(), repository.getRevision().toString());
				}
			}
			
			// The summary form depends on how many repositories were labelled. None gives a
			// notice, one gives a single line, and several give one line per repository with the
			// final newline stripped.
			if (revisions.isEmpty()) {
				getRuntime().setCustomData("No repository to label.");
			} else if (revisions.size() == 1) {
				getRuntime().setCustomData("Label revision: " + revisions.values().iterator().next());
			} else {
				StringBuffer buffer = new StringBuffer();
				for (Map.Entry<String, String> entry: revisions.entrySet()) {
					buffer.append("Label revision of '" + entry.getKey() + 
							"': " + entry.getValue() + "\n");
				}
				getRuntime().setCustomData(StringUtils.stripEnd(buffer.toString(), "\n"));
			}
		}
	}

	public Component renderCustomRuntimeData(String panelId, Object customRuntimeData) {
		// The cast holds for values set by run, which stores only strings as custom data.
		return new MultilineText(panelId, (String) customRuntimeData);
	}

	@ScriptApi("Convert specified string to a CVS compatible label.")
	public String convertToCvsLabel(String string) {
		// Trims the input, turns dots and commas into underscores, then replaces each whitespace
		// character with a hyphen; e.g. "1_0 beta" becomes "1_0-beta".
		String label = StringUtils.replaceChars(StringUtils.replaceChars(string.trim(), '.', '_'), 
				',', '_').replaceAll("[\\s]", "-");
		// A label not starting with an ASCII letter gets a "v" prefix, so "1_0-beta" becomes
		// "v1_0-beta".
		if (!label.matches("^[a-zA-Z].*"))
			label = "v" + label;
		return label;
	}
	
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		// Unlike the other migrate1 methods here, this one pushes three zeros when the stack is
		// empty.
		if (versions.empty()) {
			versions.push(0);
			versions.push(0);
			versions.push(0);
		}
	}
}
