/*
 * Supplies the External Artifacts dashboard gadget, which lists a directory configured through
 * ExternalArtifactSetting for the current configuration instead of the build's published
 * artifacts. It first applies the same permission rule as the published-artifact gadget. It then
 * shows a DirectoryView of that directory, or throws when the setting or the directory is missing.
 */
package com.welremex.quickbuild.plugin.artifact;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.extensionpoint.support.BuildBasedGadget;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.component.DirectoryView;

import java.io.File;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

@Editable(name="External Artifacts", category="Artifacts and Html Reports")
public class ExternalArtifactGadget extends BuildBasedGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected Panel renderBodyForBuild(String panelId) {
		if (!SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_ARTIFACTS.name()) 
				&& !(Context.getBuild().isRecommended()
				&& SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_RECOMMENDED_ARTIFACTS.name()))) {
			throw new AccessDeniedException("You do not have permission to access configuration '"
					+ Context.getConfiguration() + "'.");
		}
		// The found setting is cast to ExternalArtifactSetting, and a null result means no setting
		// is defined, which leads to the exception at the end.
		ExternalArtifactSetting artifactSetting = (ExternalArtifactSetting) PluginSettingHelper
				.findConfigurationSetting(ArtifactPlugin.class, Context.getConfiguration(), true);
		
		if (artifactSetting != null) {
			File externalArtifactsDir = new File(artifactSetting.getExternalDirectory());
			if (externalArtifactsDir.exists()) {
				// Batch download in the view is enabled only for users who hold the batch-download
				// artifact permission.
				return new DirectoryView(panelId, (IModel) Model.of(externalArtifactsDir), 
						SecurityHelper.hasPermission(ConfigurationPermission.BATCH_DOWNLOAD_ARTIFACTS.name()));
			} else {
				// A defined setting that points at a nonexistent path is reported with the
				// absolute path it resolved to.
				throw new QuickbuildException("Can not find external artifacts directory: " 
						+ externalArtifactsDir.getAbsolutePath());
			}
		} else {
			throw new QuickbuildException("External artifacts setting is not defined for configuration: " 
					+ Context.getConfiguration());
		}
	}

}
