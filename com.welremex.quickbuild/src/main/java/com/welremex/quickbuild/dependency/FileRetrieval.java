/*
 * Describes one file retrieval from a dependency build: the source path to read from, the patterns
 * of files to take, the destination path to write to, and whether to compress the transfer. The
 * repository is set once by the constructor, while the dependency build is attached later through
 * setDependency. Source path and patterns carry @NotEmpty, so both must be filled, while the
 * destination may stay empty.
 */
package com.welremex.quickbuild.dependency;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.model.Build;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

@ScriptApi
public class FileRetrieval implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Starts as "artifacts", so a new retrieval reads from that path unless the user changes it.
	 */
	private String srcPath = "artifacts";
	
	private String filePatterns;
	
	private String destPath;
	
	private boolean compress;
	
	private QuickbuildRepository repository;
	
	/**
	 * Transient, so it is not serialized; after deserialization it is null until setDependency is
	 * called again.
	 */
	private transient Build dependency;
	
	/**
	 * Jackson creates instances through this constructor, binding the repository from the
	 * "repository" property; other fields come through setters.
	 */
	@JsonCreator
	public FileRetrieval(@JsonProperty("repository") QuickbuildRepository repository) {
		this.repository = repository;
	}
	
	@Editable(order=100, name="Source Path", description="Specify source path to retrieve files from. "
			+ "This path is relative to publish directory of choosed build above. If option 'use external artifacts' is "
			+ "specified above, this path will be relative to external artifact directory specified in configuration setting")
	@Expressions({"artifacts", "artifacts", ".", "."})
	@NotEmpty
	@Scriptable
	@ScriptApi("Get source path of files to retrieve.")
	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}

	@Editable(order=200, name="Files To Retrieve", description="Specify patterns of files that need to be retrieved. Patterns "
			+ "will be matched under the <b>source path</b> specified above. Matched files will be retrieved to "
			+ "the <b>destination path</b> specified below. The directory structure will be preserved after retrieval."
			+ "<br><strong>NOTE:</strong> refer to <a href=\"$docroot/File+Pattern+Reference\">the file patterns reference</a> "
			+ "for details of the file patterns.")
	@Expressions({"all files (recursively)", "**", "all files (non-recursively)", "*"})
	@NotEmpty
	@Scriptable
	@ScriptApi("Get patterns of files to retrieve.")
	public String getFilePatterns() {
		return filePatterns;
	}

	public void setFilePatterns(String filePatterns) {
		this.filePatterns = filePatterns;
	}

	@Editable(order=300, name="Destination Path", description="Specify destination path of retrieved files. "
			+ "This path is relative to workspace directory of the configuration. If left empty, "
			+ "the workspace directory will be assumed.")
	@Scriptable
	@ScriptApi("Get destination path to put retrieved files.")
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
	
	@ScriptApi("Get associated repository object.")
	public QuickbuildRepository getRepository() {
		return repository;
	}	
	
	@ScriptApi("Get dependency build associated with this retrieval")
	public Build getDependency() {
		return dependency;
	}

	public void setDependency(Build dependency) {
		this.dependency = dependency;
	}
	
}
