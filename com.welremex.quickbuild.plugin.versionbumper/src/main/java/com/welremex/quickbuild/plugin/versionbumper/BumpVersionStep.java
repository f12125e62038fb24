/*
 * Raises the versions of the workspace's Maven projects whose sources changed since the previous
 * successful build, rewrites the affected poms and commits the result. run loads each pom's
 * effective model into a ProjectInfo keyed by groupId:artifactId and drops links to projects
 * outside that set. It then finds the repository, marks the changed projects and, transitively,
 * the projects that depend on, inherit from or reference them, and moves them to one shared
 * maximum version. On every normal return it calls recordCurrentVersions, so the next build has
 * this build's versions to compare against.
 */
package com.welremex.quickbuild.plugin.versionbumper;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.ServerService;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.Modification;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.repositorysupport.SourceViewSupport;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.wicket.util.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.hibernate.internal.util.SerializationHelper;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Bump Plugin Versions", category="Misc", description="This step bumps versions of changed QuickBuild plugins.")
public class BumpVersionStep extends Step {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the message of the step's own commits. Changesets carrying it are skipped when
	 * modified paths are collected, so a bump commit does not count as a source change in the next
	 * build.
	 */
	private static final String BUMPER_COMMENT = "Version bumped by QuickBuild.";
	
	/**
	 * When this is null, run starts the plain executable name "mvn".
	 */
	private String mvnPath;
	
	private String pomPatterns = "**/pom.xml";
	
	/**
	 * When this is null, the text replacement pass over extra files is skipped; the value is also
	 * handed to every ProjectInfo.
	 */
	private String replacePatterns;
	
	@Editable(name="Maven Path", order=100)
	@Scriptable
	public String getMvnPath() {
		return mvnPath;
	}

	public void setMvnPath(String mvnPath) {
		this.mvnPath = mvnPath;
	}

	@Editable(order=200)
	@Scriptable
	@NotEmpty
	public String getPomPatterns() {
		return pomPatterns;
	}

	public void setPomPatterns(String pomPatterns) {
		this.pomPatterns = pomPatterns;
	}

	@Editable(order=300)
	@Scriptable
	public String getReplacePatterns() {
		return replacePatterns;
	}

	public void setReplacePatterns(String replacePatterns) {
		this.replacePatterns = replacePatterns;
	}

	@Override
	public void run() {
		// Keys are groupId:artifactId; if two poms yield the same key, the later pom replaces the
		// earlier one.
		Map<String, ProjectInfo> projectInfos = new HashMap<>();
		Collection<File> pomFiles = FileUtils.listFiles(
				getBuild().getConfiguration().getWorkspaceDir(), getPomPatterns());
		for (File file: pomFiles) {
			// The temp file receives Maven's effective pom, and the finally block deletes it even
			// when Maven or the XML parsing throws.
			File tempFile = FileUtils.createTempFile("bumpversion");
			try {
				Commandline cmdline = new Commandline();
				if (getMvnPath() != null)
					cmdline.setExecutable(getMvnPath());
				else
					cmdline.setExecutable("mvn");
				cmdline.createArgument().setValue("help:effective-pom");
				cmdline.createArgument().setValue("-Doutput=" + tempFile.getAbsolutePath());
				// Maven runs in the pom's own directory so that it resolves that pom.
				cmdline.execute(file.getParentFile(), new LineConsumer.InfoLogger(), new LineConsumer.ErrorLogger()).checkReturnCode();
				
				Document pom;
				pom = new SAXReader().read(tempFile);
				// A project root is used directly. For a projects root only its first child is
				// taken, and any other root name aborts the step.
				if (pom.getRootElement().getName().equals("project")) {
					ProjectInfo info = new ProjectInfo(file, pom.getRootElement(), getReplacePatterns());
					projectInfos.put(info.getKey(), info);
				} else if (pom.getRootElement().getName().equals("projects")) {
					ProjectInfo info = new ProjectInfo(file, pom.getRootElement().elements().get(0), getReplacePatterns());
					projectInfos.put(info.getKey(), info);
				} else {
					throw new QuickbuildException("Unrecognized pom format");
				}
			} catch (DocumentException e) {
				throw new RuntimeException(e);
			} finally {
				FileUtils.deleteFile(tempFile);
			}
		}
		
		// With no poms there is nothing to bump, but an empty map is still recorded so that the
		// build gets a versionbumper file.
		if (projectInfos.isEmpty()) {
			recordCurrentVersions(projectInfos);
			Context.getLogger().warn("No maven projects found in specified directory.");
			return;
		}
		
		String checkoutPath = null;
		// This pass prunes each project's dependencies, parent and references down to projects in
		// this set, and requires that in-set links already agree. For example, a dependency on b
		// at 1.0 while b is at 1.1 aborts the build.
		for (ProjectInfo info: projectInfos.values()) {
			Iterator<Map.Entry<String, ProjectInfo.DependencyInfo>> it = info.getDependencies().entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, ProjectInfo.DependencyInfo> entry = it.next();
				ProjectInfo keyInfo = projectInfos.get(entry.getKey());
				if (keyInfo != null) {
					if (!keyInfo.getVersion().equals(entry.getValue().getVersion())) {
						throw new QuickbuildException("Dependency to '" + entry.getKey() + "' in project '" + info.getKey() + "' should use version '" + keyInfo.getVersion() + "'.");
					}
				} else {
					it.remove();
				}
			}
			
			if (info.getParentKey() != null) {
				ProjectInfo keyInfo = projectInfos.get(info.getParentKey());
				if (keyInfo != null) {
					if (!keyInfo.getVersion().equals(info.getParentVersion())) {
						throw new QuickbuildException("Project '" + info.getKey() + "' should use parent version '" + keyInfo.getVersion() + "'.");
					}
				} else {
					info.setParentKey(null);
					info.setParentVersion(null);
				}
			}
			
			Iterator<String> it1 = info.getReferences().iterator();
			while (it1.hasNext()) {
				String next = it1.next();
				if (!projectInfos.containsKey(next))
					it1.remove();
			}
			
			// use relative path of the pom file as the checkout path
			checkoutPath = FileUtils.getRelativePath(
					info.getFile().getAbsolutePath(), 
					getBuild().getConfiguration().getWorkspaceDir().getAbsolutePath());
		}

		// This deep copy, made by serialization, is taken before any version changes; the commit
		// stage compares against it to decide which poms to rewrite.
		Map<String, ProjectInfo> originProjectInfos = (Map<String, ProjectInfo>) SerializationHelper.clone((Serializable)projectInfos);
		
		// checkoutPath is now the workspace-relative pom path of the last project visited. The
		// first repository whose source view maps that path is then used for every project.
		Validate.notNull(checkoutPath);
		Repository<?> repository = null;
		for (Repository<?> each: getBuild().getRepositories()) {
			SourceViewSupport<?> svs = each.getSourceViewSupport();
			if (svs == null)
				continue;
			String repositoryPath = svs.getRepositoryPath(checkoutPath);
			if (repositoryPath != null) {
				repository = each;
				break;
			}
		}
		if (repository == null)
			throw new QuickbuildException("Unable to determine repository for path '" + checkoutPath + "'.");

		// Without a previous successful build there is no baseline for changes, so the current
		// versions are only recorded.
		Build previousSuccessful = getBuild().getPreviousSuccessful();
		
		if (previousSuccessful == null) {
			Context.getLogger().warn("Skipped version bumper as no previous successful build can be found.");
			recordCurrentVersions(projectInfos);
			return;
		}
		
		List<String> modifiedPaths = new ArrayList<>();
		for (Changeset change: repository.getChangesSince(previousSuccessful)) {
			if (change.getComment().equals(BUMPER_COMMENT))
				continue;
			for (Modification modification: change.getModifications()) { 
				modifiedPaths.add(modification.getPath());
			}
		}
		
		// A project counts as modified when a changed path gives a non-null relative path against
		// the project's repository directory.
		boolean modified = false;
		for (ProjectInfo info: projectInfos.values()) {
			checkoutPath = FileUtils.getRelativePath(
					info.getFile().getParentFile().getAbsolutePath(), 
					getBuild().getConfiguration().getWorkspaceDir().getAbsolutePath());
			String repositoryPath = null;
			SourceViewSupport<?> svs = repository.getSourceViewSupport();
			if (svs != null)
				repositoryPath = svs.getRepositoryPath(checkoutPath);
			if (repositoryPath == null)
				throw new QuickbuildException("Unable to find repository path for '" + checkoutPath + "'.");
			
			
			for (String each: modifiedPaths) {
				if (FileUtils.getRelativePath(each, repositoryPath) != null) {
					info.setModified(true);
					modified = true;
					break;
				}
			}
		}
		
		if (!modified) {
			recordCurrentVersions(projectInfos);
			return;
		}
		
		// mark projects depending on modified projects as modified until nothing changes
		boolean changed = true;
		// Full passes repeat until one pass marks nothing. Marks therefore spread along chains: if
		// c depends on b, b depends on a and only a changed, c is marked in the same pass as b or
		// in a later one, depending on map iteration order.
		while (changed) {
			changed = false;
			for (ProjectInfo info: projectInfos.values()) {
				if (!info.isModified()) {
					// get never returns null here, because the first pass removed every link to a
					// project outside projectInfos.
					for (String each: info.getDependencies().keySet()) {
						if (projectInfos.get(each).isModified()) {
							info.setModified(true);
							changed = true;
							break;
						}
					}
				}
	
				if (!info.isModified() && info.getParentKey() != null 
						&& projectInfos.get(info.getParentKey()).isModified()) {
					info.setModified(true);
					changed = true;
					// This break ends the whole pass, not an inner loop; changed is already true,
					// so the while loop starts a fresh pass.
					break;
				}
				
				if (!info.isModified()) {
					for (String each: info.getReferences()) {
						if (projectInfos.get(each).isModified()) {
							info.setModified(true);
							changed = true;
							break;
						}
					}
				}
			}
		}
		
		ServerService serverService = Quickbuild.getServerService();
		String publishDir = serverService.getBuildPublishDir(previousSuccessful.getId());
		String srcFile = publishDir + "/versionbumper";
		
		// If the previous build recorded no versions, nothing is bumped, even when projects were
		// marked modified.
		if (!Grid.instance.getServerNode().isFileExists(srcFile)) {
			recordCurrentVersions(projectInfos);
			return;
		}
		
		Map<String, String> previousVersions;
		File tempFile = FileUtils.createTempFile("bumpversion");
		try {
			Grid.instance.transferFile(Grid.instance.getServerNode(), srcFile, 
					Grid.instance.getLocalNode(), tempFile.getAbsolutePath(), null, null);
					
			previousVersions = (Map<String, String>) FileUtils.readFileAsObject(tempFile);
		} finally {
			FileUtils.deleteFile(tempFile);
		}
		
		List<Version> versionCandidates = new ArrayList<Version>();
		for (Map.Entry<String, ProjectInfo> entry: projectInfos.entrySet()) {
			if (entry.getValue().isModified()) {
				String currentVersion = entry.getValue().getVersion();
				String previousVersion = previousVersions.get(entry.getKey());
				// A modified project is bumped only if its version still equals the one recorded
				// last time. If the version already differs, it was changed since, so the project
				// is unmarked and left as it is.
				if (currentVersion.equals(previousVersion)) {
					Version version = new Version(currentVersion);
					version.increase();
					entry.getValue().setVersion(version.toString());
				} else {
					entry.getValue().setModified(false);
				}
			} 
			// Every project, bumped or not, adds a candidate, so the maximum covers the whole set.
			versionCandidates.add(new Version(entry.getValue().getVersion()));
		}

		// All projects still marked take this one maximum. For example, if a bump gives 2.0.5, an
		// untouched project is at 2.1.0 and Version orders 2.1.0 higher, then each bumped project
		// becomes 2.1.0.
		String maxVersion = Collections.max(versionCandidates).toString();
		for (ProjectInfo info: projectInfos.values()) {
			if (info.isModified())
				info.setVersion(maxVersion);
		}
		
		// recalculate dependencies and parent
		for (ProjectInfo info: projectInfos.values()) {
			// Validate.notNull holds because the pruned dependency maps contain only keys that
			// exist in projectInfos.
			for (Map.Entry<String, ProjectInfo.DependencyInfo> entry: info.getDependencies().entrySet()) {
				ProjectInfo keyInfo = projectInfos.get(entry.getKey());
				Validate.notNull(keyInfo);
				entry.getValue().setVersion(keyInfo.getVersion());
			}
			if (info.getParentKey() != null)
				info.setParentVersion(projectInfos.get(info.getParentKey()).getVersion());
		}
		
		repository.switchToHead();
		
		boolean shouldCommit = false;
		
		for (ProjectInfo info: projectInfos.values()) {
			ProjectInfo originInfo = originProjectInfos.get(info.getKey());
			// A pom is rewritten only when its version, its parent version or its dependency map
			// differs from the snapshot taken before the bump.
			if (!info.getVersion().equals(originInfo.getVersion()) 
					|| !ObjectUtils.equals(info.getParentVersion(), originInfo.getParentVersion()) 
					|| !info.getDependencies().equals(originInfo.getDependencies())) {
				shouldCommit = true;
				
				try {
					// The pom file itself is edited, not the effective pom, so its own structure
					// stays as it is apart from the reformatting on write.
					Document pom = new SAXReader().read(info.getFile());
					// When the new version equals the parent version, the project's version
					// element is removed so that the version is inherited, and the parent version
					// is written. Otherwise the project's own version and the parent version are
					// each written only if they changed.
					if (!info.getVersion().equals(info.getParentVersion())) {
						if (!info.getVersion().equals(originInfo.getVersion())) {
							Element element = pom.getRootElement().element("version");
							if (element != null)
								element.setText(info.getVersion());
							else
								pom.getRootElement().addElement("version").setText(info.getVersion());
						}
						if (!ObjectUtils.equals(info.getParentVersion(), originInfo.getParentVersion())) {
							Element parentElement = pom.getRootElement().element("parent");
							parentElement.element("version").setText(info.getParentVersion());
						}
					} else {
						Element element = pom.getRootElement().element("version");
						if (element != null)
							element.detach();
						Element parentElement = pom.getRootElement().element("parent");
						parentElement.element("version").setText(info.getParentVersion());
					}
						
					if (!info.getDependencies().equals(originInfo.getDependencies())) {
						// Existing dependency elements are indexed by the same groupId:artifactId
						// key that ProjectInfo uses, so that each changed entry finds its element.
						Map<String, Element> elements = new HashMap<String, Element>();
						Element dependenciesElement = pom.getRootElement().element("dependencies"); 
						if (dependenciesElement != null) {
							for (Element element: dependenciesElement.elements()) {
								String dependencyKey = element.elementText("groupId").trim() + ":" + element.elementText("artifactId").trim();
								elements.put(dependencyKey, element);
							}
						}
						
						for (Map.Entry<String, ProjectInfo.DependencyInfo> entry: info.getDependencies().entrySet()) {
							ProjectInfo.DependencyInfo originDependency = originInfo.getDependencies().get(entry.getKey()); 
							Validate.notNull(originDependency);
							if (!entry.getValue().getVersion().equals(originDependency.getVersion())) {
								Element element = elements.get(entry.getKey());
								if (element != null) {
									Element versionElement = element.element("version");
									if (versionElement != null)
										versionElement.setText(entry.getValue().getVersion());
									else
										element.addElement("version").setText(entry.getValue().getVersion());
								} else {
									// A dependency that is in the effective model but not declared
									// in this file gets a new dependency element with the version
									// and any classifier, scope and optional values.
									dependenciesElement = pom.getRootElement().element("dependencies");
									if (dependenciesElement == null) 
										dependenciesElement = pom.getRootElement().addElement("dependencies");
									Element dependencyElement = dependenciesElement.addElement("dependency");
									dependencyElement.addElement("groupId").setText(StringUtils.substringBefore(entry.getKey(), ":"));
									dependencyElement.addElement("artifactId").setText(StringUtils.substringAfter(entry.getKey(), ":"));
									dependencyElement.addElement("version").setText(entry.getValue().getVersion());
									if (entry.getValue().getClassifier() != null)
										dependencyElement.addElement("classifier").setText(entry.getValue().getClassifier());
									if (entry.getValue().getScope() != null)
										dependencyElement.addElement("scope").setText(entry.getValue().getScope());
									if (entry.getValue().getOptional() != null)
										dependencyElement.addElement("optional").setText(entry.getValue().getOptional());
								}
							}
						}
					}
					OutputStream os = null;
					try {
						os = new FileOutputStream(info.getFile());
						// Pretty printing with a 4-space indent re-lays out the whole file, not
						// only the edited elements.
						OutputFormat format = OutputFormat.createPrettyPrint();
						format.setIndentSize(4);
				        XMLWriter writer = new XMLWriter(os, format);
				        writer.write(pom);
				        writer.flush();
					} finally {
						IOUtils.closeQuietly(os);
					}
				} catch (DocumentException e) {
					throw new RuntimeException(e);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
		
		if (getReplacePatterns() != null) {
			Collection<File> replaceFiles = FileUtils.listFiles(
					getBuild().getConfiguration().getWorkspaceDir(), getReplacePatterns());
			
			for (File file: replaceFiles) {
				String originContent = FileUtils.readFileAsString(file);
				String content = originContent;
				
				for (ProjectInfo projectInfo: projectInfos.values()) {
					String groupId=StringUtils.substringBefore(projectInfo.getKey(), ":");
					String artifactId=StringUtils.substringAfter(projectInfo.getKey(), ":");
					// In each matched file, every project's groupId/artifactId/version sequence
					// gets a new version. For example, <groupId>g</groupId>
					// <artifactId>a</artifactId> <version>1.0</version> keeps both tags through $1
					// and $2 while 1.0 is swapped, and the lazy .*? stops at the first closing
					// version tag.
					content = content.replaceAll(
							"(<groupId>" + groupId + "</groupId>\\s*<artifactId>" + artifactId + "</artifactId>\\s*<version>).*?(</version>)", 
							"$1" + projectInfo.getVersion() + "$2");
				}
				
				// Only files whose text actually changed are written, and only they force a
				// commit.
				if (!content.equals(originContent)) {
					FileUtils.writeFile(file, content);
					shouldCommit = true;
				}
			}
		}
		
		// All pom and replacement edits go into one commit with BUMPER_COMMENT, which later runs
		// then ignore as a source change.
		if (shouldCommit)
			repository.commit(BUMPER_COMMENT);
		recordCurrentVersions(projectInfos);
	}
	
	/**
	 * Writes a serialized key-to-version map into this build's publish directory on the server,
	 * using a local temp file and a grid transfer. The next build reads that map as its baseline,
	 * and the Artifact Versions tab displays it. The method then sets the build version to the
	 * highest recorded version.
	 */
	private void recordCurrentVersions(Map<String, ProjectInfo> projectInfos) {
		Map<String, String> currentVersions = new HashMap<String, String>();
		for (Map.Entry<String, ProjectInfo> entry: projectInfos.entrySet()) {
			currentVersions.put(entry.getKey(), entry.getValue().getVersion());
		}
		ServerService serverService = Quickbuild.getServerService();
		String publishDir = serverService.getBuildPublishDir(getBuild().getId());
		String destFile = publishDir + "/versionbumper";
		File tempFile = FileUtils.createTempFile("bumpversion");
		try {
			FileUtils.writeFile(tempFile, (Serializable) currentVersions);
			Grid.instance.transferFile(Grid.instance.getLocalNode(), tempFile.getAbsolutePath(), 
					Grid.instance.getServerNode(), destFile, null, null);
		} finally {
			FileUtils.deleteFile(tempFile);
		}

		Collection<Version> versions = new ArrayList<Version>();
		for (String value: currentVersions.values()) {
			versions.add(new Version(value));
		}
		
		// An empty map leaves the build version unset, because Collections.max throws on an empty
		// collection.
		if (!versions.isEmpty())
			getBuild().setVersion(Collections.max(versions).toString());
	}
}
