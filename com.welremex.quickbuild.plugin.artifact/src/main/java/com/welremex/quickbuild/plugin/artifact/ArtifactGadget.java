/*
 * Supplies the Published Artifacts dashboard gadget, whose body for the current build is an
 * ArtifactPanel shown only after a permission check passes.
 */
package com.welremex.quickbuild.plugin.artifact;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.extensionpoint.support.BuildBasedGadget;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;

import org.apache.wicket.markup.html.panel.Panel;

@Editable(name="Published Artifacts", category="Artifacts and Html Reports")
public class ArtifactGadget extends BuildBasedGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected Panel renderBodyForBuild(String panelId) {
		// Access is granted by the general artifact permission, or by the recommended-artifact
		// permission when the current build is recommended. Otherwise rendering throws instead of
		// returning a panel.
		if (!SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_ARTIFACTS.name())
				&& !(Context.getBuild().isRecommended()
				&& SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_RECOMMENDED_ARTIFACTS.name()))) {
			throw new AccessDeniedException("You do not have permission to access artifacts of "
					+ "configuration '" + Context.getConfiguration() + "'.");
		}			
		return new ArtifactPanel(panelId);
	}
	
}
