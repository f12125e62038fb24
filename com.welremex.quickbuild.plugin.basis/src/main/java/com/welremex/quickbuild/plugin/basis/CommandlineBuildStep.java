/*
 * Writes the commands text to a temporary script file and runs it with cmd /c on Windows or sh -e
 * elsewhere. It runs in the resolved working directory, with the environment variables whose
 * values are not blank. Standard output goes to the info log and standard error to the error log.
 * The output is not kept, so only the return code is available to scripts afterwards. The script
 * file is deleted in a finally block, and a non-zero code then fails the step.
 */
package com.welremex.quickbuild.plugin.basis;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Property;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Advanced;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.SystemUtils;
import org.apache.tools.ant.types.Environment;
import org.apache.tools.ant.types.Environment.Variable;
import org.hibernate.validator.constraints.NotEmpty;

/**
 * Runs lines of shell commands. The lines are written to a script file which the OS shell runs
 * (<tt>sh -e</tt>, or <tt>cmd /c</tt> on Windows), so shell syntax such as pipes and built-ins works.
 * The step fails if the script returns non-zero.
 */
@Editable(name="Command Line", order=20, category="Build", description="Run commands through the "
		+ "OS shell (sh on Unix, cmd on Windows). On Unix, the commands stop at the first failing one.")
@ScriptApi("This step runs commands through the OS shell.")
public class CommandlineBuildStep extends Step {

	private static final long serialVersionUID = 1L;

	private String commands;
	
	private String workingPath;
	
	private List<Property> environments = new ArrayList<Property>();
	
	/**
	 * Transient, so it holds only the latest run's code and is not stored with the configuration.
	 * It is zero until a run finishes.
	 */
	private transient int returnCode;
	
	@Editable(order=100, description="Specify the commands to run, one a line.")
	@Multiline
	@NotEmpty
	@Scriptable
	@ScriptApi("Get the commands to run.")
	public String getCommands() {
		return commands;
	}

	public void setCommands(String commands) {
		this.commands = commands;
	}

	@Editable(order=200, name="Working Directory", description="Optionally specify the directory to "
			+ "run the commands in. A non-absolute path is considered to be relative to the workspace "
			+ "directory. The workspace directory is used if not specified.")
	@Scriptable
	@Advanced
	@ScriptApi("Get directory to run the commands in. Null if the workspace directory is used.")
	public String getWorkingPath() {
		return workingPath;
	}

	public void setWorkingPath(String workingPath) {
		this.workingPath = workingPath;
	}

	@Editable(order=300, name="Environment Variables", description="Specify environment variables "
			+ "for the commands. Variables with blank value will be ignored.")
	@ScriptApi("Get environment variables defined for the commands.")
	public List<Property> getEnvironments() {
		return environments;
	}

	public void setEnvironments(List<Property> environments) {
		this.environments = environments;
	}

	@ScriptApi("Get return code of the commands.")
	public int getReturnCode() {
		return returnCode;
	}

	@Override
	public void run() {
		File scriptFile;
		try {
			// The suffix gives the extension each platform's shell expects. The text is written as
			// UTF-8, and a write failure becomes a QuickbuildException before any process starts.
			scriptFile = File.createTempFile("commands", SystemUtils.IS_OS_WINDOWS?".bat":".sh");
			org.apache.commons.io.FileUtils.writeStringToFile(scriptFile, getCommands(), "UTF-8");
		} catch (IOException e) {
			throw new QuickbuildException("Error writing commands to a script file.", e);
		}
		// Everything after the file is created sits in this try, so the finally removes the file
		// even if building or running the command throws.
		try {
			Commandline cmdline;
			if (SystemUtils.IS_OS_WINDOWS) {
				cmdline = new Commandline("cmd");
				cmdline.addArgValue("/c");
			} else {
				cmdline = new Commandline("sh");
				// With -e, sh exits at the first command that returns non-zero. For example, with
				// "make" on one line and "make install" on the next, a failing make skips the
				// install.
				cmdline.addArgValue("-e");
			}
			cmdline.addArgValue(scriptFile.getAbsolutePath());
			
			Environment env = new Environment();
			for (Property each: getActualEnvironments(getEnvironments())) {
				if (StringUtils.isNotBlank(each.getValue())) {
					Variable var = new Variable();
					var.setKey(each.getName());
					var.setValue(each.getValue());
					env.addVariable(var);
				}
			}
			
			returnCode = cmdline.execute(
					FileUtils.resolvePath(Context.getConfiguration().getWorkspaceDir(), getWorkingPath()), 
					env, new LineConsumer() {
	
				@Override
				public void consume(String line) {
					Context.getLogger().info(line);
				}
				
			}, new LineConsumer() {
	
				@Override
				public void consume(String line) {
					Context.getLogger().error(line);
				}
				
			}).getReturnCode();
		} finally {
			scriptFile.delete();
		}
		// This check runs after the finally, so the script is already deleted. For example, return
		// code 127 throws "Commands failed (return code: 127).".
		if (returnCode != 0)
			throw new QuickbuildException("Commands failed (return code: " + returnCode + ").");
	}

}
