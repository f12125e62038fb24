package com.welremex.quickbuild.repositorysupport;

import com.welremex.quickbuild.annotation.ScriptApi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads repository files for a build. Subclasses supply path mapping and reading by revision or
 * edition. It is Serializable because WorkingDirLocator sends an instance to a grid node as a job
 * parameter.
 */
@ScriptApi("This class can be used to read file content from SCM repository.")
@SuppressWarnings("serial")
public abstract class SourceViewSupport<T extends Revision> implements Serializable {

	private Repository<T> repository;
	
	public SourceViewSupport(Repository<T> repository) {
		this.repository = repository;
	}
	
	public Repository<T> getRepository() {
		return repository;
	}
	
	/**
	 * Get repository path for corresponding checkout path which is a relative path in the 
	 * checkout directory. 
	 * 
	 * @param checkoutPath
	 * 			relative path in the checkout directory
	 * @return
	 * 			repository path
	 */
	public abstract String getRepositoryPath(String checkoutPath);
	
	/**
	 * The default mapping is empty, and a new map is returned on each call.
	 */
	public Map<String, String> getRepositoryPathMap() {
		return new HashMap<String, String>();
	}

	/**
	 * Read file content from SCM repository for specified revision.
	 * 
	 * @param repositoryPath
	 * 			path relative to repository root. For instance, "/src/main/resources/configuration.properties" 
	 * 			if properties file locates at "/src/main/resources/configuration.properties" in the repository.
	 * @param revision
	 * 			revision of the file
	 * @return
	 * 			unicode strings of the file
	 */
	public abstract List<String> readSourceByRevision(String repositoryPath, T revision);
	
	public abstract List<String> readSourceByEdition(String repositoryPath, String edition);
	
	/**
	 * Read file content from SCM repository for revision of current build.
	 * 
	 * @param repositoryPath
	 * 			path relative to repository root. For instance, "/src/main/resources/configuration.properties" 
	 * 			if properties file locates at "/src/main/resources/configuration.properties" in the repository.
	 * @return
	 * 			unicode strings of the file.
	 */
	public List<String> readSource(String repositoryPath) {
		// takeSnapshot runs before the repository's revision is read, and that revision is what
		// gets passed on.
		repository.takeSnapshot();
		return readSourceByRevision(repositoryPath, repository.getRevision());
	}

	/**
	 * Every line, including the last, is followed by lineSeparator, and an empty file gives "".
	 * Example: lines ["a", "b"] with "\n" give "a\nb\n".
	 */
	public String readSourceAsString(String repositoryPath, String lineSeparator) {
		StringBuffer buffer = new StringBuffer();
		for (String line: readSource(repositoryPath)) 
			buffer.append(line).append(lineSeparator);
		return buffer.toString();
	}
	
	/**
	 * Read file content from SCM repository for revision of current build.
	 * 
	 * @param repositoryPath
	 * 			path relative to repository root. For instance, "/src/main/resources/configuration.properties" 
	 * 			if properties file locates at "/src/main/resources/configuration.properties" in the repository.
	 * @return
	 * 			string content
	 */
	@ScriptApi("Read content of a repository file with specified "
			+ "<a href=\"$docroot/Repository+Path\">repository path</a>. Revision of "
			+ "the file will be the same as the build.")
	public String readSourceAsString(String repositoryPath) {
		// Lines are joined with "\n" whatever the platform's line separator.
		return readSourceAsString(repositoryPath, "\n");
	}
	
}
