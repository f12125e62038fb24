/*
 * Runs Apache Maven as a build step and then, if the plugin setting asks for it, collects project
 * coordinates from the effective POM. run reads the plugin's MavenSetting and builds an
 * environment from M2_HOME plus the step's non-blank variables. It executes the command from
 * getBuildCmd in the resolved working directory and sorts each output line into log levels, while
 * collecting error text and watching for a success marker. Its finally block then runs
 * help:effective-pom into a temporary file, parses it with dom4j, optionally copies the version
 * into the build, and merges project and dependency GAVs into the build reports under MavenPlugin
 * keys. The migrate methods rewrite the stored XML of older step versions.
 */
package com.welremex.quickbuild.plugin.builder.maven;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Property;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Advanced;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.tools.ant.types.Environment;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Maven", category="Build", description="Configure a Maven based build step here. By default, QuickBuild executes "
		+ "\"mvn\" (or mvn.bat on Windows) to run this build step, and expects this file to be on the system path. "
		+ "If not, you will need to specify path to this file by configuring the Maven plugin through the plugin "
		+ "management page.")
@ScriptApi("This step calls Apache Maven to build projects.")
public class MavenBuildStep extends Step {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Passed with the workspace directory to FileUtils.resolvePath in getWorkingDir; both the
	 * build run and the effective-POM run use that directory.
	 */
	private String workingPath;
	
	/**
	 * Split into separate arguments by setLine and appended only to the normal build command,
	 * never to the effective-POM run.
	 */
	private String goals;
	
	/**
	 * Each entry with a non-blank value becomes one "-Dname=value" argument; entries with blank
	 * values are dropped.
	 */
	private List<Property> buildProperties = new ArrayList<>();
	
	/**
	 * Appended after the global options from MavenSetting and before the -D properties.
	 */
	private String extraMavenOptions;
	
	/**
	 * Passed through getActualEnvironments before use, and entries whose value is blank are not
	 * exported.
	 */
	private List<Property> environments = new ArrayList<>();
	
	/**
	 * New steps default to true; migrate3 writes false into migrated documents instead.
	 */
	private boolean syncBuildVersion = true;
	
	/**
	 * Set from the process result before any success checks run, so it holds the exit code even
	 * when run then throws; it stays at its previous value if execution itself fails.
	 */
	private int returnCode;
	
	@Editable(order=1100, name="Working Directory", description="Specify working directory of the Maven command. A non-absolute "
			+ "path is considered to be relative to the workspace directory. If not specified, the workspace directory "
			+ "will be used as working directory.")
	@ScriptApi("Get working directory of the Maven command. Null if the workspace directory is used as working directory.")
	@Scriptable
	public String getWorkingPath() {
		return workingPath;
	}

	public void setWorkingPath(String workingPath) {
		this.workingPath = workingPath;
	}

	@Editable(order=1200, description="Specify the goals to build. Use space to separate different goals (goal name containing "
			+ "spaces should be quoted in order not to be interpreted as multiple goals).")
	@NotEmpty
	@ScriptApi("Get Maven goals. Null if not specified.")
	@Scriptable
	public String getGoals() {
		return goals;
	}

	public void setGoals(String goals) {
		this.goals = goals;
	}

	@Editable(order=1250, description="If checked, build version will be set to version found in the POM."
			+ "<br><b>NOTE:</b> This option only takes effect if the <i>Resolve Effective POM</i> option is "
			+ "enabled in Maven plugin setting in plugin management page.")
	public boolean isSyncBuildVersion() {
		return syncBuildVersion;
	}

	public void setSyncBuildVersion(boolean syncBuildVersion) {
		this.syncBuildVersion = syncBuildVersion;
	}

	@Editable(order=1300, description="Define build properties here to pass into Maven. For example, you may pass version of "
			+ "current build as property <i>buildVersion</i> by specifying property name as <i>buildVersion</i> and property "
			+ "value as <i>${build.version}</code></i>.<br><b>NOTE:</b> Properties with blank value will be ignored.")
	@ScriptApi("Get list of build properties passed to Maven.")
	public List<Property> getBuildProperties() {
		return buildProperties;
	}

	public void setBuildProperties(List<Property> buildProperties) {
		this.buildProperties = buildProperties;
	}

	@Editable(order=1500, description="Optionally specify extra Maven options. If specified, it will be appended to the "
			+ "maven global options specified in maven plugin setting. Please note that you should NOT specify below options "
			+ "as they'll be determined by QuickBuild:<br><b>-X, --debug, -q, --quiet, -D, --define</b>")
	@ScriptApi("Get extra Maven build options. Null if not specified.")
	@Scriptable
	@Advanced
	public String getExtraMavenOptions() {
		return extraMavenOptions;
	}

	public void setExtraMavenOptions(String extraMavenOptions) {
		this.extraMavenOptions = extraMavenOptions;
	}

	@Editable(name="Environment Variables", order=1600, description="Specify environment variables for Maven execution. For "
			+ "example, you may store version of current build into environment variable <i>buildVersion</i> by specifying "
			+ "variable name as <i>buildVersion</i> and variable value as <i>${build.version}</code></i>."
			+ "<br><b>NOTE:</b> "
			+ "<ul>"
			+ "<li>You may define environment variable <i>JAVA_HOME</i> here in order to build "
			+ "with your choosed JDK.<li>Environment variables with blank value will be ignored.</li>"
			+ "</ul>")
	@ScriptApi("Get defined environment variables when executing the build command.")
	public List<Property> getEnvironments() {
		return environments;
	}

	public void setEnvironments(List<Property> environments) {
		this.environments = environments;
	}
	
	@ScriptApi("Get return code of Maven command.")
	public int getReturnCode() {
		return returnCode;
	}
	
	/**
	 * Arguments are added in a fixed order: executable, global options, extra options, -D
	 * properties, then either the optional -X and the goals, or help:effective-pom. Example:
	 * global "-B", extra "-U", property version=1.2 and goals "clean install" give mvn -B -U
	 * -Dversion=1.2 clean install.
	 */
	private Commandline getBuildCmd(MavenSetting mavenSetting, boolean resolveEffectivePOM) {
		Commandline cmdline = new Commandline();
		cmdline.setExecutable(getMavenExecutable(mavenSetting));
		
		String globalOpts = mavenSetting.getMavenOptions();
		if (StringUtils.isNotBlank(globalOpts))
			cmdline.createArgument().setLine(globalOpts);
		if (StringUtils.isNotBlank(getExtraMavenOptions()))
			cmdline.createArgument().setLine(getExtraMavenOptions());
		
		for (Property property: getBuildProperties()) {
			if (StringUtils.isNotBlank(property.getValue()))
				cmdline.createArgument().setValue("-D" + property.getName() + "=" + property.getValue());
		}

		// The effective-POM variant gets no -X and no goals; run appends its -Doutput argument
		// afterwards.
		if (!resolveEffectivePOM) {
			String cmdLineDescription = cmdline.describe();
			
			// -X is added only when the step logger has debug enabled and no -X or --debug token
			// is already present. The token must follow whitespace and be followed by whitespace
			// or the end of the line, so "mvn --debug clean" matches but "-Xmx512m" does not.
			if (!cmdLineDescription.matches(".*\\s(-X|--debug)($|\\s.*)") && Context.getLogger().isDebugEnabled()) {
				cmdline.createArgument().setValue("-X");
			}
	
			if (StringUtils.isNotBlank(getGoals())) {
				cmdline.createArgument().setLine(getGoals());
			}
		} else {
			cmdline.createArgument().setLine("help:effective-pom");
		}
		
		return cmdline;
	}
	
	/**
	 * Resolved on every call, so the build run and the effective-POM run use the same directory.
	 */
	private File getWorkingDir() {
		return FileUtils.resolvePath(Context.getConfiguration().getWorkspaceDir(), getWorkingPath());
	}
	
	/**
	 * An explicit executable path wins; otherwise the path is built under the Maven home; with
	 * neither, the bare name is left for the system path to resolve.
	 */
	private String getMavenExecutable(MavenSetting mvnSetting) {
		String mvnExe = mvnSetting.getMavenExePath();
		if (mvnExe == null) {
			String mvnHome = mvnSetting.getMavenHome();
			if (mvnHome == null) {
				if (SystemUtils.IS_OS_WINDOWS) {
					mvnExe = "mvn.bat"; 
				} else {
					mvnExe = "mvn";
				}
			} else {
				// Trailing slashes and backslashes are stripped so no doubled separator appears.
				// Example: "C:\maven\" on Windows gives "C:\maven\bin\mvn.bat".
				mvnHome = StringUtils.stripEnd(mvnHome, "/\\");
				if (SystemUtils.IS_OS_WINDOWS) {
					mvnExe = mvnHome + "\\bin\\mvn.bat"; 
				} else {
					mvnExe = mvnHome + "/bin/mvn";
				} 
			}
		}
		return mvnExe;
	}
	
	@Override
	public void run() {
		MavenSetting mavenSetting = (MavenSetting) getPlugin().getSetting(true);
		
		Environment env = new Environment();
		// When the Maven home is set, it is exported to the process as M2_HOME.
		String mvnHome = mavenSetting.getMavenHome();
		if (mvnHome != null) {
			Environment.Variable variable = new Environment.Variable();
			variable.setKey("M2_HOME");
			variable.setValue(mvnHome);
			env.addVariable(variable);
		}
		for (Property each: getActualEnvironments(getEnvironments())) {
			if (StringUtils.isNotBlank(each.getValue())) {
				Environment.Variable variable = new Environment.Variable();
				variable.setKey(each.getName());
				variable.setValue(each.getValue());
				env.addVariable(variable);
			}
		}
		
		// Collects the text of [ERROR] lines and their continuation lines; it is used as the
		// exception message when the build fails.
		StringBuffer errorMessages = new StringBuffer();
		try {
			Commandline cmdline = getBuildCmd(mavenSetting, false);
			// One-element arrays let the anonymous consumers record results that run reads after
			// execute returns.
			final boolean[] successful = new boolean[] {false};
			final String[] invokeDirError = new String[] {null};
			
			Commandline.ExecuteResult result = cmdline.execute(getWorkingDir(), env, new LineConsumer() {

				// Set by an [ERROR] line and cleared by any other tagged line. While it is set,
				// untagged lines count as continuations of the error.
				private boolean inErrorBlock = false;
				
				@SuppressWarnings("deprecation")
				@Override
				public void consume(String line) {
					// Download progress lines are kept out of the log but still go through the
					// marker checks below.
					if (!isDownloadCounter(line)) {
						if (line.startsWith("[ERROR] ")) {
							String errorMessage = line.substring("[ERROR] ".length());
							Context.getLogger().error(errorMessage);
							errorMessages.append(errorMessage).append("\n");
							inErrorBlock = true;
						} else if (line.equals("[INFO] BUILD FAILURE")) {
							Context.getLogger().error(line.substring("[INFO] ".length()));
							inErrorBlock = false;
						} else if (line.startsWith("[INFO] ")) {
							Context.getLogger().info(line.substring("[INFO] ".length()));
							inErrorBlock = false;
						} else if (line.startsWith("[DEBUG] ")) {
							Context.getLogger().debug(line.substring("[DEBUG] ".length()));
							inErrorBlock = false;
						} else if (line.startsWith("[WARNING] ")) {
							Context.getLogger().warn(line.substring("[WARNING] ".length()));
							inErrorBlock = false;
						} else if (inErrorBlock) {
							Context.getLogger().error(line);
							errorMessages.append(line).append("\n");
						} else {
							Context.getLogger().info(line);
						}
					}
					
					// Success is detected by substring anywhere in the line, on both stdout and
					// stderr.
					if (line.contains("BUILD SUCCESSFUL") || line.contains("BUILD SUCCESS")) 
						successful[0] = true;
					else if (line.contains("Please verify you invoked Maven from the correct directory.")) {
						if (line.startsWith("[ERROR] ")) {
							invokeDirError[0] = line.substring("[ERROR] ".length());
						} else {
							invokeDirError[0] = line;
						}
					}
				}

				// Detects progress lines such as "12/?" or "34/120 KB" printed while downloading artifacts
				private boolean isDownloadCounter(String logLine) {
					// Example: "12/?" gives prefix "12", which is all digits, so the line is
					// dropped. "/?" alone gives an empty prefix, which isDigits rejects.
					if (logLine.endsWith("/?")) {
						String prefix = logLine.substring(0, logLine.length()-2);
						return NumberUtils.isDigits(prefix);
					}
					
					String temp = null;
					// Example: "  34/120 KB" becomes "34/120 kb", loses its "kb" to become "34/120
					// ", and the replacements give "3401200", which is all digits. A line such as
					// "downloaded 5 kb" keeps its other letters and is rejected.
					logLine = logLine.trim().toLowerCase();
					if (logLine.endsWith("kb") || logLine.endsWith("mb") || logLine.endsWith("gb")) {
						temp = logLine.substring(0, logLine.length()-2);
					} else if (logLine.endsWith("b") || logLine.endsWith("k") || logLine.endsWith("m") || logLine.endsWith("g")) {
						temp = logLine.substring(0, logLine.length()-1);
					}
					
					if (temp != null) {
						// Turning separators and unit letters into '0' lets mixed forms such as
						// "1k/2m" pass a single digits check.
						temp = temp.replace('/', '0').replace(' ', '0').replace('\t', '0')
								.replace('k', '0').replace('b', '0').replace('m', '0').replace('g', '0');
						return NumberUtils.isDigits(temp);
					} else {
						return false;
					}
				}
			}, new LineConsumer() {

				// stderr lines are all logged as warnings and are only checked for the success
				// marker; they never add to errorMessages.
				@SuppressWarnings("deprecation")
				@Override
				public void consume(String line) {
					Context.getLogger().warn(line);
					if (line.contains("BUILD SUCCESSFUL") || line.contains("BUILD SUCCESS")) 
						successful[0] = true;
				}
				
			}, "\n");
			
			returnCode = result.getReturnCode();
			
			// Checks run in this order: wrong directory, non-zero exit, then a missing success
			// marker. Collected error text is preferred over a generic message.
			if (invokeDirError[0] != null)
				throw new QuickbuildException(invokeDirError[0]);
			
			if (result.getReturnCode() != 0) {
				if (errorMessages.length() != 0)
					throw new QuickbuildException(errorMessages.toString().trim());
				else 
					throw result.buildException();
			}
			
			// An exit code of 0 without a success line still fails the step.
			if (!successful[0]) {
				if (errorMessages.length() != 0)
					throw new QuickbuildException(errorMessages.toString().trim());
				else 
					throw new QuickbuildException("Maven build failed.");
			}
		} finally {
			// Runs after a failed build as well; if this block throws, its exception replaces the
			// one from the build run.
			if (mavenSetting.isResolveEffectivePOM()) {
				Commandline cmdline = getBuildCmd(mavenSetting, true);
				Context.getLogger().info("Checking project gavs and dependency gavs...");
				
				final String[] invokeDirError = new String[] {null};
				// Receives the effective POM through -Doutput and is deleted by the inner finally,
				// even when parsing fails.
				File tempFile = FileUtils.createTempFile("maven");
				try {
					StringBuffer checkPOMErrorMessages = new StringBuffer();
					cmdline.createArgument().setValue("-Doutput=" + tempFile.getAbsolutePath());
					
					// Unlike the build consumer, INFO and untagged lines go to debug level, there
					// is no download filtering and no success tracking.
					Commandline.ExecuteResult result = cmdline.execute(getWorkingDir(), env, new LineConsumer() {

						private boolean inErrorBlock = false;
						
						@SuppressWarnings("deprecation")
						@Override
						public void consume(String line) {
							if (line.startsWith("[ERROR] ")) {
								String errorMessage = line.substring("[ERROR] ".length());
								Context.getLogger().error(errorMessage);
								checkPOMErrorMessages.append(errorMessage).append("\n");
								inErrorBlock = true;
							} else if (line.equals("[INFO] BUILD FAILURE")) {
								Context.getLogger().error(line.substring("[INFO] ".length()));
								inErrorBlock = false;
							} else if (line.startsWith("[INFO] ")) {
								Context.getLogger().debug(line.substring("[INFO] ".length()));
								inErrorBlock = false;
							} else if (line.startsWith("[DEBUG] ")) {
								Context.getLogger().debug(line.substring("[DEBUG] ".length()));
								inErrorBlock = false;
							} else if (line.startsWith("[WARNING] ")) {
								Context.getLogger().warn(line.substring("[WARNING] ".length()));
								inErrorBlock = false;
							} else if (inErrorBlock) {
								Context.getLogger().error(line);
								checkPOMErrorMessages.append(line).append("\n");
							} else {
								Context.getLogger().debug(line);
							}
							
							if (line.contains("Please verify you invoked Maven from the correct directory.")) {
								if (line.startsWith("[ERROR] ")) {
									invokeDirError[0] = line.substring(("[ERROR] ").length());
								} else {
									invokeDirError[0] = line;
								}
							}
						}
					}, new LineConsumer.WarnLogger());
					
					if (invokeDirError[0] != null)
						throw new QuickbuildException(invokeDirError[0]);
					
					// Only the exit code and the wrong-directory message decide whether this run
					// failed.
					if (result.getReturnCode() != 0) {
						if (checkPOMErrorMessages.length() != 0)
							throw new QuickbuildException(checkPOMErrorMessages.toString().trim());
						else 
							throw result.buildException();
					}
					
					if (Context.getLogger().isDebugEnabled()) {
						Context.getLogger().debug("Effective POM: \n" + FileUtils.readFileAsString(tempFile));
					}
					
					Set<Gav> gavs = new HashSet<>();
					Set<Gav> dependencyGavs = new HashSet<>();
					
					List<Element> projects = new ArrayList<>();
					
					Document pom;
					
					// The file is parsed with default settings first, then once more using
					// FileUtils' default encoding; a second DocumentException is wrapped at the
					// outer catch.
					try {
						pom = (new SAXReader()).read(tempFile);
					} catch (DocumentException e) {
						SAXReader reader = new SAXReader();
						reader.setEncoding(FileUtils.getDefaultEncoding());
						pom = reader.read(tempFile);
					}
					
					// A single-module effective POM has a project root, while a multi-module one
					// has a projects root with one child per module.
					if (pom.getRootElement().getName().equals("project")) {
						projects.add(pom.getRootElement());
					} else if (pom.getRootElement().getName().equals("projects")) {
						projects.addAll(pom.getRootElement().elements());
					} else {
						throw new QuickbuildException("Unrecognized pom format");
					}
					
					// The version is taken from the first project, which is the first module in
					// the multi-module case.
					if (isSyncBuildVersion()) {
						getBuild().setVersion(projects.get(0).elementText("version").trim());						
					}

					for (Element project: projects) {
						// Modules with pom packaging contribute neither their own GAV nor their
						// dependencies. A missing packaging element gives null, which does not
						// equal "pom", so that module is included.
						if (!"pom".equalsIgnoreCase(project.elementTextTrim("packaging"))) {
							Gav gav = new Gav(project.elementText("groupId").trim(),
									project.elementText("artifactId").trim(), 
									project.elementText("version").trim());
							gavs.add(gav);
							Element dependenciesElement = project.element("dependencies");
							if (dependenciesElement != null) {
								for (Element dependencyElement: dependenciesElement.elements()) {
									gav = new Gav(dependencyElement.elementText("groupId").trim(),
											dependencyElement.elementText("artifactId").trim(), 
											dependencyElement.elementText("version").trim());
									dependencyGavs.add(gav);
								}
							}
						}
					}
					
					// Merging with any sets stored by earlier Maven steps of the same build makes
					// the reports accumulate across steps rather than be overwritten.
					@SuppressWarnings("unchecked")
					Set<Gav> existingGavs = (Set<Gav>) getBuild().getReports().get(MavenPlugin.GAVS);
					if (existingGavs != null)
						gavs.addAll(existingGavs);
					getBuild().getReports().put(MavenPlugin.GAVS, gavs);
		
					@SuppressWarnings("unchecked")
					Set<Gav> existingDependencyGavs = (Set<Gav>) getBuild().getReports().get(MavenPlugin.DEPENDENCY_GAVS);
					if (existingDependencyGavs != null)
						dependencyGavs.addAll(existingDependencyGavs);
					getBuild().getReports().put(MavenPlugin.DEPENDENCY_GAVS, dependencyGavs);
				} catch (DocumentException e) {
					throw new RuntimeException(e);
				} finally {
					FileUtils.deleteFile(tempFile);
				}
			}
		}
	}

	/**
	 * Moves the trimmed text of dirToRunMaven into a new workingPath element appended to the root;
	 * documents without the old element are left unchanged.
	 */
	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		Element element = dom.getRootElement().element("dirToRunMaven");
		if (element != null) {
			element.detach();
			dom.getRootElement().addElement("workingPath").setText(element.getTextTrim());
		}
	}
	
	@SuppressWarnings("unused")
	private void migrate2(VersionedDocument dom, Stack<Integer> versions) {
		// Removes commandSuccessCondition and renames environmentVariables to environments, then
		// pops one entry from versions, or pushes two zeros when the stack is empty.
		Element root = dom.getRootElement();
		root.element("commandSuccessCondition").detach();
		root.element("environmentVariables").setName("environments");
		
		if (!versions.empty())
			versions.pop();
		else {
			versions.push(0);
			versions.push(0);
		}
	}
	
	@SuppressWarnings("unused")
	private void migrate3(VersionedDocument dom, Stack<Integer> versions) {
		// Migrated steps get syncBuildVersion false, unlike the true default of new steps.
		dom.getRootElement().addElement("syncBuildVersion").setText("false");
	}
	
}
