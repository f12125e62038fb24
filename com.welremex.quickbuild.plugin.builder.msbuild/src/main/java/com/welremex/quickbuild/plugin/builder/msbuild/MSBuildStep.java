/*
 * Configures and runs an MSBuild build step. run() can first log the MSBuild version at debug
 * level, then builds the command line from the editable fields and runs it in the project file's
 * folder with the non-blank environment variables. Output is read by a line consumer that counts
 * errors and warnings. Those totals are copied into transient fields, and the step throws when the
 * return code is non-zero or the consumer reports failure. The useSystemLogger flag picks how
 * output is produced and parsed: the bundled QBLogger DLL by default, or MSBuild's own console
 * logger.
 */
package com.welremex.quickbuild.plugin.builder.msbuild;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Property;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Advanced;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.log.Log;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.types.Environment;
import org.dom4j.Element;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="MSBuild", category="Build", 
description="Configure a MSBuild based build step here. By default, QuickBuild executes "
		+ "\"msbuild.exe\" to run this build step, and expects this file to be on the system path. "
		+ "If not, you will need to specify path to this file by configuring the MSBuild plugin "
		+ "through the plugin management page.")
@ScriptApi("This step calls MSBuild to build projects.")
public class MSBuildStep extends Step {

	private static final long serialVersionUID = 1L;

	private String projectFile;
	
	private String targets;
	
	/**
	 * Starts as an empty list, so the getter returns null only if a caller passes null to the
	 * setter.
	 */
	private List<Property> properties = new ArrayList<>();
	
	private String additionalSwitches;
	
	/**
	 * Entries with a blank value are skipped in run(), so they never reach the MSBuild process.
	 */
	private List<Property> environments = new ArrayList<>();
	
	/**
	 * False means the default path: the bundled QBLogger is attached and CustomLoggerConsumer
	 * parses the output.
	 */
	private boolean useSystemLogger = false;
	
	private String loggerParams;
	
	// records metric information on executing build
	private transient int errors;
	
	/**
	 * Transient, so these results are not kept with the saved step settings; each run() fills them
	 * from the consumer, and they read 0 or null until then.
	 */
	private transient int warnings;
	
	private transient String errorInfo;
	
	/**
	 * Found next to this class's library through FileUtils.locateLib and passed to MSBuild with
	 * the /l switch.
	 */
	private static final String LOGGER_DLL = "WelreMex.QuickBuild.MSBuild.Logger.dll";
	
	public void run() {
		// The same build log level is looked up again in getBuildCommand to set MSBuild verbosity.
		Log.LogLevel logLevel = Context.getConfiguration().findLogLevel(getBuild());
		// The MSBuild version is logged only when the configured level shows DEBUG messages.
		// This extra "/ver" run happens before the real build, and its output is gathered and
		// written in one debug message.
		if (logLevel.ordinal() >= Log.LogLevel.DEBUG.ordinal()) {
			MSBuildCommand cmd = new MSBuildCommand();
			cmd.addArgLine("/ver");
			
			final StringBuffer sb = new StringBuffer();
			
			// Only standard output goes into the buffer; error lines go to ErrorLogger, and the
			// return code is checked before the version text is logged.
			cmd.execute(new com.welremex.quickbuild.execution.LineConsumer() {
				
				@Override
				public void consume(String line) {
					sb.append(line).append("\n");
				}
			}, new com.welremex.quickbuild.execution.LineConsumer.ErrorLogger()).checkReturnCode();
			
			Context.getLogger().debug("MSBuild version:\n\n" + sb.toString());
		}
		
		MSBuildCommand cmd = getBuildCommand();
		
		Environment env = new Environment();
		// Environment variables are resolved first, so a value that becomes blank after resolution
		// is also dropped.
		for (Property each:getActualEnvironments(getEnvironments())) {
			if (StringUtils.isNotBlank(each.getValue())) {
				Environment.Variable var = new Environment.Variable();
				var.setKey(each.getName());
				var.setValue(each.getValue());
				env.addVariable(var);
			}
		}
		
		LineConsumer consumer = getLineConsumer();
		// The working directory is the project file's parent, not the workspace, so relative paths
		// inside the project resolve beside it.
		Commandline.ExecuteResult result = cmd.execute(getActualWorkingDir(), env, consumer,
				new com.welremex.quickbuild.execution.LineConsumer.ErrorLogger());
		int retCode = result.getReturnCode();
		
		// The totals are copied before the failure check, so the script getters still report them
		// when the step throws.
		errors = consumer.getTotalErrors();
		warnings = consumer.getTotalWarnings();
		errorInfo = consumer.getErrorInfo();
		
		// sometimes build may broken even when the return value is ZERO, so double check here
		if (retCode != 0 || consumer.isBuildFailed()) {
			// Example: with 2 errors and 1 warning the message starts with "failed (2 errors, 1
			// warnings):" followed by a tab and the full command line.
			StringBuffer sb = new StringBuffer("Executing below MSBuild command failed ("). 
					append(errors).append(" errors, ").append(warnings).append(" warnings):\n\t").append(cmd);
			if (!StringUtils.isBlank(errorInfo)) {
				sb.append("\n\nSee detailed errors below:\n").append(errorInfo);
			} else {
				sb.append("\nSee detailed errors in the log");
			}
			
			throw new QuickbuildException(sb.toString());
		}
	}
	
	/**
	 * The consumer must match the logger set up in getBuildCommand, because each one expects that
	 * logger's output format.
	 */
	private LineConsumer getLineConsumer() {
		if (isUseSystemLogger())
			return new MSBuildLoggerConsumer();
		else
			return new CustomLoggerConsumer();
	}

	
	private MSBuildCommand getBuildCommand() {
		MSBuildCommand cmd = new MSBuildCommand();
		try {
			// Argument order: no-logo flag, targets, properties, logger switches, additional
			// switches, and the project file last.
			cmd.noLogo().setTargets(getTargets()).setProperties(getProperties());
			
			// use QuickBuild console logger by default
			if (!isUseSystemLogger()) {
				// With /noconsolelogger, MSBuild's own console logger is turned off, so the
				// consumer sees only QBLogger's output.
				cmd.addArgValue("/noconsolelogger");
				StringBuffer sb = new StringBuffer();
				// Example: with logger params "PerformanceSummary" the argument becomes
				// "/l:QBLogger,<dll path>;PerformanceSummary;v=" followed by the lowercased name
				// of the verbosity mapped from the build log level.
				sb.append("/l:QBLogger,").append(FileUtils.locateLib(MSBuildStep.class, 
						LOGGER_DLL).getAbsolutePath());
				if (!StringUtils.isEmpty(getLoggerParams())) {
					sb.append(";").append(getLoggerParams());
				}
				sb.append(";v=").append(MSBuildCommand.Verbosity.fromLogLevel(Context.getConfiguration()
						.findLogLevel(getBuild())).name().toLowerCase());
				
				cmd.addArgValue(sb.toString());
			} else {
				// With the system logger, verbosity comes from the same log level but through the
				// command's own verbosity switch, and logger params are not used.
				cmd.setVerbosity(Context.getConfiguration().findLogLevel(getBuild()));
			}
			
			if (!StringUtils.isEmpty(getAdditionalSwitches())) {
				// The user's switches come after the logger switches, so any extra /logger switch
				// given here is added alongside the built-in choice.
				cmd.addArgLine(getAdditionalSwitches());
			}
			
			// A canonical path can fail with IOException; that is wrapped in a QuickbuildException
			// naming the resolved file.
			cmd.setProjectFile(getActualProjectFile().getCanonicalPath());
			
			return cmd;
		} catch (IOException e) {
			throw new QuickbuildException("Convert project file " + getActualProjectFile() + " to cannoical path failed!", e);
		}
	}
	
	private File getActualProjectFile() {
		// A relative project path is resolved against the workspace directory; an absolute one is
		// used as given.
		return FileUtils.resolvePath(Context.getConfiguration().getWorkspaceDir(), getProjectFile());
	}
	
	private File getActualWorkingDir() {
		File projectFile = getActualProjectFile();
		return projectFile.getParentFile();
	}
	
	@Editable(name="Project File", order=1000,
			description="Specify path to MSBuild project file. This argument also "
			+ "accepts Visual Studio solution files. A non-absolute path is considered "
			+ "to be relative to the workspace directory.")
	@NotEmpty
	@Scriptable
	@ScriptApi("Get MSBuild project file")
	public String getProjectFile() {
		return projectFile;
	}

	public void setProjectFile(String projectFile) {
		this.projectFile = projectFile;
	}

	@Editable(name="Targets", order=1200, description="Optional specify the build targets. Separated by spaces.")
	@Scriptable
	@ScriptApi("Get the build targets")
	public String getTargets() {
		return targets;
	}

	public void setTargets(String targets) {
		this.targets = targets;
	}

	@Editable(name="Build Properties", order=1300,
			description="Sets or overrides the project-level properties. "
			+ "Properties specified here will be used as what the switch /property does.")
	@ScriptApi("Get the build properties")
	@Scriptable
	public List<Property> getProperties() {
		return properties;
	}

	public void setProperties(List<Property> properties) {
		this.properties = properties;
	}

	@Editable(name="Additional Switches", order=1400,
			description="Specify additional command switches to MSBuild.exe. For example: /noautoresponse /maxcpucount:3. "
			+ "Reference <a target=\"_default\" href=\"http://msdn.microsoft.com/en-us/library/ms164311(v=VS.90).aspx\">"
			+ "MSBuild command line</a> page for available switches.")
	@ScriptApi("Get additional switches")
	@Scriptable
	public String getAdditionalSwitches() {
		return additionalSwitches;
	}

	public void setAdditionalSwitches(String extraSwitches) {
		this.additionalSwitches = extraSwitches;
	}

	@Editable(name="Environment Variables", order=2000, 
			description="Specify environment variables for MSBuild execution. For example, you may store "
			+ "version of current build into environment variable <i>buildVersion</i> by specifying "
			+ "variable name as <i>buildVersion</i> and variable value as <i>${build.version}</code></i>.<br>"
			+ "<b>NOTE:</b> Environment variables with blank value will be ignored.")
	@Advanced
	@ScriptApi("Get defined environment variables when executing the build command.")
	public List<Property> getEnvironments() {
		return environments;
	}

	public void setEnvironments(List<Property> environments) {
		this.environments = environments;
	}
	
	@Editable(name="Logger Parameters", order=2100, description="Optionally specify the logger parameters. " +
			"The parameters will be applied when using QuickBuild logger. Below example will display the time "
			+ "spent in tasks, targets, and projects and hide the list of items and properties:<br/>"
			+ "<code>PerformanceSummary;NoItemAndPropertyList</code> Reference"
			+ " <a href='http://msdn.microsoft.com/en-us/library/ms164311(v=VS.90).aspx' target='_default'>MSBuild Command Line</a>"
			+ " for available params.")
	@Advanced
	public String getLoggerParams() {
		return loggerParams;
	}
	
	public void setLoggerParams(String loggerParams) {
		this.loggerParams = loggerParams;
	}

	@Editable(name="Use MSBuild Logger", order=2200, description="Instead of using QuickBuild logger, use MSBuild logger or "
			+ "your own custom console logger. You may need specify the /logger switch in 'Additional Switches' field "
			+ "if you want to custom the logger.<br/><strong>NOTE:</strong>QuickBuild may not highlight the output "
			+ "correctly in this case.")
	@ScriptApi("Get whether use MSBuild logger or not.")
	@Advanced
	public boolean isUseSystemLogger() {
		return useSystemLogger;
	}

	public void setUseSystemLogger(boolean useSystemLogger) {
		this.useSystemLogger = useSystemLogger;
	}

	
	/**
	 * These three results are only meaningful after run() has finished, successfully or with the
	 * failure exception.
	 */
	@ScriptApi("Get total errors found by MSBuild.")
	public int getTotalErrors() {
		return errors;
	}

	@ScriptApi("Get total warnings found by MSBuild.")
	public int getTotalWarnings() {
		return warnings;
	}

	@ScriptApi("Get error information found by MSBuild.")
	public String getErrorInfo() {
		return errorInfo;
	}

	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		// The step has no working-directory field, since that directory comes from the project
		// file's parent, so any stored workingDir element is detached.
		Element workingDirElement = dom.getRootElement().element("workingDir");
		if (workingDirElement != null)
			workingDirElement.detach();
	}
}
