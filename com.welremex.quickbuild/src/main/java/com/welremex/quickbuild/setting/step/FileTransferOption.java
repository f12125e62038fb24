/*
 * A serializable settings bean for one file transfer: source path, file patterns, destination
 * path, and flags for compression and for transferring after a failed step. Each getter carries
 * annotations that name the property and order it from 100 to 500.
 */
package com.welremex.quickbuild.setting.step;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.Scriptable;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Describes one file transfer between the source and destination workspaces. A null source or
 * destination path means the respective workspace directory.
 */
public class FileTransferOption implements Serializable {
	
	/**
	 * Fixed version id, checked by Java serialization when a stored instance is read back.
	 */
	private static final long serialVersionUID = 1L;
	
	private String srcPath;
	
	/**
	 * Defaults to "**", all files recursively, so a new option covers everything under the source
	 * path.
	 */
	private String filePatterns = "**";
	
	private String destPath;
	
	/**
	 * Both flags start false, leaving compression and transfer on failure off until enabled.
	 */
	private boolean compress;
	
	private boolean transferIfFailed;

	@Editable(name="Source Path", order=100, description="Specified path is considered to be relative "
			+ "to source workspace if it is not an absolute path. If not specified, the source workspace "
			+ "directory is assumed.")
	@Scriptable
	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}

	@Editable(name="Files To Transfer", order=200, 
			description="Specify files to transfer under above source path. Patterns can be used to match "
					+ "multiple files, for example: <b>src/*.cpp</b> will fetch all cpp files under the "
					+ "<b>src</b> directory. Refer to <a href=\"$docroot/File+Pattern+Reference\" target=\"_blank\">the file patterns reference</a> for "
					+ "details of the file patterns.")
	@Expressions({"all files (recursively)", "**", "all files (non-recursively)", "*"})
	@NotEmpty
	@Scriptable
	public String getFilePatterns() {
		return filePatterns;
	}

	public void setFilePatterns(String filePatterns) {
		this.filePatterns = filePatterns;
	}

	@Editable(name="Destination Path", order=300, description="Specified path is considered to be relative "
			+ "to the destination workspace if it is not an absolute path. If not specified, the destination "
			+ "workspace directory is assumed.")
	@Scriptable
	public String getDestPath() {
		return destPath;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}

	@Editable(name="Compress During Transfer?", order=400)
	public boolean isCompress() {
		return compress;
	}

	public void setCompress(boolean compress) {
		this.compress = compress;
	}

	/**
	 * Order 500 is the highest value, so this property comes after the other four.
	 */
	@Editable(name="Transfer Even If Step is Failed", order=500)
	public boolean isTransferIfFailed() {
		return transferIfFailed;
	}

	public void setTransferIfFailed(boolean transferIfFailed) {
		this.transferIfFailed = transferIfFailed;
	}

}
