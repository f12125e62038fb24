package com.welremex.quickbuild.plugin.artifact;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Points ExternalArtifactGadget, and the plugin's ExternalArtifactResolver (batch download,
 * promotions, dependencies), at a directory of artifacts copied outside the publish step.
 * Without this setting the gadget fails instead of listing anything.
 */
@Editable(name="External Artifact Setting", 
		description="Leave this undefined if you are publish artifacts via the artifact "
		+ "publishing step. However in case when you copy artifacts to customized locations, "
		+ "you may specify this setting to let QuickBuild know where to find your artifacts for listing "
		+ "at build overview page. ")
public class ExternalArtifactSetting implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String externalDirectory;

	/**
	 * Required and scriptable. As in the description's example, a per-build path can be built from
	 * ${configuration.pathName} and ${build.version}.
	 */
	@Editable(name="External Artifact Directory", 
			description="Specify the directory containing external build artifacts. For instance, "
			+ "if artifacts resides in directory &quot;/artifacts/&lt;configuration path&gt;/&lt;build version&gt;&quot;, "
			+ "you can then define this field as &quot;/artifacts/${configuration.pathName}/${build.version}&quot;")
	@Scriptable
	@NotEmpty
	public String getExternalDirectory() {
		return externalDirectory;
	}

	public void setExternalDirectory(String externalDirectory) {
		this.externalDirectory = externalDirectory;
	}
	
}
