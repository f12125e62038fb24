/*
 * Runs Visual Studio devenv as a build step and fails the build when it exits with a non-zero
 * code. The command line is built from the quoted project path, a switch formed from the build
 * type and any extra switches; environment variables with non-blank values are added, and the
 * command runs in a directory derived from the project file's location. Every output line goes
 * through an OutputConsumer, which logs it and reads the succeeded, failed and skipped counts from
 * devenv's summary line. run copies those counts into transient fields that script getters expose,
 * then reports them, the command and up to five error lines in the thrown QuickbuildException.
 */
package com.welremex.quickbuild.plugin.builder.devenv;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Property;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Advanced;
import com.welremex.quickbuild.annotation.Choices;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.types.Environment;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Visual Studio Devenv", category="Build", description="Configure a Visual Studio Devenv based build step here. " 
			+ "By default, QuickBuild executes \"<b>devenv.com</b>\" to run this build step, and expects this file to be on the system path. "
			+ "If not, you will need to specify path to this file by configuring the Devenv plugin through the plugin management page.")
@ScriptApi("This step calls Visual Studio Devenv to build projects.")
public class DevenvStep extends Step {

	private static final long serialVersionUID = 1L;
	
	private String project;
	
	private String workingDir;
	
	/**
	 * The build type serves two purposes: it is passed to devenv as a switch, and it picks which
	 * summary line OutputConsumer looks for.
	 */
	private String buildType = "Build";
	
	private String additionalSwitches;
	
	private List<Property> environments = new ArrayList<Property>();
	
	/**
	 * These counters are not serialized with the step configuration and hold only the result of
	 * the latest run. They stay 0 before any run, and also when devenv printed no matching summary
	 * line.
	 */
	private transient int succeeded;
	
	private transient int failed;
	
	private transient int skipped;
	
	@Override
	public void run() {
		Commandline cmd = new Commandline();

		cmd.setExecutable(DevenvPluginSetting.getDevenvExecutable());
		// The project path is wrapped in double quotes before being added, while the additional
		// switches below are added exactly as entered.
		cmd.addArgLine("\"" + getProject() + "\"");
		// The build type becomes the switch itself, for example "Rebuild" gives "/Rebuild".
		cmd.addArgLine("/" + getBuildType());
		
		if (!StringUtils.isEmpty(getAdditionalSwitches()))
			cmd.addArgLine(getAdditionalSwitches());

		Environment env = new Environment();
		// Entries whose value is blank are skipped entirely, so a variable can't be set to an
		// empty value through this list.
		for (Property each: getActualEnvironments(getEnvironments())) {
			if (StringUtils.isNotBlank(each.getValue())) {
				Environment.Variable var = new Environment.Variable();
				var.setKey(each.getName());
				var.setValue(each.getValue());
				env.addVariable(var);
			}
		}
		// The consumer gets the same build type so that its summary pattern expects a line
		// starting with, for example, "========== Rebuild".
		OutputConsumer outputConsumer = new OutputConsumer(getBuildType());
		Commandline.ExecuteResult result = cmd.execute(getActualWorkingDir(), env, 
				outputConsumer, new LineConsumer.ErrorLogger());
		// The counts are copied before the return code is checked, so the getters still report
		// them after run throws.
		succeeded = outputConsumer.getSucceeded();
		failed = outputConsumer.getFailed();
		skipped = outputConsumer.getSkipped();
		
		if (result.getReturnCode() != 0) {
				
			StringBuffer sb = new StringBuffer().
				append("Executing below devenv command failed:\n").
				append("(").append(succeeded).
				append(" succeeded or up-to-date, ").
				append(failed).
				append(" failed, ").
				append(skipped).
				append(" skipped").
				append("). \n").
				append(cmd);
			
			// The message includes at most five lines that matched the error pattern. When no line
			// matched, it points to the build log instead.
			String errors = outputConsumer.getErrors();
			if (!StringUtils.isEmpty(errors)) {
				sb.append("\n\nSee detailed errors below:\n").
					append(errors);
			} else {
				sb.append("\n\nSee detailed erros in the build log");
			}
			throw new QuickbuildException(sb.toString());
		}
	}

	// The working directory is resolved against the directory containing the project file.
	private File getActualWorkingDir() {
		// The workspace directory is used only to locate the project file. For example, project
		// "src/App.sln" resolves to workspace/src/App.sln, and a relative working directory is
		// then taken under workspace/src.
		File projectFile = FileUtils.resolvePath(Context.getConfiguration().getWorkspaceDir(), getProject());
		return FileUtils.resolvePath(projectFile.getParentFile(), getWorkingDir());
	}
	
	@Editable(name="Project to Build", order=1100, description="Specify path to the devenv solution or project file. "
			+ "A non-absolute path is considered to be relative to the workspace directory.")
	@NotEmpty
	@Scriptable
	@ScriptApi("Get project to build")
	public String getProject() {
		// This value is required (@NotEmpty), and it is inserted into the command in quotes.
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	@Editable(name="Working Directory", order=1200, description="Optionally specify the working directory when executing the devenv command. "
			+ "A non-absolute path is considered to be relative to the workspace directory. If not specified, the workspace directory itself "
			+ "will be used.")
	@Scriptable
	@ScriptApi("Get working directory")
	public String getWorkingDir() {
		return workingDir;
	}

	public void setWorkingDir(String workingDir) {
		this.workingDir = workingDir;
	}

	@Editable(name="Build Type", order=1300, description="Specify how you want to build your project.")
	@NotEmpty
	@Choices({"Build", "Rebuild", "Clean", "Deploy"})
	@ScriptApi("Get the build type. The return value is one of \"Build\", \"Rebuild\", \"Clean\" and \"Deploy\".")
	public String getBuildType() {
		// The value is one of the four choices offered; it is also placed unescaped into
		// OutputConsumer's summary regex.
		return buildType;
	}

	public void setBuildType(String buildType) {
		this.buildType = buildType;
	}
	
	@Editable(name="Additional Switches", order=1400, description="Specify additional command switches to execute devenv. "
			+ "Refer to <a target='_default' href='http://msdn.microsoft.com/en-us/library/xee0c8y7(v=VS.90).aspx'>"
			+ "Devenv Command Line Switches</a> for available switches.")
	public String getAdditionalSwitches() {
		return additionalSwitches;
	}

	public void setAdditionalSwitches(String additionalSwitches) {
		this.additionalSwitches = additionalSwitches;
	}

	@Editable(name="Environment Variables", order=2000, 
			description="Specify environment variables for Devenv execution. For example, you may store version of current build into "
					+ "environment variable <i>buildVersion</i> by specifying variable name as <i>buildVersion</i> and variable value "
					+ "as <i>${build.version}</code></i>.<br><b>NOTE:</b> Environment variables with blank value will be ignored.")
	@Advanced
	@ScriptApi("Get defined environment variables when executing the build command.")
	public List<Property> getEnvironments() {
		// This returns the stored list itself, so changes to it affect the next run.
		return environments;
	}

	public void setEnvironments(List<Property> environments) {
		this.environments = environments;
	}

	/**
	 * All three count getters return what the last run read from devenv's summary line.
	 */
	@ScriptApi("Get number of succeeded projects")
	public int getSucceeded() {
		return succeeded;
	}

	@ScriptApi("Get number of failed projects")
	public int getFailed() {
		return failed;
	}

	@ScriptApi("Get number of skipped projects")
	public int getSkipped() {
		return skipped;
	}

}
