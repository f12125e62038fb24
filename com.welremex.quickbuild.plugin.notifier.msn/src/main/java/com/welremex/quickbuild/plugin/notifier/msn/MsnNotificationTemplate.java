/*
 * Carries the Velocity template for a configuration's MSN messenger build notification. Its
 * default text reports the build version, the configuration path, the build status name and the
 * build URL, and the getter's annotations give a five-line editor and require a non-empty value.
 */
package com.welremex.quickbuild.plugin.notifier.msn;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Template;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Per-configuration template of the MSN messenger build notification. The content is a Velocity
 * template evaluated against the build's context.
 */
@Editable(category="Notification Template", description="This template will be used to construct MSN messenger build notification "
		+ "message of this configuration if necessary. If not specified, template of parent configuration will be used.")
@ScriptApi
public class MsnNotificationTemplate {
	
	private String content = "Build '${build.version}' of configuration '${configuration.pathName}' is ${build.status.name()}. "
			+ "Details: ${build.url}";

	@Editable(order=100, description="Specify a <a href=\"http://velocity.apache.org\">Velocity</a> template here. Evaluation "
			+ "result of the template will be sent as the MSN messenger message. Refer to template context help below for objects "
			+ "contained in the Velocity context.")
	@Multiline(5)
	@NotEmpty
	@ScriptApi("Get template of the notification message.")
	@Template
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
