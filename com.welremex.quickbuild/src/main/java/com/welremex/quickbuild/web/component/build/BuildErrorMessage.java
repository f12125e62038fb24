/*
 * Turns a build error string into HTML, inserting a link when the message names a configuration
 * that exists or a dependency build that exists. Every branch escapes the message text with
 * formatAsHtml, and only the inserted anchor markup is left raw. That is why model-string escaping
 * is switched off at the end of the constructor.
 */
package com.welremex.quickbuild.web.component.build;

import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.util.StringUtils;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;

@SuppressWarnings("serial")
public class BuildErrorMessage extends Label {

	public BuildErrorMessage(String id, final IModel<String> errorMessageModel) {
		super(id, new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				String errorMessage = errorMessageModel.getObject();
				// The configuration path is the text between the first and last single quote. For
				// example, "...configuration 'root/app' ..." gives root/app. The link replaces the
				// quoted path only if that configuration exists and the quoted form appears in the
				// message.
				if (errorMessage.startsWith("Can not resolve requested build for configuration")) {
					String configurationPath = StringUtils.substringBeforeLast(StringUtils.substringAfter(errorMessage, "'"), "'");
					Configuration configuration = ConfigurationManager.instance.get(configurationPath);
					String quotedPath = "'" + configurationPath + "'";
					if (configuration != null && errorMessage.contains(quotedPath)) {
						errorMessage = StringUtils.formatAsHtml(StringUtils.substringBefore(errorMessage, quotedPath))
								+ "<a href=\"/overview/" + configuration.getId() + "\">"
								+ StringUtils.formatAsHtml(configurationPath) 
								+ "</a>"
								+ StringUtils.formatAsHtml(StringUtils.substringAfter(errorMessage, quotedPath));
					} else {
						errorMessage = StringUtils.formatAsHtml(errorMessage);
					}
				} else if (errorMessage.startsWith("Dependency build not successful") 
						&& !errorMessage.contains("server:")) {
					// The id is read between "build id:" and the next ")", so "(build id:42)"
					// gives 42. Messages mentioning "server:" never reach this branch.
					String temp = StringUtils.substringAfter(errorMessage, "build id:");
					String buildId = StringUtils.substringBefore(temp, ")");
					Build build = BuildManager.instance.get(Long.valueOf(buildId));
					if (build != null) {
						errorMessage = StringUtils.formatAsHtml(errorMessage);
						String buildVersion = StringUtils.formatAsHtml(build.getVersion());
						// Escaping happens before this replacement, so the anchor added here stays
						// raw while the version text is escaped on its own.
						errorMessage = StringUtils.replace(errorMessage, 
								"build id:" + buildId, 
								"build:<a href=\"/build/" + buildId + "\">" + buildVersion + "</a>");
					} else {
						errorMessage = StringUtils.formatAsHtml(errorMessage);
					}
				} else {
					errorMessage = StringUtils.formatAsHtml(errorMessage);
				}
				return errorMessage;
			}
			
		});
	
		// Required because getObject already returns escaped HTML with anchors, and escaping it
		// again would show the tags as literal text.
		setEscapeModelStrings(false);
	}

}
