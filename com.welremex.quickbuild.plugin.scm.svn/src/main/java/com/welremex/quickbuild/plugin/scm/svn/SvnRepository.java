/*
 * Connects the build system to a Subversion repository by running the svn command-line client and
 * parsing its output, most of it requested as XML and read with dom4j. The editable properties set
 * the url, credentials, revision, destination directory and checkout flags. Every command starts
 * from buildSvnCmd, and most add credentials through addAuthenticationSwitches, which also masks
 * the password in logs. getHeadRevision resolves the revision to build, and checkoutByRevision
 * runs checkout, switch or export for it. After a working-copy checkout, the externals are
 * recorded so the next build can report their changes and remove stale external directories.
 * Changes, revision info, labels and quiet-period checks each run their own svn command against
 * the configured url or the repository root cached in normalizedUrls.
 */
package com.welremex.quickbuild.plugin.scm.svn;

import static com.welremex.quickbuild.util.Constants.LINE_SEPARATOR;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Advanced;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.Commandline.ExecuteResult;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.execution.LineConsumer.DebugLogger;
import com.welremex.quickbuild.execution.LineConsumer.InfoLogger;
import com.welremex.quickbuild.execution.LineConsumer.NoOp;
import com.welremex.quickbuild.execution.LineConsumer.WarnLogger;
import com.welremex.quickbuild.execution.SecretMasker;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.Modification;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.repositorysupport.RevisionInfo;
import com.welremex.quickbuild.repositorysupport.SourceViewSupport;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.Pair;
import com.welremex.quickbuild.util.StringUtils;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.hibernate.validator.constraints.NotEmpty;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@Editable(name= "Subversion", 
		description="Configure a Subversion repository here. " +
				"By default, QuickBuild executes \"svn\" to checkout from the " +
				"repository, and expects this file to be on the system path. " +
				"If not, you will need to specify path to this " +
				"file by configuring the Subversion plugin through the plugin " +
				"management page." +
				"<br><br>" +
				"<strong>NOTE:</strong> QuickBuild does not work with cygwin " +
				"Subversion binary, please use a native Windows subversion " +
				"binary if you check out code on Windows platform.")
@ScriptApi
public class SvnRepository extends Repository<SvnRevision> {
	private static final long serialVersionUID = 1L;

	/**
	 * Formats dates in UTC for svn's {date} revision syntax, as used by isQuietSince.
	 */
	private static final DateTimeFormatter INPUT_DATETIME_FORMATTER = DateTimeFormat
			.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(DateTimeZone.UTC);

	/**
	 * Parses svn log dates after they are cut to millisecond precision; UTC keeps them aligned
	 * with the Z suffix svn writes.
	 */
	private static final DateTimeFormatter OUTPUT_DATETIME_FORMATTER = DateTimeFormat
			.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")
			.withZone(DateTimeZone.UTC);
	
	private String url;
	
	private String destPath;
	
	private String userName;
	
	private String password;
	
	private String buildRevision;
	
	/**
	 * Checkout is recursive unless turned off; migrate1 writes the same default into older stored
	 * settings.
	 */
	private boolean recursive = true;
	
	private boolean exportMode;
	
	private boolean ignoreExternals;
	
	private String labelUrl;
	
	private SvnProofBuildSupport proofBuildSupport;
	
	/**
	 * Cache of the repository root (first) and the checked-out url (second), filled by
	 * getNormalizedUrls and refreshed by getHeadRevision. It is excluded from XStream
	 * serialization, so a deserialized instance asks svn again.
	 */
	@XStreamOmitField
	private Pair<String, String> normalizedUrls;
	
	@Editable(order=1000, 
			name="Url to Checkout", 
			description="Specify the repository url to checkout, for example:" +
					"<em>svn://scm-host/home/svn/repository/myproject/trunk</em>" +
					", <em>http://scm-host/repository/myproject/branches/2.0</em>" +
					".<br><strong>NOTE:</strong> If you are using <em>https://</em> or <em>svn+ssh://</em> schema, " +
					"you should make sure that svn server certificate has been accepted permanently by your build machine " +
					"for the same user account the QuickBuild process is running as")
	@NotEmpty
	@ScriptApi("Get Subversion URL to checkout from.")
	@Scriptable
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	
	@Editable(order=1002, description="Optionally specify the user who has permission to access the above url")
	@ScriptApi("Get user name to access the repository.")
	@Scriptable
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Editable(order=1004, description="Specify password of the above user")
	@Password
	@ScriptApi("Get password to access the repository. Null if not specified.")
	@Scriptable
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Editable(order=1006, name="Revision to Build",
			description="Optionally specify the revision to build against. " +
					"You may also specify date here as long as it is surrounded " +
					"with { and }. Refer to Subversion revision spec for more" +
					" details. If not specified, " +
					"the head revision of the above url will be checked out.")
	@ScriptApi("Get specified revision to build against. Null if build against head revision.")
	@Scriptable
	public String getBuildRevision() {
		return buildRevision;
	}

	public void setBuildRevision(String revision) {
		this.buildRevision = revision;
	}

	@Editable(order=1008, description="Whether or not to checkout specified url recursively.")
	@ScriptApi("Whether or not to checkout specified url recursively.")
	@Advanced
	public boolean isRecursive() {
		return recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	@Editable(order=1010, name="Destination Path",
			description="Specify the destination path to which contents in the above url will be retrieved into. This " +
					"path is relative to the running configuration's workspace. If left empty, the workspace " +
					"directory itself will be used to put checked out contents.")
	@ScriptApi("Get destination path to put checked out files. Null if workspace directory is used.")
	@Scriptable
	public String getDestPath() {
		return destPath;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}

	@Editable(order=1030, name="Use Export Mode?", description="Specifies whether or not to retrieve code from Subversion " +
			"repository using export mode. When use export mode, the full source tree can be retrieved very fast," +
			" however, it can not incremently update the working directory. The full source tree need to be" +
			" retrieved for each build even if a single source file has been changed since last build.")
	@ScriptApi("Whether or not the export mode is used for code checkout.")
	@Advanced
    public boolean isExportMode() {
		return exportMode;
	}
	
	public void setExportMode(boolean exportMode) {
		this.exportMode = exportMode;
	}

	@Editable(order=1040, name="Ignore Externals?", description="Specifies whether or not to ignore external definitions when checkout from the repository.")
	@ScriptApi("Whether or not to ignore externals when checkout.")
	@Advanced
	public boolean isIgnoreExternals() {
		return ignoreExternals;
	}

	public void setIgnoreExternals(boolean ignoreExternals) {
		this.ignoreExternals = ignoreExternals;
	}
	
	@Editable(order=1050, name="Url to Label as", 
			description="Optionally specify the destination url if this repository is to be labeled. " +
					"The checkout url will be copied to this url when the label step " +
					"is executed against this repository. For example:" +
					"<em>svn://buildmachine/home/svn/repository/myproject/tags/{0}</em>" +
					", <em>http://buildmachine/repository/myproject/tags/{0}</em>. " +
					"Here <em>{0}</em> will be replaced by the actual label.")
	@Scriptable
	@ScriptApi("Get url to label as.")
	public String getLabelUrl() {
		return labelUrl;
	}

	public void setLabelUrl(String labelUrl) {
		this.labelUrl = labelUrl;
	}	
	
	@Override
	@Editable(order=1055, description="Check this to enable proof build for this repository")
	@ScriptApi("Get proof build support object. Null if proof build support is not enabled.")
	@Advanced
	public SvnProofBuildSupport getProofBuildSupport() {
		return proofBuildSupport;
	}

	public void setProofBuildSupport(SvnProofBuildSupport proofBuildSupport) {
		this.proofBuildSupport = proofBuildSupport;
	}

	@Override
	@ScriptApi("Get revision of this repository.")
	public SvnRevision getRevision() {
		return super.getRevision();
	}

	/**
	 * Lazily runs svn info --xml on the configured url and caches the root and url, both with %20
	 * decoded; later calls return the cache without contacting the server. Callers strip the root
	 * from the url to get the checkout path inside the repository.
	 */
	Pair<String, String> getNormalizedUrls() {
		if (normalizedUrls == null) {
			Pair<String, String> urls = new Pair<String, String>();
			
			Commandline cmdline = buildSvnCmd()
					.addArgValue("info")
					.addArgValue(getUrl());
			
			addAuthenticationSwitches(cmdline, getUserName(), getPassword());

			cmdline.addArgValue("--non-interactive");
			
			cmdline.addArgValue("--xml");
			
			final StringBuffer buffer = new StringBuffer();
			// The third argument is fed to the process's standard input as answers to prompts.
			// Each output line is appended with a newline, so the buffer parses as one XML
			// document.
			ExecuteResult result = cmdline.execute(new LineConsumer("UTF-8"){

				@Override
				public void consume(String line) {
					Context.getLogger().debug(line);
					buffer.append(line).append("\n");
				}
				
			}, 
			new WarnLogger(),
			"p" + LINE_SEPARATOR + "yes" + LINE_SEPARATOR);
			
			
			// A failing svn run is reported by its return code here, before any attempt to parse
			// partial output.
			result.checkReturnCode();
			
			SAXReader reader = new SAXReader();
			try {
				Document doc = reader.read(new StringReader(buffer.toString()));
				
				Element entryElement = doc.getRootElement().element("entry");
				// A missing entry element means svn described nothing for the url, and that is
				// reported with the url.
				if (entryElement == null) {
					throw new QuickbuildException("Can not find entry element for information of url '" + getUrl() + "'.");
				}
				
				urls.setFirst(decodeUrl(entryElement.element("repository").element("root").getText())); 
				urls.setSecond(decodeUrl(entryElement.element("url").getText()));
				// The cache is assigned only after both values are set, so a parse failure leaves
				// it empty and the next call retries.
				normalizedUrls = urls;
			} catch (DocumentException e) {
				throw new RuntimeException(e);
			}
		}
		
		return normalizedUrls;
	}
	
	/**
	 * Reads the url a working-copy directory was checked out from, using svn info --xml on its
	 * absolute path. checkoutByRevision compares this with the configured url to choose between
	 * checkout and switch.
	 */
	private String getDirUrl(File dir) {
		Commandline cmdline = buildSvnCmd()
				.addArgValue("info")
				.addArgValue(dir.getAbsolutePath());
		
		addAuthenticationSwitches(cmdline, getUserName(), getPassword());

		cmdline.addArgValue("--non-interactive");
		
		cmdline.addArgValue("--xml");
		
		final StringBuffer buffer = new StringBuffer();
		ExecuteResult result = cmdline.execute(new LineConsumer("UTF-8"){

			@Override
			public void consume(String line) {
				Context.getLogger().debug(line);
				buffer.append(line).append("\n");
			}
			
		}, 
		new WarnLogger(),
		"p" + LINE_SEPARATOR + "yes" + LINE_SEPARATOR);
		
		
		result.checkReturnCode();
		
		SAXReader reader = new SAXReader();
		try {
			Document doc = reader.read(new StringReader(buffer.toString()));
			
			Element entryElement = doc.getRootElement().element("entry");
			if (entryElement == null) {
				throw new QuickbuildException("Can not find entry element for information of url '" + getUrl() + "'.");
			}
			
			return decodeUrl(entryElement.element("url").getText());
		} catch (DocumentException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Uses the executable path from the plugin settings. When none is set, it falls back to plain
	 * "svn" found on the system path.
	 */
	Commandline buildSvnCmd() {
		Commandline cmdLine = new Commandline();
		String svnExe = ((SvnSetting) getPlugin().getSetting(true)).getSvnExecutablePath();
		if(svnExe == null) // use default executable
			svnExe = "svn";
		cmdLine.setExecutable(svnExe);
		return cmdLine;
	}
	
	/**
	 * Adds --quiet whenever info logging is off, so svn's per-file output is suppressed.
	 */
	void addLogLevelSwitches(Commandline cmdLine) {
		if (!Context.getLogger().isInfoEnabled())
			cmdLine.createArgument().setValue("--quiet");				
	}
	
	/**
	 * Adds credentials only when a user name is given. With a password, a secret masker replaces
	 * "--password" plus quoteIfNecessary(password) in logged messages with asterisks. Without a
	 * password, an explicit empty quoted value is passed instead.
	 */
	void addAuthenticationSwitches(Commandline cmdline, String userName, final String password) {
		if(userName != null) {
			cmdline.addArgValue("--username").addArgValue(userName);
			if (password != null) {
				cmdline.addArgValue("--password")
						.addArgValue(password);
				cmdline.setSecretMasker(new SecretMasker() {
					
					@Override
					public String mask(String message) {
						return StringUtils.replace(message, 
								"--password " + quoteIfNecessary(password), 
								"--password ******");
					}
				});
			} else {
				cmdline.addArgValue("--password");
				cmdline.addArgValue("\"\"");
			}
		}
	}
	
	/**
	 * Retrieves the configured url at the given revision into getDestDir, with the workspace as
	 * the working directory. In working-copy mode it then scans externals, compares them with
	 * those saved by the previous build, amends the recorded changes and deletes directories left
	 * by externals that are gone. Export mode does none of this.
	 */
	@Override
	protected void checkoutByRevision(SvnRevision revision) {
		File workingDir = Context.getConfiguration().getWorkspaceDir();
		
		File destDir = getDestDir();
		Context.getLogger().info("Checking out (url: {}, to: {}, revision: {})", getUrl(), destDir.getAbsolutePath(), revision.toString());

		String url = getUrl();
		String svnCommand = "checkout";
		/*
		 * If the destination directory was previously checked out from 
		 * another url, use the switch command instead of checkout.
		 */
		if (new File(destDir, ".svn").exists()) {
			String destDirUrl = getDirUrl(destDir);
			// Trailing slashes are dropped from the configured url before comparing. A configured
			// url ending in "/trunk/" therefore matches a working copy whose url ends in "/trunk",
			// and checkout is kept.
			if (!StringUtils.stripEnd(url, "/").equals(destDirUrl)) {
				svnCommand = "switch";
				Context.getLogger().info("Detected change in URL (from: {}, to: {}), using switch command.", destDirUrl, url);
			}		
		}
		
		if (!isExportMode()) {
			Commandline cmdline = buildSvnCmd()
					.addArgValue(svnCommand)
					.addArgValue(url)
					.addArgValue(destDir.getAbsolutePath())
					.addArgValue("--non-interactive");
			
			addLogLevelSwitches(cmdline);
			addAuthenticationSwitches(cmdline, getUserName(), getPassword());
			// -N limits the command to the top directory when recursive is off.
			if (!isRecursive()) 
				cmdline.addArgValue("-N");
			if (isIgnoreExternals()) 
				cmdline.addArgValue("--ignore-externals");
			cmdline.addArgLine("-r " + revision);
			
			// A one-element array lets the anonymous consumer set a flag that the enclosing method
			// reads after execute returns.
			final boolean[] conflictsFound = new boolean[]{false};
			
			ExecuteResult result = cmdline.execute(workingDir, new LineConsumer(){

				@Override
				public void consume(String line) {
					if (line.contains("Summary of conflicts:") 
							|| line.contains("Tree conflicts:") 
							|| line.contains("Text conflicts:")) {
						Context.getLogger().error(line);
						conflictsFound[0] = true;
					} else {
						Context.getLogger().debug(line);
					}
				}
				
			}, new WarnLogger());
			// Conflicts are checked before the return code, so they raise their own error even
			// when svn exits with 0.
			if (conflictsFound[0])
				throw new QuickbuildException("Conflicts found.");
			if (result.getReturnCode() != 0)
				throw result.buildException();

			if (!isIgnoreExternals()) {
				final List<String> untrackedPaths = new ArrayList<>();
				final List<String> externalPaths = new ArrayList<>();
				
				// clearArgs keeps the executable, so the same command object is reused. Status
				// runs inside destDir, so the reported paths are relative to it.
				cmdline.clearArgs().addArgValue("status");
				cmdline.execute(destDir, 
						new LineConsumer(){

					@Override
					public void consume(String line) {
						Context.getLogger().debug(line);
						
						if (line.startsWith("Performing status on external item at")) {
							// The external path is the text between the first and last single
							// quote, with backslashes turned into slashes and a leading slash
							// added, so 'lib\ext' yields "/lib/ext". Untracked "?" lines get the
							// same treatment, so both lists can later be compared by string
							// equality.
							String externalPath = StringUtils.replace(StringUtils.substringBeforeLast(StringUtils.substringAfter(line, "'"), "'"), "\\", "/");							
							if (!externalPath.startsWith("/"))
								externalPath = "/" + externalPath;
							externalPaths.add(externalPath);
						} else if (line.startsWith("?")) {
							String untrackedPath = StringUtils.replace(line.substring(1).trim(), "\\", "/");							
							if (!untrackedPath.startsWith("/"))
								untrackedPath = "/" + untrackedPath;
							untrackedPaths.add(untrackedPath);
						}
					}
					
				}, new WarnLogger())
					.checkReturnCode();

				// Runs one svn info per external directory, reading its URL and Last Changed Rev
				// lines from the plain-text output.
				final List<ExternalInfo> externals = new ArrayList<>();
				for (final String externalPath: externalPaths) {
					final ExternalInfo external = new ExternalInfo();
					external.setCheckoutPath(externalPath);
					
					File externalDir = new File(destDir, externalPath);
					cmdline.clearArgs().addArgValue("info");
					cmdline.execute(externalDir, 
							new LineConsumer(){

						@Override
						public void consume(String line) {
							Context.getLogger().debug(line);
							
							if (line.startsWith("URL: ")) 
								external.setUrl(line.substring("URL: ".length()));
							else if (line.startsWith("Last Changed Rev: ")) 
								external.setRevision(line.substring("Last Changed Rev: ".length()));
						}
						
					}, new WarnLogger())
						.checkReturnCode();
					
					externals.add(external);
				}
				
				for (ExternalInfo external: externals) {
					// An external pinned under /tags/ is redirected to trunk when that url exists:
					// ".../lib/tags/1.2/src" becomes ".../lib/trunk/src", dropping the tag
					// segment. The trunk url is probed with svn info and is used only if that
					// command returns 0.
					if (external.getUrl().contains("/tags/")) {
						String before = StringUtils.substringBefore(external.getUrl(), "/tags/");
						String after = StringUtils.substringAfter(external.getUrl(), "/tags/");
						after = StringUtils.substringAfter(after, "/");
						String revisedUrl = before + "/trunk/" + after;
						cmdline.clearArgs();
						addAuthenticationSwitches(cmdline, getUserName(), getPassword());
						cmdline.addArgValue("info");
						cmdline.addArgValue("--non-interactive");
						cmdline.addArgValue(revisedUrl);
						
						result = cmdline.execute(new DebugLogger(), new WarnLogger());
						if (result.getReturnCode() == 0) 
							external.setUrl(revisedUrl);
					}
				}
				
				@SuppressWarnings("unchecked")
				List<ExternalInfo> previousExternals = (List<ExternalInfo>) Quickbuild.getServerService().getPreviousRepositoryRuntimeCustomData(getBuild().getId(), getName());
				if (previousExternals != null) {
					if (Context.getConfiguration().isRecordSCMChanges()) 
						amendChanges(getChanges(), externals, previousExternals);
					
					// An untracked path equal to a previous external's checkout path is left over
					// from an external that is no longer defined. It is removed as a file or as a
					// directory.
					for (String untrackedPath: untrackedPaths) {
						for (ExternalInfo previousExternal: previousExternals) {
							if (untrackedPath.equals(previousExternal.getCheckoutPath())) {
								File untrackedFile = new File(destDir, untrackedPath);
								if (untrackedFile.isFile()) 
									FileUtils.deleteFile(untrackedFile);
								else
									FileUtils.deleteDir(untrackedFile);
							}
						}
					}
				}
				
				// The current externals are stored both on the runtime and on the server, where
				// they serve as the previous externals for the next build.
				getRuntime().setCustomData(externals);
				Quickbuild.getServerService().saveRepositoryRuntimeCustomData(getBuild().getId(), getName(), getRuntime().getCustomData());
			}
		} else {
			// Export writes an unversioned tree. --force lets it write into an existing
			// destination, and no externals bookkeeping follows.
			Commandline cmdline = buildSvnCmd()
					.addArgValue("export")
					.addArgValue(getUrl())
					.addArgValue(destDir.getAbsolutePath())
					.addArgValue("--non-interactive");
			
			addLogLevelSwitches(cmdline);
			addAuthenticationSwitches(cmdline, getUserName(), getPassword());
			if (!isRecursive())
				cmdline.addArgValue("-N");
			if (isIgnoreExternals())
				cmdline.addArgValue("--ignore-externals");
			cmdline.addArgValue("--force").addArgLine("-r " + revision);
			
			cmdline.execute(workingDir, new DebugLogger(), new WarnLogger())
					.checkReturnCode();
		}
	}

	/**
	 * Appends changes made inside externals whose url is the same in both lists, over the range
	 * from the previous external's Last Changed Rev to the current one. The changes are fetched
	 * through a temporary repository that carries the same credentials and ignores externals. If
	 * any changeset id already contains ":", the list was amended before and is left untouched.
	 */
	protected void amendChanges(List<Changeset> changes, Object customData, Object sinceCustomData) {
		List<ExternalInfo> externals = (List<ExternalInfo>) customData; 
		List<ExternalInfo> sinceExternals = (List<ExternalInfo>) sinceCustomData;

		boolean hasExternalChanges = false;
		for (Changeset each: changes) {
			if (each.getId().contains(":")) {
				hasExternalChanges = true;
				break;
			}
		}
		
		if (!hasExternalChanges) {
			for (ExternalInfo external: externals) {
				for (ExternalInfo previousExternal: sinceExternals) {
					 if (previousExternal.getUrl().equals(external.getUrl())) {
						 SvnRepository externalRepo = new SvnRepository();
						 externalRepo.setUrl(external.getUrl());
						 externalRepo.setUserName(getUserName());
						 externalRepo.setPassword(getPassword());
						 externalRepo.setIgnoreExternals(true);
						 
						 List<Changeset> externalChanges = externalRepo.getChangesBetween(new SvnRevision(previousExternal.getRevision()), new SvnRevision(external.getRevision()));

						 // This is the external's own path below its repository root, which is
						 // stripped from each modification path.
						 String checkoutPath = externalRepo.getNormalizedUrls().getSecond().substring(externalRepo.getNormalizedUrls().getFirst().length());
						 for (Changeset change: externalChanges) {
							 for (Modification modification: change.getModifications()) {
								 // Each path is rebuilt as this repository's checkout path, then
								 // the external's checkout path, then the path inside the
								 // external. With checkout path "/proj/trunk", the external at
								 // "/lib" and an external url path of "/ext/trunk", the path
								 // "/ext/trunk/a.c" becomes "/proj/trunk/lib/a.c".
								 String relativePath = modification.getPath().substring(checkoutPath.length());
								 if (relativePath.length() > 0 && relativePath.charAt(0) != '/')
									 relativePath = "/" + relativePath;
								 relativePath = external.getCheckoutPath() + relativePath;
								 relativePath = getNormalizedUrls().getSecond().substring(getNormalizedUrls().getFirst().length()) + relativePath;
								 modification.setPath(relativePath);
							 }
							 
							 // Prefixing ids with the external path and ":" keeps them apart from
							 // this repository's revision numbers, as in "/lib:57", and marks the
							 // list as already amended.
							 change.setId(external.getCheckoutPath() + ":" + change.getId());
						 }
						 
						 changes.addAll(externalChanges);
					 }
				}
			}
		}
	}
	
	/**
	 * Resolves destPath against the workspace directory of the current configuration. Checkout,
	 * switch detection and export all target this directory.
	 */
	public File getDestDir() {
		return FileUtils.resolvePath(Context.getConfiguration().getWorkspaceDir(), getDestPath());
	}
	
	@Override
	protected RevisionInfo getRevisionInfo(SvnRevision revision) {
		Commandline cmdline = buildSvnCmd()
				.addArgValue("log")
				.addArgValue(getNormalizedUrls().getFirst())
				.addArgValue("--non-interactive");
		
		addAuthenticationSwitches(cmdline, getUserName(), getPassword());
		cmdline.addArgLine("--xml -r");
		cmdline.addArgValue(revision.toString());
		
		final StringBuffer buffer = new StringBuffer();
		cmdline.execute(new LineConsumer("UTF-8"){

			@Override
			public void consume(String line) {
				Context.getLogger().debug(line);
				buffer.append(line).append("\n");
			}
			
		}, new WarnLogger())
			.checkReturnCode();
		
			RevisionInfo revInfo = new RevisionInfo();
		
		SAXReader reader = new SAXReader();
		try {
			Document doc = reader.read(new StringReader(buffer.toString()));
			Element logEntry = doc.getRootElement().element("logentry");
			Element authorElement = logEntry.element("author");
			if (authorElement != null)
				revInfo.setCommitter(authorElement.getText());
			
			String comment = logEntry.element("msg").getText();
			if (StringUtils.isNotBlank(comment)) {
				revInfo.setComment(comment);
			}
			
			return revInfo;
		} catch (DocumentException e) {
			throw new RuntimeException(e);
		}		
	}

	@Override
	protected SvnRevision getHeadRevision() {
		// A buildRevision that is unset, or a date wrapped in braces, is resolved to a number
		// through svn info --xml, which also refreshes the cached root and url. Any other value is
		// returned as given, without contacting the server.
		String buildRevision = getBuildRevision();
		if (buildRevision == null || buildRevision.startsWith("{") && buildRevision.endsWith("}")) {
			Commandline cmdline = buildSvnCmd()
					.addArgValue("info")
					.addArgValue(getUrl());
	
			addAuthenticationSwitches(cmdline, getUserName(), getPassword());
	
			cmdline.addArgValue("--non-interactive");
	
			// Passing the date spec to -r makes info describe the repository at that date instead
			// of at head.
			if (buildRevision != null)
				cmdline.addArgValue("-r").addArgValue(buildRevision);
	
			cmdline.addArgValue("--xml");
	
			final StringBuffer buffer = new StringBuffer();
			cmdline.execute(
					new LineConsumer("UTF-8") {
	
						@Override
						public void consume(String line) {
							Context.getLogger().debug(line);
							buffer.append(line).append("\n");
						}
	
					},
					new WarnLogger(),
					"p" + LINE_SEPARATOR + "yes" + LINE_SEPARATOR)
					.checkReturnCode();
	
			SAXReader reader = new SAXReader();
			try {
				Document doc = reader.read(new StringReader(buffer.toString()));
	
				Element entryElement = doc.getRootElement().element("entry");
				if (entryElement == null) {
					throw new QuickbuildException("Can not find entry element for information of url '" + getUrl() + "'.");
				}
	
				normalizedUrls = new Pair<String, String>();
				normalizedUrls.setFirst(decodeUrl(entryElement.element("repository").element("root").getText()));
				normalizedUrls.setSecond(decodeUrl(entryElement.element("url").getText()));
	
				Attribute revisionAttrib = entryElement.attribute("revision");
				if (revisionAttrib == null) {
					throw new QuickbuildException("Can not find revision attribute inside the entry element.");
				}
				return new SvnRevision(revisionAttrib.getValue());
			} catch (DocumentException e) {
				throw new RuntimeException(e);
			}
		} else {
			return new SvnRevision(buildRevision);
		}
	}

	/**
	 * Copies the configured url at the given revision to the label url, with "{0}" replaced by the
	 * label and trailing slashes removed. An existing target is deleted first, and missing parent
	 * directories are created top-down, each step committed with the given comment.
	 */
	@Override
	protected void labelOnRevision(SvnRevision revision, String label, String comment) {
		Context.getLogger().info("Creating label (url: {}, revision: {}, label: {})", getUrl(), revision.toString(), label);
		File workingDir = Context.getConfiguration().getWorkspaceDir();
		if (getLabelUrl() == null)
			throw new QuickbuildException("The property 'Url to Label as' needs to be defined in order to create label on this repository");
		String destUrl = StringUtils.stripEnd(StringUtils.replace(getLabelUrl(), "{0}", label), "/");
		
		Commandline cmdline = buildSvnCmd();
		cmdline.addArgValue("list")
			   .addArgValue(destUrl)
			   .addArgValue("--non-interactive");
		
		addAuthenticationSwitches(cmdline, getUserName(), getPassword());
		
		// svn list exiting with 0 means the target exists. The "non-existent in that revision"
		// message is expected when it does not, so it is kept out of the warnings.
		ExecuteResult result = cmdline.execute(workingDir, new DebugLogger(), 
				new LineConsumer(){
			
			@Override
			public void consume(String line) {
				if (!line.endsWith("non-existent in that revision"))
					Context.getLogger().warn(line);
			}
			
		});
		
		if (result.getReturnCode() == 0) {
			Context.getLogger().warn("Destination url '" + destUrl + "' already exists, deleting...");
			cmdline.clearArgs().addArgValue("delete")
							   .addArgValue(destUrl)
							   .addArgValue("-m")
							   .addArgValue(comment)
							   .addArgValue("--non-interactive");
			
			addLogLevelSwitches(cmdline);			   
			addAuthenticationSwitches(cmdline, getUserName(), getPassword());
			cmdline.execute(workingDir, new NoOp(), new WarnLogger()).checkReturnCode();
		}
		
		// Walks up from the target's parent, probing each level with svn list until one exists or
		// no "/" remains, and collects the missing ones from the deepest upward. For target
		// ".../tags/rel/1" with "tags" and "tags/rel" absent, it collects ".../tags/rel" then
		// ".../tags". Reversing the list then creates ".../tags" first.
		List<String> missingParentUrls = new ArrayList<String>();
		Context.getLogger().debug("Checking missing path elements...");
		String parentUrl = StringUtils.substringBeforeLast(destUrl, "/");
		while (StringUtils.isNotBlank(parentUrl) && parentUrl.contains("/")) {
			cmdline.clearArgs().addArgValue("list")
				   .addArgValue(parentUrl)
				   .addArgValue("--non-interactive");
			
			addAuthenticationSwitches(cmdline, getUserName(), getPassword());
			
			LineConsumer debugLogger = new NoOp();
			result = cmdline.execute(workingDir, debugLogger, 
					new LineConsumer() {
				
				@Override
				public void consume(String line) {
					if (!line.endsWith("non-existent in that revision"))
						Context.getLogger().warn(line);
				}
				
			});
			
			if (result.getReturnCode() == 0)
				break;
			
			missingParentUrls.add(parentUrl);
			parentUrl = StringUtils.substringBeforeLast(parentUrl, "/");
		}
		
		Collections.reverse(missingParentUrls);
		
		for (String missingParentUrl: missingParentUrls)  {
			Context.getLogger().debug("Creating missing parent: " + missingParentUrl);
			
			cmdline.clearArgs().addArgValue("mkdir")
			   				   .addArgValue(missingParentUrl)
			   				   .addArgValue("-m")
		       				   .addArgValue(comment)
		       				   .addArgValue("--non-interactive");
			
			addLogLevelSwitches(cmdline);
			addAuthenticationSwitches(cmdline, getUserName(), getPassword());
			cmdline.execute(workingDir, new InfoLogger(), new WarnLogger());
		}
		
		cmdline.clearArgs().addArgValue("copy")
						   .addArgValue(getUrl())
						   .addArgValue(destUrl)
		       			   .addArgValue("-m")
		       			   .addArgValue(comment)
		       			   .addArgValue("--non-interactive");
		
		addLogLevelSwitches(cmdline);
		addAuthenticationSwitches(cmdline, getUserName(), getPassword());
		cmdline.addArgLine("-r " + revision);
		
		cmdline.execute(workingDir, new DebugLogger(), new WarnLogger())
			.checkReturnCode();
	}

	@Override
	protected List<Changeset> getChangesBetween(SvnRevision startRevision, SvnRevision endRevision) {
		List<Changeset> changes = new ArrayList<Changeset>();
		
		String url = getUrl();
		
		Commandline cmdline = buildSvnCmd()
				.addArgValue("log")
				.addArgValue(url)
				.addArgValue("--non-interactive");
		
		addAuthenticationSwitches(cmdline, getUserName(), getPassword());
		cmdline.addArgLine("-v --xml -r");
		cmdline.addArgValue(endRevision.toString() + ":" + startRevision.toString());
		
		final StringBuffer buffer = new StringBuffer();
		cmdline.execute(new LineConsumer("UTF-8"){

			@Override
			public void consume(String line) {
				Context.getLogger().debug(line);
				buffer.append(line).append("\n");
			}
			
		}, new WarnLogger())
			.checkReturnCode();
		
		// if too many changes, give up.
		if (buffer.length() > 10*1000*1000) {
			// In that case an empty list is returned without parsing, so callers see no changes
			// rather than an error.
			Context.getLogger().warn("Changesets can not be collected as there are too many of them.");
			return changes;
		}
		
		// This is the checkout url's path inside the repository, such as "/proj/trunk" when the
		// url is the root plus that path. Log paths are matched against it.
		String checkoutPath = getNormalizedUrls().getSecond().substring(getNormalizedUrls().getFirst().length());
		SAXReader reader = new SAXReader();
		try {
			Document doc = reader.read(new StringReader(buffer.toString()));
			for (Element logEntry: doc.getRootElement().elements("logentry")) {
				long revision = Long.parseLong(logEntry.attribute("revision").getText());
				if (revision > Long.parseLong(startRevision.getValue()) && revision <= Long.parseLong(endRevision.getValue())) {
					Changeset change = new Changeset();
					
					String dateString = logEntry.element("date").getText();
					// svn log dates carry microseconds. Cutting the three characters before "Z"
					// leaves milliseconds for the .SSS pattern, so ".123456Z" becomes ".123".
					Date revisionDate = OUTPUT_DATETIME_FORMATTER.parseDateTime(dateString.substring(0, dateString.indexOf('Z')-3)).toDate();
					change.setDate(revisionDate);
					change.setId(String.valueOf(revision));
					
					Element authorElement = logEntry.element("author");
					if (authorElement != null)
						change.setUser(authorElement.getText());

					String comment = logEntry.element("msg").getText();
					if (StringUtils.isNotBlank(comment)) {
						change.setComment(comment);
					}
					
					for (Element path: logEntry.element("paths").elements("path")) {
						String pathText = path.getText().trim();
						
						// path is not always under the url we are checking out, so skip
						if (!pathText.startsWith(checkoutPath))
							continue;
						
						String relativePath = pathText.substring(checkoutPath.length());
						// For example, "/src/a.c" gives two parts and is dropped when not
						// recursive, while "/a.c" gives one part and is kept.
						String[] parts = StringUtils.split(relativePath, "/");						

						// if not recursive, only consider direct children changes
						if (!isRecursive() && parts.length != 1)
							continue;
						
						Modification modification = new Modification();
						
						// A and D map to add and delete, and M and R both map to modify. Any other
						// action letter is logged, and the path is left out because its action
						// stays null.
						String actionText = path.attribute("action").getText();
						if (actionText.equals("A")) {
							modification.setAction(Modification.Action.ADD);
						} else if (actionText.equals("M") || actionText.equals("R")) {
							modification.setAction(Modification.Action.MODIFY);
						} else if (actionText.equals("D")) {
							modification.setAction(Modification.Action.DELETE);
						} else {
							Context.getLogger().warn("Unrecognized action: " + actionText);
						} 
						
						// The full repository path is stored, not the relative one.
						modification.setPath(pathText);
						modification.setEdition(change.getId());
						// The previous edition is the revision before this one. For revision 1 the
						// result 0 is not set, since nothing precedes it.
						long previsouRevision = Long.parseLong(change.getId())-1;
						if (previsouRevision != 0)
							modification.setPreviousEdition(String.valueOf(previsouRevision));
						if (modification.getAction() != null)						
							change.getModifications().add(modification);
					}

					// Revisions with no matching paths under the checkout url are dropped.
					if (!change.getModifications().isEmpty())
						changes.add(change);
				}
			}
			
			return changes;
		} catch (DocumentException e) {
			throw new RuntimeException(e);
		}		
	}
	
	/**
	 * Decodes only "%20" as a space; other percent escapes stay as svn printed them.
	 */
	String decodeUrl(String url) {
		return StringUtils.replace(url, "%20", " ");
	}
	
	@ScriptApi
	public SourceViewSupport<SvnRevision> getSourceViewSupport() {
		// Each call returns a new SvnSourceViewSupport bound to this repository.
		return new SvnSourceViewSupport(this);
	}
	
	/**
	 * Checks for commits after date by running svn log --xml over a UTC date range ending now. The
	 * range may include the revision current at the start date, so an entry counts only if its
	 * date, truncated to milliseconds as in getChangesBetween, is strictly after date.
	 */
	protected boolean isQuietSince(Date date) {
		String url = getUrl();
		
		Commandline cmdline = buildSvnCmd()
				.addArgValue("log")
				.addArgValue(url)
				.addArgValue("--non-interactive");
		
		addAuthenticationSwitches(cmdline, getUserName(), getPassword());
		cmdline.addArgLine("--xml -r")
			   .addArgValue("{" + INPUT_DATETIME_FORMATTER.print(new DateTime(date)) + "}:{" + INPUT_DATETIME_FORMATTER.print(new DateTime()) + "}");
		
		final StringBuffer buffer = new StringBuffer();
		cmdline.execute(new LineConsumer("UTF-8"){

			@Override
			public void consume(String line) {
				buffer.append(line).append("\n");
			}
			
		}, new WarnLogger())
			.checkReturnCode();
		
		SAXReader reader = new SAXReader();
		try {
			Document doc = reader.read(new StringReader(buffer.toString()));
			for (Object each: doc.getRootElement().elements("logentry")) {
				Element logEntry = (Element) each;
				String dateString = logEntry.element("date").getText();
				Date revisionDate = OUTPUT_DATETIME_FORMATTER.parseDateTime(dateString.substring(0, dateString.indexOf('Z')-3)).toDate();
				if (revisionDate.after(date))
					return false;
			}
			
			return true;
		} catch (DocumentException e) {
			throw new RuntimeException(e);
		}		
	}
	
	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		Element rootUrlElement = dom.getRootElement().element("rootUrl");
		if (rootUrlElement != null)
			rootUrlElement.detach();
		dom.getRootElement().addElement("recursive").setText("true");
	}
	
	@SuppressWarnings("unused")
	private void migrate2(VersionedDocument dom, Stack<Integer> versions) {
		Element revisionElement = dom.getRootElement().element("revision");
		if (revisionElement != null)
			revisionElement.setName("buildRevision");
	}

	@SuppressWarnings("unused")
	private void migrate3(VersionedDocument dom, Stack<Integer> versions) {
		if (versions.empty()) {
			versions.push(0);
			versions.push(0);
		}
	}

	@SuppressWarnings("unused")
	private void migrate4(VersionedDocument dom, Stack<Integer> versions) {
		Element proofBuildSupportElement = dom.getRootElement().element("proofBuildSupport");
		if (proofBuildSupportElement != null) {
			proofBuildSupportElement.addElement("proofCondition").addAttribute("class", "com.welremex.quickbuild.setting.repository.proofcondition.AlwaysProof");
		}
	}
	
	/**
	 * Cached answer of isSupportTrustServerCert, excluded from serialization; null means svn has
	 * not been asked yet.
	 */
	@XStreamOmitField
	private Boolean supportTrustServerCert; 

	/**
	 * Checks whether the svn executable supports the --trust-server-cert option.
	 * 
	 * @return true if option is supported by svn executable, else false.
	 */
	public boolean isSupportTrustServerCert() {
		// Runs "svn help co" once and sets the flag when any help line mentions the option. No
		// mention leaves it false, and either outcome is cached for later calls.
		if (supportTrustServerCert == null) {
			Commandline cmdline = buildSvnCmd();
			cmdline.addArgLine("help co");
			cmdline.execute(new LineConsumer(){

				@Override
				public void consume(String line) {
					if (line.contains("--trust-server-cert"))
						supportTrustServerCert = true;
				}
				
			}, new WarnLogger()).checkReturnCode();
			
			if (supportTrustServerCert == null)
				supportTrustServerCert = false;
		}
		return supportTrustServerCert;
	}
	
}
