/*
 * Configures and runs an Apache Ant build as a build step, with editable properties for the build
 * file, targets, -D properties, extra options, working directory and environment variables. run()
 * resolves the plugin's AntSetting, builds the command line through getBuildCmd and
 * getAntExecutable, and assembles the child environment, including a CLASSPATH that ends with the
 * plugin's own classpath. The forked Ant writes lines tagged with a level, and a line consumer
 * parses them into this step's logger while collecting error text. The step counts as passed only
 * if a "BUILD SUCCESSFUL" line is seen, and otherwise throws with the collected errors. The
 * migrate methods rewrite stored XML from older layouts of this step's settings.
 */
package com.welremex.quickbuild.plugin.builder.ant;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Property;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Advanced;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.log.Log.LogLevel;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.commons.lang.SystemUtils;
import org.apache.tools.ant.types.Environment;
import org.apache.tools.ant.types.Environment.Variable;
import org.dom4j.Element;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Ant", order=20, category="Build", description=""
		+ "Configure a Ant based build step here. By default, QuickBuild executes "
		+ "\"ant\" (or ant.bat on Windows) to run this build step, and expects "
		+ "this file to be on the system path. If not, you will need to specify path "
		+ "to this file by configuring the Ant plugin through the plugin management page.")
@ScriptApi("This step calls Apache Ant to build projects.")
public class AntBuildStep extends Step {

	private static final long serialVersionUID = 1L;

	private String workingPath;
	
	private String buildScriptPath;
	
	private String buildTargets;
	
	private List<Property> buildProperties = new ArrayList<Property>();

	private String extraAntOptions;
	
	private List<Property> environments = new ArrayList<Property>();
	
	/**
	 * Holds the exit code of the last Ant process that run() started. Pass or fail is decided by
	 * the "BUILD SUCCESSFUL" marker, not by this value.
	 */
	private int returnCode;
	
	@Editable(order=1100, name="Ant Build File", description="Specify the path to the Ant build file. "
			+ "A non-absolute path is considered to be relative to the workspace directory.")
	@NotEmpty
	@ScriptApi("Get Ant build file path.")
	@Scriptable
	public String getBuildScriptPath() {
		return buildScriptPath;
	}

	public void setBuildScriptPath(String buildScriptPath) {
		this.buildScriptPath = buildScriptPath;
	}

	@Editable(order=1200, description="Specify the targets to build. Use space to separate different targets "
			+ "(target name containing spaces should be quoted in order not to be interpreted as multiple targets)")
	@ScriptApi("Get build targets.")
	@Scriptable
	public String getBuildTargets() {
		return buildTargets;
	}

	public void setBuildTargets(String buildTargets) {
		this.buildTargets = buildTargets;
	}
	
	@Editable(order=1300, description="Define build properties here to pass into the build script. "
			+ "For example, you may pass version of current build as property <i>buildVersion</i> "
			+ "by specifying property name as <i>buildVersion</i> and property value as "
			+ "<i>${build.version}</code></i>."
			+ "<br><b>NOTE:</b> Properties with blank value will be ignored.")
	@ScriptApi("Get build properties passed to Ant.")
	public List<Property> getBuildProperties() {
		return buildProperties;
	}

	public void setBuildProperties(List<Property> buildProperties) {
		this.buildProperties = buildProperties;
	}

	@Editable(order=1400, name="Working Directory", description="Optionally specify working directory for "
			+ "Ant. A non-absolute path is considered to be relative to the directory "
			+ "containing the build script specified above. If not specified, the directory "
			+ "containing the build script will be used.")
	@ScriptApi("Get working directory of Ant. Null if the directory containing the build script is used as working directory.")
	@Scriptable
	@Advanced
	public String getWorkingPath() {
		return workingPath;
	}

	public void setWorkingPath(String workingPath) {
		this.workingPath = workingPath;
	}
	
	@Editable(order=1500, description="Specify extra Ant options. If specified, it will be appended "
			+ "to the Ant global options specified in Ant plugin setting. Please note that you should "
			+ "NOT specify below options as they'll be determined by QuickBuild:"
			+ "<br><b>-f, -buildfile, -file, -logfile, -l, -quiet, -q, -verbose, -v, -debug, -d, "
			+ "-logger, -emacs, -e, -D</b>")
	@ScriptApi("Get extra options to run Ant. Null if not specified.")
	@Scriptable
	@Advanced
	public String getExtraAntOptions() {
		return extraAntOptions;
	}

	public void setExtraAntOptions(String extraAntOptions) {
		this.extraAntOptions = extraAntOptions;
	}

	@Editable(name="Environment Variables", order=1600, 
			description="Specify environment variables for Ant execution. "
			+ "For example, you may store version of current build into environment "
			+ "variable <i>buildVersion</i> by specifying variable name as "
			+ "<i>buildVersion</i> and variable value as <i>${build.version}</code></i>."
			+ "<br><b>NOTE:</b> <ul><li>You may define environment variable <i>JAVA_HOME</i> "
			+ "here in order to build with your choosed JDK.<li>Environment variables with "
			+ "blank value will be ignored.</li></ul>")
	@ScriptApi("Get defined environment variables when executing the build command.")
	public List<Property> getEnvironments() {
		return environments;
	}

	public void setEnvironments(List<Property> environments) {
		this.environments = environments;
	}
	
	@ScriptApi("Get return code of Ant command.")
	public int getReturnCode() {
		return returnCode;
	}

	/**
	 * Assembles the arguments in a fixed order: global options, extra options, -D properties,
	 * verbosity flag, -buildfile, targets, and finally the custom logger.
	 */
	private Commandline getBuildCmd(AntSetting antSetting) {
		Commandline cmdline = new Commandline();
		cmdline.setExecutable(getAntExecutable(antSetting));
		
		String globalOpts = ((AntSetting) getPlugin().getSetting(true)).getAntOptions();
		// "-noclasspath" is removed from the arguments here because run() handles that option
		// through the CLASSPATH variable it builds.
		if (StringUtils.isNotBlank(globalOpts))
			cmdline.createArgument().setLine(StringUtils.remove(globalOpts, "-noclasspath"));
		String extraAntOptions = getExtraAntOptions();
		if (extraAntOptions != null)
			cmdline.createArgument().setLine(StringUtils.remove(extraAntOptions, "-noclasspath"));
			
		// Properties with blank values are skipped, so they never reach the command line as empty
		// -D definitions.
		for (Property property: getBuildProperties()) {
			if (StringUtils.isNotBlank(property.getValue()))
				cmdline.createArgument().setValue("-D" + property.getName() + "=" + property.getValue());
		}
		
		// Ant verbosity follows the step logger: trace gives -d, debug gives -v, and a logger
		// below info gives -q. At plain info level no flag is added.
		if (Context.getLogger().isTraceEnabled()) {
			cmdline.createArgument().setValue("-d");
		} else if (Context.getLogger().isDebugEnabled()) { 
			cmdline.createArgument().setValue("-v");
		} else if (!Context.getLogger().isInfoEnabled()){
			cmdline.createArgument().setValue("-q");
		}
		// A relative build file path is resolved against the workspace directory, and the absolute
		// path is passed to -buildfile.
		File buildScriptFile = FileUtils.resolvePath(
				Context.getConfiguration().getWorkspaceDir(), getBuildScriptPath());
		cmdline.createArgument().setValue("-buildfile");
		cmdline.createArgument().setValue(buildScriptFile.getAbsolutePath());
		
		if (StringUtils.isNotBlank(getBuildTargets()))
			cmdline.createArgument().setLine(getBuildTargets());
		// This logger produces the level-prefixed lines that the stdout consumer in run() parses.
		cmdline.createArgument().setLine("-logger com.welremex.quickbuild.plugin.builder.ant.backport.AntLogger");
		
		return cmdline;
	}
	
	/**
	 * The working path is resolved against the build file's parent directory, not against the
	 * workspace.
	 */
	private File getWorkingDir() {
		File buildScriptFile = FileUtils.resolvePath(
				Context.getConfiguration().getWorkspaceDir(), getBuildScriptPath());
		return FileUtils.resolvePath(
				buildScriptFile.getParentFile(), getWorkingPath());
	}
	
	/**
	 * An explicit executable path wins. Otherwise ANT_HOME's bin script is used, and with neither
	 * set the bare name is found on the system path.
	 */
	private String getAntExecutable(AntSetting antSetting) {
		String antExe = antSetting.getAntExecutablePath();
		if (antExe == null) {
			String antHome = antSetting.getAntHome();
			if (antHome == null) {
				if (SystemUtils.IS_OS_WINDOWS)
					antExe = "ant.bat";
				else
					antExe = "ant";
			} else {
				// Trailing slashes and backslashes are stripped so the path is not doubled; for
				// example, "/opt/ant/" becomes "/opt/ant/bin/ant" on non-Windows systems.
				antHome = StringUtils.stripEnd(antHome, "/\\");
				if (SystemUtils.IS_OS_WINDOWS)
					antExe = antHome + "\\bin\\ant.bat";
				else
					antExe = antHome + "/bin/ant";
			}
		}
		return antExe;
	}
	
	@Override
	public void run() {
		AntSetting antSetting = (AntSetting) getPlugin().getSetting(true);
		List<Property> actualEnvironments = getActualEnvironments(getEnvironments());
		Commandline cmdline = getBuildCmd(antSetting);
		
		Environment env = new Environment();
		String antHome = antSetting.getAntHome();
		// Exports the configured Ant home to the child process so the launcher script finds the
		// matching installation.
		if (antHome != null) {
			Variable var = new Variable();
			var.setKey("ANT_HOME");
			var.setValue(antHome);
			env.addVariable(var);
		}
		
		// With -noclasspath in either option set, any user-defined CLASSPATH is dropped and the
		// variable is set to the plugin classpath alone.
		if (StringUtils.contains(getExtraAntOptions(), "-noclasspath")
				|| StringUtils.contains(antSetting.getAntOptions(), "-noclasspath")) {
			for (Property each: actualEnvironments) {
				if (StringUtils.isNotBlank(each.getValue()) 
						&& !each.getName().equals("CLASSPATH")) { 
					Variable var = new Variable();
					var.setKey(each.getName());
					var.setValue(each.getValue());
					env.addVariable(var);
				}
			}
			Variable var = new Variable();
			var.setKey("CLASSPATH");
			var.setValue(getPlugin().getClasspath());
			env.addVariable(var);
		} else {
			// Without -noclasspath, a non-blank user CLASSPATH is kept aside and later prefixed to
			// the plugin classpath. All other non-blank variables are passed unchanged.
			String classpath = null;
			for (Property each: actualEnvironments) {
				if (StringUtils.isNotBlank(each.getValue())) {
					if (!each.getName().equals("CLASSPATH")) {
						Variable var = new Variable();
						var.setKey(each.getName());
						var.setValue(each.getValue());
						env.addVariable(var);
					} else {
						classpath = each.getValue();
					}
				}
			}
			// Falls back to this JVM's own CLASSPATH environment variable, and then to an empty
			// string.
			if (classpath == null)
				classpath = System.getenv("CLASSPATH");
			if (classpath == null)
				classpath = "";
			else
				classpath = classpath.trim();
			
			String sep = System.getProperty("path.separator");
			// A separator is inserted only between non-empty parts. With ":" as the separator,
			// "a.jar" gives "a.jar:" plus the plugin path, "a.jar:" is used as is, and "" gives
			// the plugin path alone.
			if (!classpath.endsWith(sep) && classpath.length()!=0)
				classpath = classpath + sep + getPlugin().getClasspath();
			else
				classpath = classpath + getPlugin().getClasspath();
			
			Variable var = new Variable();
			var.setKey("CLASSPATH");
			var.setValue(classpath);
			env.addVariable(var);
		}
		
		// Single-element arrays and a StringBuffer let the anonymous consumers update state that
		// run() reads after the process ends.
		final StringBuffer errorMessages = new StringBuffer();
		final boolean[] successful = new boolean[] {false};
		final LogLevel[] logLevel = new LogLevel[] {LogLevel.INFO};
		
		returnCode = cmdline.execute(getWorkingDir(), env, new LineConsumer() {

			// Routes a message to the logger method for the current level. Only ERROR messages are
			// also added to errorMessages for the failure exception.
			private void log(String message) {
				if (logLevel[0] == LogLevel.ERROR) {
					Context.getLogger().error(message);
					if (errorMessages.length() == 0)
						errorMessages.append(message);
					else
						errorMessages.append("\n" + message);
				} else if (logLevel[0] == LogLevel.WARN) {
					Context.getLogger().warn(message);
				} else if (logLevel[0] == LogLevel.INFO) {
					Context.getLogger().info(message);
				} else if (logLevel[0] == LogLevel.DEBUG) {
					Context.getLogger().debug(message);
				} else {
					Context.getLogger().trace(message);
				}
			}
			
			@Override
			public void consume(String line) {
				// Each recognized prefix both sets the current level and is stripped before
				// logging.
				if (line.startsWith("ERROR ")) {
					logLevel[0] = LogLevel.ERROR;
					log(line.substring("ERROR ".length()));
				} else if (line.startsWith("INFO ")) {
					logLevel[0] = LogLevel.INFO;
					log(line.substring("INFO ".length()));
				} else if (line.startsWith("WARN ")) {
					logLevel[0] = LogLevel.WARN;
					log(line.substring("WARN ".length()));
				} else if (line.startsWith("DEBUG ")) {
					logLevel[0] = LogLevel.DEBUG;
					log(line.substring("DEBUG ".length()));
				} else if (line.startsWith("TRACE ")) {
					logLevel[0] = LogLevel.TRACE;
					log(line.substring("TRACE ".length()));
				} else if (line.startsWith(" ")) {
					log(line.substring(1));
				} else if (line.startsWith("BUILD SUCCESSFUL")) {
					successful[0] = true;
					Context.getLogger().info(line);
				} else {
					Context.getLogger().info(line);
				}
			}
			
		}, new LineConsumer() {

			// Every stderr line is logged as an error and added to the failure message.
			@Override
			public void consume(String line) {
				Context.getLogger().error(line);
				if (errorMessages.length() == 0)
					errorMessages.append(line);
				else
					errorMessages.append("\n" + line);
			}
			
		}).getReturnCode();
		
		// The exception message is "Ant build failed." followed by the collected error lines, one
		// per line.
		if (!successful[0]) {
			String exceptionMessage = "Ant build failed.";
			if (errorMessages.length() != 0)
				exceptionMessage += "\n" + errorMessages.toString();
			throw new QuickbuildException(exceptionMessage);
		}
	}

	/**
	 * Moves the value of an old antWorkingPath element into a new workingPath element under the
	 * root, and does nothing if the old element is absent.
	 */
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		Element element = dom.getRootElement().element("antWorkingPath");
		if (element != null) {
			element.detach();
			dom.getRootElement().addElement("workingPath").setText(element.getTextTrim());
		}
	}

	@SuppressWarnings("unused")
	private void migrate2(VersionedDocument dom, Stack<Integer> versions) {
		// Removes commandSuccessCondition and renames environmentVariables to environments. It
		// then pops one entry from versions, or pushes two zeros if the stack is empty.
		Element root = dom.getRootElement();
		root.element("commandSuccessCondition").detach();
		root.element("environmentVariables").setName("environments");

		if (!versions.empty()) {
			versions.pop();
		} else {
			versions.push(0);
			versions.push(0);
		}
	}

}
