/*
 * Writes release notes for the current build by evaluating a Velocity template and saving the
 * result under the workspace. run() first collects issues through getIssues. getIssues gathers
 * keys from changeset comments and from the issue actions stored under this plugin's report
 * category, fetches those issues through a JiraTracker and sorts them newest-created first. The
 * template is then evaluated with "issues" and "build" in its context, and the output goes to the
 * saveAs path. When no issue is found, run() writes nothing.
 */
package com.welremex.quickbuild.plugin.tracker.jira.step;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.annotation.Template;
import com.welremex.quickbuild.log.VelocityLogger;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.tracker.core.commitcomand.CommandParser;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.IssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.utils.TrackerHelper;
import com.welremex.quickbuild.plugin.tracker.jira.JiraPlugin;
import com.welremex.quickbuild.plugin.tracker.jira.JiraTracker;
import com.welremex.quickbuild.repositorysupport.BuildChangeset;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.VelocityUtils;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="JIRA Release Notes", category="Issue Tracker", 
description="This step is to create JIRA release notes via evaluating specified Velocity template and save the result " +
		"as a file which can be published as artifacts.")
@ScriptApi("Create JRIA release notes via evaluating a specified template and save the result to specified file.")
public class ReleaseNotesStep extends Step {

	private static final long serialVersionUID = 1L;

	/**
	 * The default template is read from the ReleaseNotes.vm resource next to this class whenever a
	 * step is constructed.
	 */
	private String template = ReportHelper.readClassResource(ReleaseNotesStep.class, "ReleaseNotes.vm");
	
	private String saveAs;
	
	@Editable(order=1000, description="Specify a " +
			"<a href=\"http://velocity.apache.org\">Velocity</a> template here. Evaluation result of the template " +
			"will be saved to the file specified below. Resource load path will be set to current configuration's " +
			"workspace directory when this template is evaluated. Also refer to template context help below for objects " +
			"contained in the Velocity context.")
	@NotEmpty
	@Multiline(10)
	@Template
	@ScriptApi("Get template to evaluate.")
	public String getTemplate() 
	{
		return template;
	}

	public void setTemplate(String template) 
	{
		this.template = template;
	}

	@Editable(order=1100, description="Specify the file path relative to current workspace which is used to save the " +
			"template evaluation result.")
	@NotEmpty
	@Scriptable
	@ScriptApi("Get file path to save evaluation result as.")
	public String getSaveAs() 
	{
		return saveAs;
	}

	public void setSaveAs(String saveAs) 
	{
		this.saveAs = saveAs;
	}

	@Override
	public void run() 
	{
		List<Issue> issues = getIssues(Context.getBuild());
		
		// Returning here means no file is written for this build, and the step still completes
		// without error.
		if (issues.isEmpty()) {
			Context.getLogger().warn("No issues found in current build, ignore creating JIRA release notes.");
			return;
		}
		
		try {
			VelocityEngine engine = new VelocityEngine();
			// Template resources, such as files the template includes, resolve relative to the
			// configuration's workspace directory.
			engine.setProperty("file.resource.loader.path", Context.getConfiguration().getWorkspaceDir().getAbsolutePath());
			engine.setProperty("runtime.log.logsystem", new VelocityLogger());
			engine.init();
			
			StringWriter writer = new StringWriter();
			
			Map<String, Object> map = new HashMap<>();
			map.put("issues", issues);
			map.put("build", Context.getBuild());
			// The map holding "issues" and "build" is passed through Context.buildEvalContext
			// together with this step, then converted to a Velocity context.
			VelocityContext evalContext = VelocityUtils.buildEvalContext(Context.buildEvalContext(this, map));
			
			// "JIRA-RELEASE-NOTES" is the log tag Velocity uses when it reports errors in this
			// template.
			engine.evaluate(evalContext, writer, "JIRA-RELEASE-NOTES", template);

			// saveAs is resolved against the workspace directory, so a value like
			// notes/release.html lands inside the workspace.
			FileUtils.writeFile(new File(Context.getConfiguration().getWorkspaceDir(), getSaveAs()), writer.toString());
		} catch (Exception e) {
			// Engine setup, evaluation and file-write failures all surface as one wrapped
			// exception.
			throw ExceptionUtils.wrapException("Failed to evaluate Velocity template.", e);
		}
	}
	
	private List<Issue> getIssues(Build build) {
		List<BuildChangeset> changes = build.getChanges();
		
		IssueTracker tracker = new JiraTracker();
		
		// The LinkedHashSet drops keys that repeat across changesets; their order does not matter,
		// since the result is sorted later.
		Set<String> issueKeys = new LinkedHashSet<>();
		ReportCategory category = ReportHelper.getCategory(JiraPlugin.class);
		// Keys from these stored issue actions are added below, so an issue still appears even if
		// no commit comment mentions it.
		Map<String, String> issueActions = TrackerHelper.getIssueActions(category);
		
		Pattern pIssue = tracker.getIssuePattern();
		for (BuildChangeset each : changes) {
			String comment = each.getComment();
			// Each match of the tracker's issue pattern is reduced to a bare key by
			// extractIssueKey before collection.
			List<String> matched = CommandParser.getMatchedIssues(comment, pIssue);
			
			Set<String> keys = new LinkedHashSet<>();
			for (String key : matched)
				keys.add(tracker.extractIssueKey(key));
			
			issueKeys.addAll(keys);
		}
		
		issueKeys.addAll(issueActions.keySet());

		Map<String, Issue> issues = tracker.fetchIssues(issueKeys);

		List<Issue> result = new ArrayList<>(issues.values());
		// An entry whose date is null goes after one with a date. Otherwise the later date comes
		// first.
		Collections.sort(result, new Comparator<Issue>(){

			@Override
			public int compare(Issue o1, Issue o2) 
			{
				// Compares creation timestamps. For example, issues created on day 1 and day 5
				// plus one with no date sort as day 5, day 1, then the undated one.
				Calendar date1 = o1.getCreated();
				Calendar date2 = o2.getCreated();
				
				if (date1 == null)
					return date2 == null ? 0 : +1;
				else if (date2 == null)
					return -1;
				else
					return date2.compareTo(date1);
			}
			
		});
		
		return result;
	}
}
