/*
 * Collects a desktop user's uncommitted Subversion edits for a proof build and, after the build,
 * optionally commits them. getLocalChange may first run svn update on every configured working
 * copy. It then looks up each copy's repository path with svn info and passes it to
 * calcLocalChange. That method parses svn status output, expands copied-with-history trees from
 * the file system, copies changed files into the change store and recurses into externals.
 * buildFinished commits each working copy and each of its externals in separate runs, and every
 * svn command is built by the SvnRepository given to the constructor.
 */
package com.welremex.quickbuild.plugin.scm.svn;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.repositorysupport.LocalChange;
import com.welremex.quickbuild.repositorysupport.ProofBuildSupport;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.hibernate.validator.constraints.NotEmpty;

@ScriptApi
public class SvnProofBuildSupport extends ProofBuildSupport<LocalChange> {

	/**
	 * Builds every svn command line and supplies the authentication and log-level switches, URLs
	 * and destination directory used here; it is set once by the constructor.
	 */
	private SvnRepository repository;
	
	/**
	 * Raw text holding one or more paths separated by commas or line breaks; getWorkingCopyDirs
	 * splits it.
	 */
	private String workingCopies;
	
	/**
	 * When null, the update, info and commit commands fall back to the repository's user name; the
	 * password field works the same way.
	 */
	private String userName;
	
	private String password;
	
	/**
	 * Script expression that must evaluate to a Boolean; the default makes every proof build
	 * update the working copies before collecting change.
	 */
	private String updateCondition = "true";
	
	/**
	 * Evaluated after the build; the default commits only when the build succeeded.
	 */
	private String commitCondition = "build.successful";
	
	/**
	 * When null, commits use a fixed default message instead.
	 */
	private String commitComment;

	@Editable(order=100, description="Specify working copy paths at user's desktop. Local change will be collected from "
			+ "these working copies and sent to QuickBuild to run a proof build."
			+ "<br><strong>NOTE:</strong> mutiple working copy paths need to be separated by comma or new line character.")
	@NotEmpty
	@ScriptApi("Get path of working copies at user's desktop to collect local change from.")
	@Scriptable
	public String getWorkingCopies() {
		return workingCopies;
	}

	public void setWorkingCopies(String workingCopies) {
		this.workingCopies = workingCopies;
	}

	@Editable(order=150, description="Optionally specify the Subversion user to be used at user's desktop.")
	@ScriptApi("Get user name to be used at user's desktop.")
    @Scriptable
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Editable(order=160, description="Specify the Subversion password to be used at user's desktop.")
	@Password
	@ScriptApi("Get password to be used at user's desktop.")
    @Scriptable
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Editable(order=200, description="Specify the condition to update working copies. If this condition is "
			+ "satisfied, the work copies specified above will be updated before local change is collected. "
			+ "Updating working copies will make the proof build more accurate and you should normally set "
			+ "this condition to <b>true</b>.")
	@Expressions({"always update", "true", "do not update", "false"})
	@NotEmpty
	@ScriptApi("Get the condition to update working copies before collect local change.")
	@Scriptable
	public String getUpdateCondition() {
		return updateCondition;
	}

	public void setUpdateCondition(String updateCondition) {
		this.updateCondition = updateCondition;
	}

	@Editable(order=300, description="Specify the condition to commit local change. If this condition is "
			+ "satisfied, local change in the workspace specified above will be commit after the build "
			+ "finishes.")
	@Expressions({"commit only when build is successful", "build.successful", "always commit", "true", "do not commit", "false"})
	@NotEmpty
	@ScriptApi("Get the condition to commit local change after build finishes.")
	@Scriptable
	public String getCommitCondition() {
		return commitCondition;
	}

	public void setCommitCondition(String commitCondition) {
		this.commitCondition = commitCondition;
	}

	@Editable(order=400, description="Specify the comment when commit the local change. This property "
			+ "only takes effect if the commit condition specified above is satisfied.")
	@Multiline
	@ScriptApi("Get the comment to commit local change after build finishes. Null if not specified.")
	@Scriptable
	public String getCommitComment() {
		return commitComment;
	}

	public void setCommitComment(String commitComment) {
		this.commitComment = commitComment;
	}

	public SvnProofBuildSupport(SvnRepository repository) {
		this.repository = repository;
	}
	
	/**
	 * Splits on comma, carriage return and newline and trims each piece, so "a, b\nc" yields the
	 * directories a, b and c.
	 */
	private List<File> getWorkingCopyDirs() {
		List<File> workingCopies = new ArrayList<>();
		for (String workingCopyPath: StringUtils.split(getWorkingCopies(), "\n\r,")) 
			workingCopies.add(new File(workingCopyPath.trim()));
		return workingCopies;
	}
	
	@Override
	public void buildFinished() {
		// The expression is evaluated against a context built from this object and the result is
		// cast to Boolean, so it must yield a Boolean.
		Boolean isCommit = (Boolean) Quickbuild.getInstance(ScriptEngine.class).evaluate(getCommitCondition(), Context.buildEvalContext(this, null));
		if (isCommit) {
			Context.getLogger().info("Committing local change...");
			for (File workingCopy: getWorkingCopyDirs()) {
				/*
				 * External paths are parsed from the "Performing status on external item at"
				 * lines of the status output, so that each external can be committed
				 * separately. The empty entry stands for the working copy itself.
				 */ 
				Commandline cmdline = repository.buildSvnCmd();
				// Status here serves only to discover externals; every output line is merely
				// logged at debug level.
				cmdline.addArgLine("status . --no-ignore --non-interactive");
				
				if (repository.isSupportTrustServerCert())
					cmdline.addArgValue("--trust-server-cert");
				// With externals ignored, status reports none of them, and only the working copy
				// itself is committed.
				if (repository.isIgnoreExternals())
					cmdline.addArgValue("--ignore-externals");
				
				final List<String> externals = new ArrayList<>();
				externals.add("");
				cmdline.execute(workingCopy, new LineConsumer() {

					@Override
					public void consume(String line) {
						Context.getLogger().debug(line);
						
						// Keeps the text between the first and last single quote and turns
						// backslashes into slashes, so a line naming 'lib\ext' adds "lib/ext".
						if (line.startsWith("Performing status on external item at")) 
							externals.add(StringUtils.replace(StringUtils.substringBeforeLast(StringUtils.substringAfter(line, "'"), "'"), "\\", "/"));
					}
					
				}, new LineConsumer.WarnLogger()).checkReturnCode();
				
				// Each entry gets its own commit run, started in the directory it names relative
				// to the working copy.
				for (String external: externals) {
					if (external.length() == 0)
						Context.getLogger().info("Checkin local change in working copy: " + workingCopy.getAbsolutePath());
					else
						Context.getLogger().info("Checkin local change in external '{}' of working copy '{}'...", external, workingCopy.getAbsolutePath());
					
					cmdline = repository.buildSvnCmd();
					cmdline.addArgValue("commit");
					repository.addLogLevelSwitches(cmdline);
					// Each credential falls back on its own, so a desktop user name can be paired
					// with the repository's password.
					repository.addAuthenticationSwitches(cmdline, getUserName()!=null?getUserName():repository.getUserName(), 
							getPassword()!=null?getPassword():repository.getPassword());
					cmdline.addArgValue("--non-interactive");
					if (repository.isSupportTrustServerCert())
						cmdline.addArgValue("--trust-server-cert");
					cmdline.addArgValue("-m");
					if (getCommitComment() != null)
						cmdline.addArgValue(getCommitComment());
					else
						cmdline.addArgValue("Committed by QuickBuild as result of proof build.");
					
					cmdline.execute(new File(workingCopy, external), new LineConsumer.DebugLogger(), new LineConsumer.WarnLogger()).checkReturnCode();
				}
			}
		}
	}

	@Override
	public File getCheckoutFile(String filePath) {
		String topRepositoryPath = repository.getNormalizedUrls().getSecond().substring(
				repository.getNormalizedUrls().getFirst().length());
		
		if (FileUtils.getRelativePath(filePath, topRepositoryPath) != null) {
			String relativeRepositoryPath = filePath.substring(topRepositoryPath.length());
			return new File(repository.getDestDir(), relativeRepositoryPath);
		}
		return null;
	}

	@Override
	public LocalChange getLocalChange(final File changeStoreDir) {
		// Same evaluation as the commit condition: the update expression must yield a Boolean.
		Boolean isUpdate = (Boolean) Quickbuild.getInstance(ScriptEngine.class).evaluate(getUpdateCondition(), Context.buildEvalContext(this, null));
		if (isUpdate) {
			Context.getLogger().info("Updating working copies...");
			for (File workingCopy: getWorkingCopyDirs()) {
				Context.getLogger().info("Updating working copy: " + workingCopy.getAbsolutePath());
				Commandline cmdline = repository.buildSvnCmd()
						.addArgValue("update").addArgValue("--non-interactive");
				if (repository.isSupportTrustServerCert())
					cmdline.addArgValue("--trust-server-cert");
				repository.addAuthenticationSwitches(cmdline, getUserName()!=null?getUserName():repository.getUserName(), 
						getPassword()!=null?getPassword():repository.getPassword());
				repository.addLogLevelSwitches(cmdline);
				// All working copies are updated before any status is read, so the collected
				// change is taken against current repository content.
				cmdline.execute(workingCopy, new LineConsumer.DebugLogger(), new LineConsumer.WarnLogger()).checkReturnCode();
			}
		}
		
		Context.getLogger().info("Checking status of working copies...");
		
		// One LocalChange collects the delete, modify and add paths of every working copy and its
		// externals.
		LocalChange change = new LocalChange();
		for (File workingCopy: getWorkingCopyDirs()) {
			// This repository path, for example "/trunk", prefixes every entry path collected from
			// the copy.
			String repositoryPathForWorkingCopy = getRepositoryPathForWorkingCopy(workingCopy); 
			calcLocalChange(change, workingCopy, repositoryPathForWorkingCopy, null, changeStoreDir);
		}
		
		return change;
	}
	
	/**
	 * Adds one working copy's edits to change, or one external's when external is non-null. It
	 * works in three passes over svn status output: reject conflicts and split out copied roots,
	 * expand copied trees, then copy files into changeStoreDir and record their paths.
	 */
	private void calcLocalChange(LocalChange change, final File workingCopy, 
			String workingCopyRepoPath, String external, File changeStoreDir) {
		Commandline cmdline = repository.buildSvnCmd();

		cmdline.addArgLine("status");
		if (external == null)
			cmdline.addArgValue(".");
		else
			cmdline.addArgValue(external);
		cmdline.addArgValue("--no-ignore").addArgValue("--non-interactive");
		if (repository.isSupportTrustServerCert())
			cmdline.addArgValue("--trust-server-cert");
		
		// Externals are always ignored while statusing an external, so the nested run reports no
		// further externals and the recursion goes only one level deep.
		if (repository.isIgnoreExternals() || external != null)
			cmdline.addArgValue("--ignore-externals");
		
		final List<String> outputs = new ArrayList<>();
		final List<String> externals = new ArrayList<>();
		
		cmdline.execute(workingCopy, new LineConsumer() {

			@Override
			public void consume(String line) {
				Context.getLogger().debug(line);
				// Status lines keep flags in columns 0 to 6 and the path after them, so shorter
				// lines carry no entry.
				if (line.length() >= 7) {
					char action = line.charAt(0);
				
					// Only these item states are kept, and a line whose path is absolute is
					// dropped.
					if (action == 'C' || action == '!' || action == '~' || action == '?'
							|| action == 'D' || action == 'M' || action == 'A' || action == 'I'
							|| action == 'R') {
						String entryPath = line.substring(7).trim();
						if (!new File(entryPath).isAbsolute()) 
							outputs.add(StringUtils.replace(line, "\\", "/"));
					} 
				}
				
				if (line.startsWith("Performing status on external item at")) 
					externals.add(StringUtils.replace(StringUtils.substringBeforeLast(StringUtils.substringAfter(line, "'"), "'"), "\\", "/"));
			}
			
		}, new LineConsumer.WarnLogger()).checkReturnCode();
		
		Set<String> excludedHistoryChildPaths = new HashSet<>();
		List<String> historyPaths = new ArrayList<>();
		for (Iterator<String> it = outputs.iterator(); it.hasNext();) {
			String line = it.next();
			String entryPath = line.substring(7).trim();
			
			char action = line.charAt(0);
			// Column 3 holds '+' when the item is scheduled with history, that is, added as a
			// copy.
			boolean isHistory = line.charAt(3) == '+';
			
			// Column 6 holds 'C' for a tree conflict, which is checked before the item state.
			if (line.charAt(6) == 'C')
				throw new QuickbuildException("Failed to collect local change as tree conflict is found for path '"
						+ new File(workingCopy, entryPath).getAbsolutePath() + "'.");
			
			// Conflicted, missing and obstructed items each abort the whole collection with an
			// exception naming the absolute path.
			if (action == 'C') {
				throw new QuickbuildException("Failed to collect local change as conflict is found for path '"
						+ new File(workingCopy, entryPath).getAbsolutePath() + "'.");
			} else if (action == '!') {
				throw new QuickbuildException("Failed to collect local change as item is missing for path '"
						+ new File(workingCopy, entryPath).getAbsolutePath() + "'.");
			} else if (action == '~') {
				throw new QuickbuildException("Failed to collect local change as obstructed item is found for path '"
						+ new File(workingCopy, entryPath).getAbsolutePath() + "'.");
			} else if (action == '?' || action == 'D' || action == 'I' || action == 'M' 
					|| action =='R' || (action == 'A' && !isHistory)) {
				// Paths svn reports itself are excluded from the history walk, so they are not
				// listed twice and their subtrees are skipped. Unversioned and ignored lines stay
				// in outputs, but the final switch ignores them, so such files are never sent.
				excludedHistoryChildPaths.add(entryPath);
			} else if (action == 'A' && isHistory) {
				// Copied roots leave outputs; addHistoryChildPaths later puts back an add line for
				// each root and for each file beneath it.
				historyPaths.add(entryPath);
				it.remove();
			}
		}
		
		FileUtils.sortPaths(historyPaths);
		
		/*
		 * Normalize history paths in case some paths are children of others so 
		 * that we can only use top history paths for later charge calculation.
		 * In addition, the top history paths are essential for later calculation 
		 * for change type detection.
		 */
		List<String> normalizedHistoryPaths = new ArrayList<>();
		String previousHistoryPath = null;
		for (String historyPath: historyPaths) {
			// Only the last kept path is compared, which needs each parent sorted ahead of its
			// children: ["a", "a/b", "c"] keeps "a" and "c".
			if (previousHistoryPath != null && FileUtils.getRelativePath(historyPath, previousHistoryPath) != null)
				continue;
			
			normalizedHistoryPaths.add(historyPath);
			previousHistoryPath = historyPath;
		}
		
		for (String historyPath: normalizedHistoryPaths) { 
			addHistoryChildPaths(workingCopy, historyPath, 
					outputs, excludedHistoryChildPaths);
		}
		
		for (String line: outputs) {
			String entryPath = line.substring(7).trim();
			// Entry paths are relative to the working copy, so "/trunk" plus "src/A.java" gives
			// "/trunk/src/A.java", which also places the copy under changeStoreDir.
			String entryRepositoryPath = workingCopyRepoPath + "/" + entryPath;
			File entryFile = new File(workingCopy, entryPath);
			File entryFileInStore = new File(changeStoreDir, entryRepositoryPath);
			
			char action = line.charAt(0);
			switch (action) {
			case 'D':
				// Deletions inside a copied tree are not recorded, because the history walk
				// already leaves the deleted path out of that tree's adds.
				if (entryFileInStore != null 
						&& !isCoveredByHistory(normalizedHistoryPaths, entryPath)) {
					change.getDeletePaths().add(entryRepositoryPath);
				}
				break;
			case 'M':
			case 'R':
				if (entryFileInStore != null) {
					// A modified or replaced entry must be a regular file; a directory fails this
					// validation.
					Validate.isTrue(entryFile.isFile());
					FileUtils.copyFile(entryFile, entryFileInStore);
					// Inside a copied tree the file is new to the repository, so it is recorded as
					// an add, not a modify.
					if (isCoveredByHistory(normalizedHistoryPaths, entryPath)) {
						change.getAddPaths().add(entryRepositoryPath);
					} else {
						change.getModifyPaths().add(entryRepositoryPath);
						if (external != null) {
							// Modified files inside an external get a ".qbprev" marker file next to them.
							FileUtils.createFile(new File(entryFileInStore.getAbsolutePath() + ".qbprev"));
						}
					}
				}
				break;
			case 'A':
				if (entryFileInStore != null) {
					// An added directory is recreated empty in the store; anything inside it comes
					// from its own add lines.
					if (entryFile.isFile()) 
						FileUtils.copyFile(entryFile, entryFileInStore);
					else 
						FileUtils.createDir(entryFileInStore);
					change.getAddPaths().add(entryRepositoryPath);
				} 
				break;
			}
		}
		
		/*
		 * Similar to commit change, we parse external paths from status output
		 * and call this function recursively to collect local change inside 
		 * them. 
		 */
		for (String each: externals)
			calcLocalChange(change, workingCopy, workingCopyRepoPath, each, changeStoreDir);
	}
	
	/**
	 * Appends an add line for historyPath and, for a directory, for each descendant except .svn
	 * folders. It stops at any path svn reported itself, skipping that path's whole subtree. The
	 * "A" plus seven spaces prefix places the path where substring(7) reads it.
	 */
	private void addHistoryChildPaths(File workingCopy, String historyPath, List<String> addTo, 
			Set<String> exludedHistoryChildPaths) {
		if (!exludedHistoryChildPaths.contains(historyPath)) {
			addTo.add("A       " + historyPath);
			
			File historyFile = new File(workingCopy, historyPath);
			if (historyFile.isDirectory()) {
				for (File childFile: historyFile.listFiles()) {
					if (!childFile.getName().equals(".svn"))
						addHistoryChildPaths(workingCopy, historyPath + "/" + childFile.getName(), 
								addTo, exludedHistoryChildPaths);
				}
			}
		}
	}
	
	private String getRepositoryPathForWorkingCopy(File workingCopy) {
		Commandline cmdline = repository.buildSvnCmd()
				.addArgValue("info").addArgValue(workingCopy.getAbsolutePath());
		repository.addAuthenticationSwitches(cmdline, getUserName()!=null?getUserName():repository.getUserName(), 
				getPassword()!=null?getPassword():repository.getPassword());
		cmdline.addArgValue("--non-interactive");
		if (repository.isSupportTrustServerCert())
			cmdline.addArgValue("--trust-server-cert");
		
		cmdline.addArgValue("--xml");
		final StringBuffer buffer = new StringBuffer();
		
		// Output is read as UTF-8 and rejoined with newlines so the whole XML document can be
		// parsed at once.
		cmdline.execute(new LineConsumer("UTF-8") {

			@Override
			public void consume(String line) {
				Context.getLogger().debug(line);
				buffer.append(line).append("\n");
			}
			
		}, new LineConsumer.WarnLogger()).checkReturnCode();
		
		SAXReader reader = new SAXReader();
		try {
			// DOCTYPE declarations are rejected, so the parser reads only plain XML.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = reader.read(new StringReader(buffer.toString()));
			// svn info wraps the working copy's data in an entry element; without it the path
			// cannot be resolved.
			Element entryElement = doc.getRootElement().element("entry");
			if (entryElement != null) {
				String workingCopyRootUrl = repository.decodeUrl(entryElement.element("repository").elementText("root"));
				String workingCopyUrl = repository.decodeUrl(entryElement.elementText("url"));
				return workingCopyUrl.substring(workingCopyRootUrl.length());
			} else {
				throw new QuickbuildException("Can not find entry element for information of working copy '"
						+ workingCopy.getAbsolutePath() + "'");
			}
		} catch (Exception e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
	}
	
	/**
	 * True when path equals or lies under any history path, judged by getRelativePath returning
	 * non-null; getCheckoutFile uses the same test.
	 */
	private boolean isCoveredByHistory(List<String> historyPaths, String path) {
		for (String historyPath: historyPaths) {
			if (FileUtils.getRelativePath(path, historyPath) != null)
				return true;
		}
		return false;
	}
	
	@ScriptApi
	public SvnRepository getRepository() {
		return repository;
	}

}
