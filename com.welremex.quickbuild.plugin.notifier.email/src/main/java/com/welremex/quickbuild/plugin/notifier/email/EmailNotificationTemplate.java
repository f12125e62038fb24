/*
 * Supplies the subject, Velocity body and attachment rules that EmailNotifier uses to build a
 * notification email for a configuration. The subject and body carry ${...} expressions and
 * Velocity directives that are evaluated against the current build's context when the mail is
 * sent. Attachment source paths are resolved against the build's publish directory. migrate1
 * rewrites a stored settings document from the form with a single attachFiles element into the
 * attachments list.
 */
package com.welremex.quickbuild.plugin.notifier.email;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.annotation.Template;
import com.welremex.quickbuild.migration.VersionedDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.dom4j.Element;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(category="Notification Template", description="This template will be used to construct email build notification "
		+ "message of this configuration if necessary. If not specified, template of parent configuration will be used.")
@ScriptApi
public class EmailNotificationTemplate {
	
	/**
	 * The default subject names the build version, the configuration path and the build status
	 * through interpolated expressions.
	 */
	private String emailSubject = "Build '${build.version}' of configuration '${configuration.pathName}' is ${build.status.name()}";
	
	/**
	 * The default body hands everything to default_html_notification.vm, which is looked up
	 * through the Velocity resource loader path described on getEmailBody.
	 */
	private String emailBody = "#parse (\"default_html_notification.vm\")";

	/**
	 * Starts empty, so a template that was never edited attaches nothing; EmailNotifier iterates
	 * this list directly.
	 */
	private List<Attachment> attachments = new ArrayList<>();
	
    @Editable(order=100, description="Specify subject of the build notification email.")
    @NotEmpty
    @ScriptApi("Get subject of the notification email.")
    @Scriptable
	public String getEmailSubject() {
		return emailSubject;
	}

	public void setEmailSubject(String emailSubject) {
		this.emailSubject = emailSubject;
	}

    @Editable(order=200, description="Specify a <a href=\"http://velocity.apache.org\">Velocity</a> template here. Evaluation "
    		+ "result of the template will be used as content of the notification email. Velocity resource loader path is "
    		+ "configured to include below paths when this template is evaluated: <ul>"
    		+ "<li><em>asset</em> sub folder under QuickBuild server's installation directory.</li>"
    		+ "<li>publish directory of the current build</li>"
    		+ "</ul>"
    		+ "So for instance if you want to include a file &quot;issues.txt&quot; under build artifacts directory, you may "
    		+ "call <i>#include( &quot;artifacts/issues.txt&quot; )</i> in the template."
    		+ "<br>"
    		+ "Also refer to template context help below for objects contained in the Velocity context.")
    @Multiline(10)
    @NotEmpty
    @ScriptApi("Get body template of the notification email.")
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

	// Converts the old single "attachFiles" element into an attachment list entry.
	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
        Element attachmentsElement = dom.getRootElement().addElement("attachments");
        
        Element attachFilesElement = dom.getRootElement().element("attachFiles");
		if (attachFilesElement != null) {
			Element attachmentElement = attachmentsElement.addElement(Attachment.class.getName());
			attachmentElement.addElement("filePatterns").setText(attachFilesElement.getText().trim());
			attachFilesElement.detach();
		}
	}

}
