/*
 * Shows the current build's artifacts directory in a DirectoryView when the directory exists.
 * Batch download is enabled only for users with the BATCH_DOWNLOAD_ARTIFACTS permission. If the
 * directory is missing, a text label is shown instead.
 */
package com.welremex.quickbuild.plugin.artifact;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.component.DirectoryView;

import java.io.File;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;

/**
 * Lists the artifacts published for the current build, with links to download them.
 */
@SuppressWarnings("serial")
public class ArtifactPanel extends Panel {

	public ArtifactPanel(String id) {
		super(id);
		
		File artifactsDir = Context.getBuild().getArtifactsDir();
		// Both branches use the id "artifacts", so one markup slot holds either the view or the
		// message.
		if (artifactsDir.exists()) {
			add(new DirectoryView("artifacts", Model.of(artifactsDir), 
					SecurityHelper.hasPermission(ConfigurationPermission.BATCH_DOWNLOAD_ARTIFACTS.name())));
		} else {
			add(new Label("artifacts", "No artifacts published."));
		}
	}

}
