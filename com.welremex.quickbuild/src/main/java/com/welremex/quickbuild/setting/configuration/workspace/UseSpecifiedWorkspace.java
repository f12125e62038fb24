/*
 * Uses a path the user enters as the workspace location. The path is required and marked
 * scriptable.
 */
package com.welremex.quickbuild.setting.configuration.workspace;

import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.model.Configuration;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Use specified workspace directory", order=40)
@Current(Configuration.class)
public class UseSpecifiedWorkspace implements WorkspaceSetting {

	private static final long serialVersionUID = 1L;

	private String path;

	@Editable(description="Specify path to the workspace directory. A non-absolute path is assumed to be relative to "
			+ "workspace directory of parent configuration.")
	@NotEmpty
	@Scriptable
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public String getLocation(Configuration configuration) {
		// Returns the text as stored, with no script evaluation or resolution of relative paths
		// here, so a value like build/ws comes back unchanged.
		return getPath();
	}
	
}
