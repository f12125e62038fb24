/*
 * Holds the settings for one file copy in a promotion: a source path under the source build's
 * publish directory, file patterns matched beneath that path, a destination path relative to the
 * destination workspace, and a compress flag. The class has no behaviour of its own. The getters
 * carry the editor, validation and scripting annotations, and the fields are plain serializable
 * state.
 */
package com.welremex.quickbuild.setting.configuration.promotion;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

@ScriptApi
public class FileDelivery implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private String srcPath = "artifacts";
	
	private String filePatterns;
	
	/**
	 * Optional. When it is left empty, the editor description says the workspace directory itself
	 * is used.
	 */
	private String destPath;

	/**
	 * False by default, so transfers are uncompressed unless the flag is switched on.
	 */
	private boolean compress;
	
	@Editable(order=100, name="Source Path", description="Specify a path under publish directory of "
			+ "the source build from which to retrieve files for promotion. If option 'Use External "
			+ "Artifacts' is specified above, this path will be relative to external artifact directory "
			+ "specified in configuration setting")
	@Expressions({"artifacts", "artifacts", 
		".", "."})
	@NotEmpty
	@Scriptable
	@ScriptApi("Get source path of files to promote.")
	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}

	/**
	 * Patterns such as ** for recursive matching and * for non-recursive matching are offered as
	 * ready expression choices.
	 */
	@Editable(order=200, name="Files To Promote", description="Specify patterns of files that need to be promoted. "
			+ "Patterns will be matched under the <b>source path</b> specified above. Matched files will be copied "
			+ "to the <b>destination path</b> specified below. The directory structure will be preserved during copy.<br>"
			+ "<strong>NOTE:</strong> refer to <a href=\"$docroot/File+Pattern+Reference\">the file patterns reference</a> "
			+ "for details of the file patterns.")
	@Expressions({"all files (recursively)", "**", 
		"all files (non-recursively)", "*"})
	@NotEmpty
	@Scriptable
	@ScriptApi("Get patterns of files to promote.")
	public String getFilePatterns() {
		return filePatterns;
	}

	public void setFilePatterns(String filePatterns) {
		this.filePatterns = filePatterns;
	}

	@Editable(order=300, name="Destination Path", description="Specify destination path of promoted files. "
			+ "This path is relative to workspace directory of the node running master step in destination "
			+ "configuration. If left empty, the workspace directory itself will be assumed.")
	@Scriptable
	@ScriptApi("Get destination path to put promoted files.")
	public String getDestPath() {
		return destPath;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}

	@Editable(order=400, name="Compress During Transfer")
	public boolean isCompress() {
		return compress;
	}

	public void setCompress(boolean compress) {
		this.compress = compress;
	}
	
}
