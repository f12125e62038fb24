/*
 * Serializable bean, exposed to scripts, that describes one file delivery for promotion: a source
 * path, patterns picking the files under it, a destination path, and whether to compress. It only
 * holds values; nothing here checks or interprets the paths or patterns.
 */
package com.welremex.quickbuild;

import com.welremex.quickbuild.annotation.ScriptApi;

import java.io.Serializable;

@ScriptApi("The file delivery object.")
public class FileDelivery implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String srcPath;
	
	private String filePatterns;
	
	private String destPath;
	
	/**
	 * Defaults to false until setCompress is called.
	 */
	private boolean compress;

	@ScriptApi("Get source path of files to promote.")
	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}

	@ScriptApi("Get patterns of files to promote.")
	public String getFilePatterns() {
		return filePatterns;
	}

	public void setFilePatterns(String filePatterns) {
		this.filePatterns = filePatterns;
	}

	@ScriptApi("Get destination path to put promoted files.")
	public String getDestPath() {
		return destPath;
	}

	/**
	 * The parameter named targetDir sets destPath.
	 */
	public void setDestPath(String targetDir) {
		this.destPath = targetDir;
	}
	
	@ScriptApi("Get compress option")
	public boolean isCompress() {
		return compress;
	}

	public void setCompress(boolean compress) {
		this.compress = compress;
	}

}
