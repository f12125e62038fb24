/*
 * Serializable pair of settings naming where to look for files and which files to take there,
 * exposed through annotations for the editor and for scripts; the source path may be left null
 * while the patterns may not.
 */
package com.welremex.quickbuild.plugin.basis;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

public class Attachment implements Serializable {

	private String srcPath;
	
	private String filePatterns;
	
	@Editable(order=100, name="Source Path", description="Specify source path to find attach files. "
			+ "Non-absolute path is considered to be relative to current workspace directory. "
			+ "If left empty, the workspace directory itself is assumed.")
	@Scriptable
	@ScriptApi("Get source path of files to attach.")
	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}

	@Editable(order=200, description="Specify patterns of files that need to be attached under source path specified above."
			+ "<br><strong>NOTE:</strong> refer to <a href=\"$docroot/File+Pattern+Reference\">the file patterns reference</a>"
			+ " for details of the file patterns.")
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
