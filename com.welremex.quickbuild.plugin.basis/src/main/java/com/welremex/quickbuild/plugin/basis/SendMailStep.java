/*
 * Defines a build step that sends an HTML email to a comma-separated to list and an optional cc
 * list. When run, it first gathers attachment files by matching each attachment's patterns under a
 * path resolved against the build's workspace. It then renders the body as a Velocity template
 * against this step's evaluation context. Mail is sent only when the system email setting exists;
 * otherwise the step fails with an exception. Subject and address lists are passed through as
 * entered.
 */
package com.welremex.quickbuild.plugin.basis;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.annotation.Template;
import com.welremex.quickbuild.entitymanager.SettingManager;
import com.welremex.quickbuild.setting.system.EmailSetting;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.MiscUtils;
import com.welremex.quickbuild.util.VelocityUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Send Email", category="Misc", 
description="This step sends arbitrary email to specified addresses with specified content.")
@ScriptApi("Send email to specified addresses with specified content.")
public class SendMailStep extends Step {

	private String toList;

	private String ccList;
	
	private String emailSubject;
	
	private String emailBody;

	/**
	 * Starts as an empty list, so a step with no attachments configured sends none; run iterates
	 * whatever list the setter last stored.
	 */
	private List<Attachment> attachments = new ArrayList<>();
	
	@Editable(order=90, description="Specify to list of this email. Multiple addresses "
		+ "should be separated by comma.")
	@Scriptable
	@NotEmpty
	public String getToList() {
		return toList;
	}

	public void setToList(String toList) {
		this.toList = toList;
	}

	@Editable(order=95, description="Optionally specify cc list of this email. Multiple addresses "
		+ "should be separated by comma.")
	@Scriptable
	public String getCcList() {
		return ccList;
	}

	public void setCcList(String ccList) {
		this.ccList = ccList;
	}

	@Editable(order=100, description="Specify subject of the email.")
	@NotEmpty
	@ScriptApi("Get subject of the email.")
	@Scriptable
	public String getEmailSubject() {
		return emailSubject;
	}

	public void setEmailSubject(String emailSubject) {
		this.emailSubject = emailSubject;
	}

	@Editable(order=200, description="Specify a <a href=\"http://velocity.apache.org\">Velocity</a> "
			+ "template here. Evaluation result of the template will be used as body of the email. "
			+ "The resource load path will be set to the <em>asset</em> sub folder under QuickBuild "
			+ "server's installation directory when this template is evaluated. Also refer to "
			+ "template context help below for objects contained in the Velocity context.")
	@Multiline(10)
	@NotEmpty
	@ScriptApi("Get body template of the email.")
	@Template
	public String getEmailBody() {
		return emailBody;
	}

	public void setEmailBody(String emailBody) {
		this.emailBody = emailBody;
	}

	@Editable(order=300, description="Specify email attachments.")
	public List<Attachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments;
	}

	@Override
	public void run() {
		// This local collection of files shadows the attachments field, so from here on
		// attachments in run means the files to send.
		Collection<File> attachments = new ArrayList<>();
		for (Attachment attachment: getAttachments()) {
			// Each attachment's source path is resolved against the build configuration's
			// workspace directory before its file patterns are matched.
			File baseDir = FileUtils.resolvePath(getBuild().getConfiguration().getWorkspaceDir(), 
					attachment.getSrcPath());
			for (File each: FileUtils.listFiles(baseDir, attachment.getFilePatterns())) {
				// Only regular files are kept, so directories matched by a pattern are skipped. A
				// file matched by two attachments is added twice, since the collection is a list.
				if (each.isFile())
					attachments.add(each);
			}
		}
		
		// Files are collected before this check, so a failure while listing them surfaces even
		// when no mail server is configured.
		EmailSetting emailSetting = SettingManager.instance.getEmailSetting();
		
		if (emailSetting != null) {
			// The body template is evaluated just before sending, and the result goes out with the
			// text/html content type alongside the collected files.
			MiscUtils.sendMail(getToList(), getCcList(), getEmailSubject(), 
					VelocityUtils.evalTemplate(getEmailBody(), Context.buildEvalContext(this, null)), 
					attachments, emailSetting, "text/html");
		} else {
			throw new QuickbuildException("Can not send email as mail server is not configured. "
					+ "To configure mail server, please login as administrator and open page "
					+ "Administration/Email Setting");
		}
	}

}
