/*
 * Describes one Maven project from the project element of its effective pom, as parsed by dom4j.
 * The constructor derives the key as "groupId:artifactId", taking groupId and version from the
 * parent element when the project omits them. It records each dependency under the same key form.
 * It also scans the files matching the replace patterns for groupId/artifactId/version blocks that
 * name other projects. Version, parent coordinates, the modified flag and each dependency's
 * version stay settable, so a caller can record bumps on the same objects the constructor filled.
 */
package com.welremex.quickbuild.plugin.versionbumper;

import com.google.common.base.Objects;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;

/**
 * One Maven project as the version bumper sees it, read from its effective pom: key
 * ("groupId:artifactId"), version, parent, dependencies, and the projects whose versions appear in
 * the project's files matching the replace patterns (its references).
 */
public class ProjectInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Same shape as the text run() rewrites in files matching the replace patterns.
	 */
	private static final Pattern REFERENCE_PATTERN = Pattern.compile(
			"<groupId>\\s*([^<\\s]+)\\s*</groupId>\\s*<artifactId>\\s*([^<\\s]+)\\s*</artifactId>\\s*<version>");

	/**
	 * Holds a dependency's details other than its key; only the version can change after
	 * construction.
	 */
	public static class DependencyInfo implements Serializable {
		
		private static final long serialVersionUID = 1L;

		private String version;
		
		private final String classifier;
		
		private final String scope;
		
		private final String optional;
		
		public DependencyInfo(String version, String classifier, String scope, String optional) {
			this.version = version;
			this.classifier = classifier;
			this.scope = scope;
			this.optional = optional;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public String getClassifier() {
			return classifier;
		}

		public String getScope() {
			return scope;
		}

		public String getOptional() {
			return optional;
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof DependencyInfo))
				return false;
			DependencyInfo otherInfo = (DependencyInfo) other;
			// Objects.equal is null-safe, so an absent field equals only another absent one.
			// Version takes part, so setting it changes both equality and hash code.
			return Objects.equal(version, otherInfo.version) && Objects.equal(classifier, otherInfo.classifier) 
					&& Objects.equal(scope, otherInfo.scope) && Objects.equal(optional, otherInfo.optional);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(version, classifier, scope, optional);
		}
		
	}
	
	private final File file;
	
	private final String key;
	
	private String version;
	
	private String parentKey;
	
	private String parentVersion;
	
	private boolean modified;
	
	/**
	 * Keyed like the project key. Insertion order follows the pom, and a repeated key keeps its
	 * first position but takes the later entry.
	 */
	private final Map<String, DependencyInfo> dependencies = new LinkedHashMap<>();
	
	/**
	 * A set, so a project named in several files, or several times in one file, is held once, in
	 * no fixed order.
	 */
	private final Collection<String> references = new HashSet<>();
	
	/**
	 * @param file
	 * 			the project's pom file
	 * @param effectivePom
	 * 			the project element of the project's effective pom
	 * @param replacePatterns
	 * 			patterns of files, relative to the project directory, to look for references in;
	 * 			may be null
	 */
	public ProjectInfo(File file, Element effectivePom, String replacePatterns) {
		this.file = file;
		
		Element parentElement = effectivePom.element("parent");
		if (parentElement != null) {
			// elementTextTrim gives null for a missing child, and concatenation turns that into
			// the text "null", so a parent without a groupId gives a key like "null:core".
			parentKey = parentElement.elementTextTrim("groupId") + ":" + parentElement.elementTextTrim("artifactId");
			parentVersion = parentElement.elementTextTrim("version");
		}
		
		String groupId = effectivePom.elementTextTrim("groupId");
		if (groupId == null && parentElement != null)
			groupId = parentElement.elementTextTrim("groupId");
		key = groupId + ":" + effectivePom.elementTextTrim("artifactId");
		
		version = effectivePom.elementTextTrim("version");
		// With no version of its own and no parent, the version stays null.
		if (version == null)
			version = parentVersion;
		
		Element dependenciesElement = effectivePom.element("dependencies");
		if (dependenciesElement != null) {
			for (Element element: dependenciesElement.elements("dependency")) {
				String dependencyKey = element.elementTextTrim("groupId") + ":" + element.elementTextTrim("artifactId");
				dependencies.put(dependencyKey, new DependencyInfo(element.elementTextTrim("version"), 
						element.elementTextTrim("classifier"), element.elementTextTrim("scope"), 
						element.elementTextTrim("optional")));
			}
		}
		
		if (replacePatterns != null) {
			// Patterns are resolved relative to the directory holding the pom file.
			for (File each: FileUtils.listFiles(file.getParentFile(), replacePatterns)) {
				Matcher matcher = REFERENCE_PATTERN.matcher(FileUtils.readFileAsString(each));
				while (matcher.find()) {
					// Only group and artifact are captured; the version text after <version> is
					// not read. For
					// "<groupId>com.example</groupId><artifactId>core</artifactId><version>" the
					// reference is "com.example:core".
					String reference = matcher.group(1) + ":" + matcher.group(2);
					// A block naming the project itself, as its own pom's header would, is not
					// counted as a reference.
					if (!reference.equals(key))
						references.add(reference);
				}
			}
		}
	}

	public String getKey() {
		return key;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getParentKey() {
		return parentKey;
	}

	public void setParentKey(String parentKey) {
		this.parentKey = parentKey;
	}

	public String getParentVersion() {
		return parentVersion;
	}

	public void setParentVersion(String parentVersion) {
		this.parentVersion = parentVersion;
	}

	public File getFile() {
		return file;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public Map<String, DependencyInfo> getDependencies() {
		return dependencies;
	}

	public Collection<String> getReferences() {
		return references;
	}
	
}
