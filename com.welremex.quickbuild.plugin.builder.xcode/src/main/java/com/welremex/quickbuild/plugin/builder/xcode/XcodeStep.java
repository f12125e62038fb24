/*
 * Configures and runs an xcodebuild invocation as a build step. run builds the command from the
 * editable properties, executes it in the build's workspace directory and passes two line
 * consumers: an XcodeLogger and an inline consumer that logs every line as an error. A non-zero
 * exit code is then turned into a QuickbuildException that quotes the captured errors.
 * renderLogAsHtml formats this step's log entries for display.
 */
package com.welremex.quickbuild.plugin.builder.xcode;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.log.BuildLogEntry;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

@Editable(name="Xcode", category="Build", description="Build Xcode project")
public class XcodeStep extends Step {

	private static final long serialVersionUID = 1L;

	private String target;
	
	private String project;
	
	private String sdk;
	
	private String scheme;
	
	private String configuration;
	
	private String arch;
	
	private String workspace;
	
	/**
	 * Default actions; buildCommand rejects a null or empty value.
	 */
	private String buildActions = "clean build";
	
	private String additionalParams;
	
	@Override
	public void run() {
		Commandline cmd = buildCommand();
		// Absolute form of the build's workspace directory, used as the directory the command runs
		// in.
		File workspaceDir = Context.getBuild().getConfiguration().getWorkspaceDir().getAbsoluteFile();
		
		XcodeLogger logger = new XcodeLogger();
		// Non-empty lines from the second consumer, kept for the failure message; empty lines are
		// still logged.
		final List<String> errorMessages = Lists.newArrayList();
		Commandline.ExecuteResult result = cmd.execute(workspaceDir, logger, new LineConsumer() {

			@Override
			public void consume(String line) {
				if (!Strings.isNullOrEmpty(line)) {
					errorMessages.add(line);
				}
				Context.getLogger().error(line);		
			}
			
		});
		// The output's last block has no blank line after it, so it is flushed here.
		logger.consume("");
		
		// On failure the message is the command, then the second consumer's lines, then up to five
		// errors from the logger; if both are empty, a pointer to the build log is used instead. A
		// zero return code ends the step normally even when errors were logged.
		if (result.getReturnCode() != 0) {
			StringBuffer sb = new StringBuffer("Executing command [").append(cmd).append("] failed:\n");
			String logError = logger.getErrorMessage();
			String errorOutput = errorMessages.isEmpty()?null:Joiner.on("\n").skipNulls().join(errorMessages); 
		
			boolean hasError = false;
			if (!Strings.isNullOrEmpty(errorOutput)) {
                sb.append(errorOutput).append("\n");
                hasError = true;
			}
			if (!Strings.isNullOrEmpty(logError)) {
				sb.append(logError);
				hasError = true;
			}
			if (!hasError) {
				sb.append("See detailed error in the build log");
			}
			throw new QuickbuildException(sb.toString());
		}
	}
	
	/**
	 * Arguments go in a fixed order: each option is added only when non-empty, as "-name" followed
	 * by its value, then the additional params line, then the build actions. For example, target
	 * "App", sdk "iphoneos" and the default actions give -target App -sdk iphoneos, then the line
	 * "clean build".
	 */
	private Commandline buildCommand() {
		Commandline cmd = new Commandline();
		cmd.setExecutable(getExecutable());
		
//        BuildTool: xcodebuild -target NAME 
//        -project DIRECTORY 
//        -sdk SDK 
//        -workspace NAME 
//        -scheme NAME 
//        -configuration NAME 
//        -arch ARCH 
//        [ACTIONS] 
//        [BUILD SETTINGS]		
		addArgument(cmd, "target", getTarget());
		addArgument(cmd, "project", getProject());
		addArgument(cmd, "sdk", getSdk());
		addArgument(cmd, "scheme", getScheme());
		addArgument(cmd, "configuration", getConfiguration());
		addArgument(cmd, "arch", getArch());
		addArgument(cmd, "workspace", getWorkspace());
		if (!Strings.isNullOrEmpty(getAdditionalParams())) {
			cmd.addArgLine(getAdditionalParams());
		}
		
		// Empty actions throw IllegalArgumentException before anything runs.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(getBuildActions()));
		cmd.addArgLine(getBuildActions());
		return cmd;
	}
	
	/**
	 * Renders one log entry as a div whose class is log- plus the lowercased level, such as
	 * log-warn. It holds the time as HH:mm:ss,SSS in the context time zone, an optional
	 * [stepPath@node] tag with a null path shown empty, the aligned level with spaces turned into
	 * &nbsp;, the message in italics, and each stack trace line on its own indented row.
	 */
	@Override
	public String renderLogAsHtml(BuildLogEntry logEntry, boolean showStep) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss,SSS");
		sdf.setTimeZone(Context.getTimeZone());

		StringBuffer buffer = new StringBuffer();
		buffer.append("<div class='log-entry log-").append(logEntry.getLogLevel()
				.name().toLowerCase()).append("'>");
		buffer.append(sdf.format(logEntry.getDate()));
		if (showStep) {
			buffer.append(" [" + ((logEntry.getStepPath()!=null?logEntry.getStepPath():"")) + "@" + logEntry.getNodeAddress() + "]");
		}
		buffer.append("&nbsp;" + logEntry.getLogLevel().align().replace(" ", "&nbsp;") + " - ");
		if (logEntry.getMessage() != null)
			buffer.append("<i>").append(StringUtils.formatAsHtml(logEntry.getMessage())).append("</i>");
		if (logEntry.getStackTrace() != null) {
			for (String line : StringUtils.split(logEntry.getStackTrace(), "\n")) {
				buffer.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;" + StringUtils.formatAsHtml(line));
			}
		}
		buffer.append("</div>");
		return buffer.toString();
	}
	
	/**
	 * Skipping null or empty values means unset properties add no flag at all.
	 */
	private static void addArgument(Commandline cmd, String name, String value) {
		if (!Strings.isNullOrEmpty(value)) {
			cmd.addArgLine("-"+name);
			cmd.addArgValue(value);
		}
	}

	/**
	 * Resolved from the plugin-wide setting each time a command is built.
	 */
	private String getExecutable() {
		return PluginSetting.getExecutablePath();
	}

	@Editable(name="Xcode project", order=900, description="Specifies the project name to build. Required if there are multiple project files in the same directory")
	@Scriptable
	@ScriptApi
	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	@Editable(name="Target", order=1000, description="Specifies the target name to build")	
	@Scriptable
	@ScriptApi
	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	@Editable(name="Xcode workspace", order=1100, description="Specifies the workspace name to build")
	@Scriptable
	@ScriptApi
	public String getWorkspace() {
		return workspace;
	}

	public void setWorkspace(String workspace) {
		this.workspace = workspace;
	}	
	
	@Editable(name="Scheme", order=1200, description="Specifies the scheme name to build. Required if building a workspace")
	@Scriptable
	@ScriptApi
	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	@Editable(name="Configuration", order=1400, description="Specifies the configuration name to be used when building each target")
	@Scriptable
	@ScriptApi
	public String getConfiguration() {
		return configuration;
	}

	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

	@Editable(name="Architecture", order=1500, description="Specifies the architecture when build each target")
	@Scriptable
	@ScriptApi
	public String getArch() {
		return arch;
	}

	public void setArch(String arch) {
		this.arch = arch;
	}

	@Editable(name="SDK", order=1600, description="Specifies the SDK when building an Xcode project or workspace. "
			+ "The argument can be an absolute path to an SDK, or the canonical name of an SDK")
	@Scriptable
	@ScriptApi
	public String getSdk() {
		return sdk;
	}
	
	public void setSdk(String sdk) {
		this.sdk = sdk;
	}

	/**
	 * Added as a raw argument line after the named options and before the build actions, only when
	 * non-empty.
	 */
	@Editable(name="Additional Params", order=2000, description="Specifies any additional parameters you want.")	
	@Scriptable
	@ScriptApi
	public String getAdditionalParams() {
		return additionalParams;
	}

	public void setAdditionalParams(String additionalParams) {
		this.additionalParams = additionalParams;
	}

	/**
	 * Passed as one argument line after every option and the additional params; an empty value
	 * makes buildCommand fail.
	 */
	@Editable(name="Build Action(s)", order=2100, description="Specifies one or more build actions with space separated. "
			+ "By default, the actions are clean and build. "
			+ "The build actions can be: clean, build, test, archive, installsrc, install.")
	@Scriptable
	@ScriptApi
	public String getBuildActions() {
		return buildActions;
	}

	public void setBuildActions(String buildActions) {
		this.buildActions = buildActions;
	}
}
