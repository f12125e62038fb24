/*
 * Defines a commit-message command for the tracker plugin, leaving storage of the command and its
 * attributes to the parent class. Its only added logic is an override of getAttributesText that
 * returns the parent's value unchanged. That override lets the editor label, help text, multi-line
 * input and script access be attached to the attributes property.
 */
package com.welremex.quickbuild.plugin.tracker.jira.setting;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.core.commitcomand.CommitCommandDef;

public class JiraCommandDef extends CommitCommandDef {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a definition without setting a command or attributes here.
	 */
	public JiraCommandDef() {
		
	}
	
	/**
	 * Hands the command text and the attribute text to the parent unchanged.
	 */
	public JiraCommandDef(String command, String attributes) {
		super(command, attributes);
	}

	/**
	 * The help tells users to write one name=value pair per line, for example priority=Major or
	 * step=Start Progress. Options given in the command itself take precedence over lines with the
	 * same name here. Custom fields are named by id, as customfield_10000 or just 10000. The order
	 * value places this property among the other editable properties.
	 */
	@Editable(order=300, name="Attributes to Be Updated", description="Optionally specify "
			+ "attributes to be updated for associated issues when the command is found and processed. "
			+ "Attributes need to be defined in the format of <i>name=value</i>, with one attribute per line. "
			+ "Attributes specified in command options will override attributes with the same name specified here. "
			+ "QuickBuild supports to update below JIRA attributes currently:"
			+ "<ul class=\"square\">"
			+ "\t<li><strong>summary</strong> - a brief one-line summary of the issue.</li>"
			+ "\t<li><strong>type</strong> - the type of the issue, for example: Bug, Improvement, Task, etc.</li>"
			+ "\t<li><strong>priority</strong> - the importance of the issue in relation to other issues.</li>"
			+ "\t<li><strong>resolution</strong> - a record of the issue's resolution, if the issue has been resolved or closed.</li>"
			+ "\t<li><strong>affectsVersions</strong> (if applicable) - project version(s) for which the issue is (or was) manifesting.</li>"
			+ "\t<li><strong>fixVersions</strong> (if applicable) - project version(s) in which the issue was (or will be) fixed.</li>"
			+ "\t<li><strong>environment</strong> (if applicable) - the hardware or software environment to which the issue relates.</li>"
			+ "\t<li><strong>description</strong> - a detailed description of the issue.</li>"
			+ "\t<li><strong>assignee</strong> - the person to whom the issue is currently assigned.</li>"
			+ "\t<li><strong>reporter</strong> - the person who entered the issue into the system.</li>"
			+ "\t<li><strong>step</strong> - the workflow action that this command triggers. For example, step=Start Progress will progress issue to 'In Progress' status. See <a href=\"http://confluence.atlassian.com/pages/viewpage.action?pageId=185729618\" target=\"_blank\">JIRA workflow</a> for details.</li>"
			+ "\t<li><strong>comment</strong> - the comment which will be added to the issue and will be diplayed in issue comment tab.</li>"
			+ "\t<li><strong>time</strong> - Records the time tracking information of an issue. The syntax for time is:<br/><code>&lt;n&gt;w &lt;n&gt;d &lt;n&gt;h &lt;n&gt;m &lt;worklog comment&gt;</code>"
			+ "\t\tHere, &lt;n&gt; is user specified time period. For example: 1w 2d 3h 20m Total cost period - "
			+ "this will record 1 week 2 days 3 hours and 20 minutes against the issue and add the comment 'Total cost period' "
			+ "in the Work Log tab of the issue."
			+ "\t</li>"
			+ "</ul>"
			+ "Besides the attributes above, the custom fields are also supported, use the custom field id as the attribute name, "
			+ "for example: customfield_10000 or just 10000. Consult your JIRA administrator for attribute value if your JIRA instance "
			+ "has been customized.")
	@Multiline(2)
	@Scriptable
	@ScriptApi("Get the text of attributes.")
	@Override
	public String getAttributesText() {
		// Delegates entirely to the parent; the override exists only to carry the annotations
		// above, so removing it drops the help text and the script exposure.
		return super.getAttributesText();
	}

}
