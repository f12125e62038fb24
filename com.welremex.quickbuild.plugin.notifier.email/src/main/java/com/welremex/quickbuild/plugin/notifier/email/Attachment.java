/*
 * Holds one attachment rule for a build notification email: a source directory plus file patterns,
 * which EmailNotifier resolves against the build's publish directory to choose files to attach.
 */
package com.welremex.quickbuild.plugin.notifier.email;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

import org.hibernate.validator.constraints.NotEmpty;

public class Attachment {
	
	/**
	 * Defaults to the artifacts folder; EmailNotifier passes this value to FileUtils.resolvePath
	 * with the publish directory as the base.
	 */
	private String srcPath = "artifacts";
	
	/**
	 * Starts null, and the NotEmpty constraint on its getter requires it to be filled in.
	 */
	private String filePatterns;
	
	@Editable(order=100, name="Source Path", description="Specify source path to find attach files. Non-absolute path is "
			+ "considered to be relative to build publish directory. If left empty, the build publish directory itself is "
			+ "assumed.")
	@Expressions({"artifacts", "artifacts"})
	@Scriptable
	@ScriptApi("Get source path of files to attach.")
	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}

	@Editable(order=200, description="Specify patterns of files that need to be attached under source path specified above." +
			"<br><strong>NOTE:</strong> refer to <a href=\"$docroot/File+Pattern+Reference\">the file patterns reference</a> " +
			"for details of the file patterns.")
	@NotEmpty
	@Scriptable
	@ScriptApi("Get files to attach.")
	public String getFilePatterns() {
		return filePatterns;
	}

	public void setFilePatterns(String filePatterns) {
		this.filePatterns = filePatterns;
	}

}
