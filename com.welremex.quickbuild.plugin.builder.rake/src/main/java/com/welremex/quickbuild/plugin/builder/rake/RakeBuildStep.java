/*
 * Configures and runs a Rake build step. The editable properties feed getBuildCmd, which builds
 * the command from the executable, the extra options, name=value properties, an optional verbosity
 * flag, the resolved rakefile and the targets. getWorkingDir picks the directory to run in. run
 * executes the command with the non-blank environment variables, sends stdout to info and stderr
 * to warn, and fails the step on a failure phrase in the output or on a nonzero return code. The
 * migrate methods rewrite stored XML settings into the current element names.
 */
package com.welremex.quickbuild.plugin.builder.rake;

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
import java.util.List;
import java.util.Stack;

import org.apache.commons.lang.SystemUtils;
import org.apache.tools.ant.types.Environment;
import org.dom4j.Element;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Rake", category="Build", description="Configure a Rake build step here. "
		+ "By default, QuickBuild executes \"rake\" (or rake.bat "
		+ "on Windows) to run this build step, and expects this file to be on the "
		+ "system path. If not, you will need to specify path to this file by "
		+ "configuring the Rake plugin through the plugin management page.")
@ScriptApi("This step calls Rake to build projects.")
public class RakeBuildStep extends Step {
	
	private static final long serialVersionUID = 1L;

	private String workingPath;
	
	private String buildScriptPath;
	
	private String buildTargets;
	
	private List<Property> buildProperties = new ArrayList<Property>();
	
	private String extraRakeOptions;
	
	private List<Property> environments = new ArrayList<Property>();
	
	/**
	 * Set only by run; getReturnCode reports 0 until run has executed the command.
	 */
	private int returnCode; // Used to hold return code after Rake execution
	
	@Editable(order=1100, name="Rake Build File", description="Specify the path to Rake build file. A "
			+ "non-absolute path is considered to be relative to the workspace directory.")
	@ScriptApi("Get Rake build file path.")	
	@NotEmpty
	@Scriptable
	public String getBuildScriptPath() {
		return buildScriptPath;
	}

	public void setBuildScriptPath(String buildScriptPath) {
		this.buildScriptPath = buildScriptPath;
	}
	
	@Editable(order=1200, description="Specify the targets to build. Use space to separate different "
			+ "targets (target name containing spaces should be quoted in order not to be interpreted as "
			+ "multiple targets)")
	@ScriptApi("Get Rake build targets. Null if not specified.")	
	@Scriptable
	public String getBuildTargets() {
		return buildTargets;
	}

	public void setBuildTargets(String buildTargets) {
		this.buildTargets = buildTargets;
	}

	@Editable(order=1300, description="Define build properties here to pass into the build script. "
			+ "For example, you may pass version of current build as property <i>buildVersion</i> "
			+ "by specifying property name as <i>buildVersion</i> and property value as <i>"
			+ "${build.version}</code></i>.<br><b>NOTE:</b> Properties with blank value will be ignored.")
	@ScriptApi("Get list of build properties passed to Rake process.")	
	public List<Property> getBuildProperties() {
		return buildProperties;
	}

	public void setBuildProperties(List<Property> buildProperties) {
		this.buildProperties = buildProperties;
	}

	@Editable(order=1400, name="Working Directory", description="Optionally specify working directory "
			+ "of the Rake command. A non-absolute path will be considered to be relative to the "
			+ "directory containing the build script specified above. If not specified, the directory "
			+ "containing the build script will be used as working directory.")
	@ScriptApi("Get working directory of Rake command. Null if the directory containing "
			+ "the build script is used as working directory.")
	@Scriptable
	public String getWorkingPath() {
		return workingPath;
	}

	public void setWorkingPath(String workingPath) {
		this.workingPath = workingPath;
	}
	
	@Editable(order=1500, description="Optionally specify extra Rake options. Please "
			+ "note that you should not specify following options as they'll be added by "
			+ "Quickbuild based on other settings:"
			+ "<br><b>-f, --rakefile</b>")
	@ScriptApi("Get extra Rake options. Null if not specified.")	
	@Scriptable
	@Advanced
	public String getExtraRakeOptions() {
		return extraRakeOptions;
	}

	public void setExtraRakeOptions(String extraRakeOptions) {
		this.extraRakeOptions = extraRakeOptions;
	}
	
	@Editable(name="Environment Variables", order=1600, description="Specify environment variables for Rake "
			+ "execution. For example, you may store version of current build into environment variable "
			+ "<i>buildVersion</i> by specifying variable name as <i>buildVersion</i> and variable value as <i>"
			+ "${build.version}</code></i>.<br><b>NOTE:</b> Environment variables with blank value will be ignored.")
	@ScriptApi("Get defined environment variables when executing the build command.")	
	public List<Property> getEnvironments() {
		return environments;
	}

	public void setEnvironments(List<Property> environments) {
		this.environments = environments;
	}
	
	@ScriptApi("Get return code of Rake command.")	
	public int getReturnCode() {
		return returnCode;
	}

	/**
	 * Arguments are added in a fixed order: extra options, properties, verbosity flag, --rakefile
	 * with its path, then targets. For example, with extra options "-t", property version=1.0,
	 * targets "build test", workspace /ws, script "Rakefile" and info logging, the arguments are
	 * -t version=1.0 --rakefile /ws/Rakefile build test.
	 */
	private Commandline getBuildCmd() {
		final Commandline cmdLine = new Commandline();
		
		cmdLine.setExecutable(getRakeExecutable());
		
		// Extra options and targets are added with setLine, while each property is added with
		// setValue as a single name=value token.
		if (StringUtils.isNotBlank(getExtraRakeOptions()))
			cmdLine.createArgument().setLine(getExtraRakeOptions());
		
		for (Property property: getBuildProperties()) {
			// A property with a blank value adds no argument at all, not even "name=".
			if (StringUtils.isNotBlank(property.getValue())) {
				cmdLine.createArgument().setValue(property.getName() + "=" + property.getValue());
			}
		}
		
		// The check runs before --rakefile and the targets are added, so it sees only the
		// executable, the extra options and the properties.
		String cmdLineDescription = cmdLine.describe();
		// Each pattern needs whitespace before the flag and whitespace or the end after it. So "
		// -v" or " -verbose x" counts as a user-chosen verbosity, but " -vx" does not.
		if (!cmdLineDescription.matches(".*\\s(-q|-quiet)($|\\s.*)") 
				&& !cmdLineDescription.matches(".*\\s(-v|-verbose)($|\\s.*)")
				&& !cmdLineDescription.matches(".*\\s(-d|-debug)($|\\s.*)")) {
			
			/*
			 * No verbosity option given by the user: follow the logger level, quiet
			 * below info and verbose at debug.
			 */
			if (!Context.getLogger().isInfoEnabled())
				cmdLine.createArgument().setValue("-q");
			else if (Context.getLogger().isDebugEnabled())
				cmdLine.createArgument().setValue("-v");
		}
		
		// A relative build script path is resolved against the workspace directory, and the
		// absolute form is passed, so it does not depend on the working directory.
		File buildScriptFile = FileUtils.resolvePath(Context.getConfiguration().getWorkspaceDir(), getBuildScriptPath());
		
		cmdLine.createArgument().setValue("--rakefile");
		cmdLine.createArgument().setValue(buildScriptFile.getAbsolutePath());

		if (StringUtils.isNotBlank(getBuildTargets())) {
			cmdLine.createArgument().setLine(getBuildTargets());
		}
		
		return cmdLine;
	}
	
	/**
	 * Resolves the script the same way as getBuildCmd, then resolves the working path against the
	 * script's parent directory rather than the workspace.
	 */
	private File getWorkingDir() {
		File buildScriptFile = FileUtils.resolvePath(Context.getConfiguration().getWorkspaceDir(), 
				getBuildScriptPath());
        return FileUtils.resolvePath(buildScriptFile.getParentFile(), getWorkingPath());
	}
	
	private String getRakeExecutable() {
		// A configured plugin path takes precedence. A null path falls back to the bare command
		// name, which the system path must then resolve.
		String rakeExe = ((RakeSetting)getPlugin().getSetting(true)).getRakeExecutablePath();
		if (rakeExe == null) {
			if (SystemUtils.IS_OS_WINDOWS)
				rakeExe = "rake.bat";
			else
				rakeExe = "rake";
		}
		return rakeExe;
	}
	
	public void run() {
		Commandline cmdline = getBuildCmd();
		Environment env = new Environment();

		// Blank values are skipped here, as the environment property description promises.
		for (Property each : getActualEnvironments(getEnvironments())) {
			if (StringUtils.isNotBlank(each.getValue())) {
				Environment.Variable var = new Environment.Variable();
				var.setKey(each.getName());
				var.setValue(each.getValue());
				env.addVariable(var);
			}
		}
		// A one-element array is used so that the anonymous consumers below can set the flag from
		// inside their methods.
		final boolean[] failed = new boolean[]{false};
		returnCode = cmdline.execute(getWorkingDir(), env, 
				new LineConsumer() {
					@Override
					public void consume(String line) {
						Context.getLogger().info(line);
						// Output is logged at info level, and a line with either phrase marks the
						// build as failed even if the process exits with 0.
						if (line.contains("rake aborted") || line.contains("Command failed with status"))
							failed[0] = true;
					}
				}, new LineConsumer() {
					@Override
					public void consume(String line) {
						// Error output gets the same phrase check as standard output but is logged
						// at warn level.
						Context.getLogger().warn(line);
						if (line.contains("rake aborted") || line.contains("Command failed with status"))
							failed[0] = true;
					}
				}).getReturnCode();

		// Failure is judged by the output text and by the return code: a nonzero return code
		// fails the step even without one of those messages.
		if (failed[0] || returnCode != 0)
			throw new QuickbuildException("Rake build failed.");
	}

	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		Element element = dom.getRootElement().element("rakeWorkingPath");
		if (element != null) {
			// After detach, the element still holds its text, which is then copied into the new
			// element.
			element.detach();
			dom.getRootElement().addElement("workingPath").setText(element.getTextTrim());
		}
	}
	
	@SuppressWarnings({ "unused" })
	private void migrate2(VersionedDocument dom, Stack<Integer> versions) {
		Element root = dom.getRootElement();
		root.element("commandSuccessCondition").detach();
		root.element("environmentVariables").setName("environments");
		// Pops one entry from versions when it is non-empty, and otherwise pushes two zeros.
		if(!versions.empty()) {
			versions.pop();
		} else {
			versions.push(0);
			versions.push(0);
		}
	}
}
