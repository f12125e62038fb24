/*
 * Splits the configured command into a program and its arguments, then runs it in the resolved
 * working directory with the environment variables whose values are not blank. The exit code and
 * every output line are stored in transient fields. getResult and logContainsLine expose those
 * fields to the success condition, which is evaluated with this step as its context once the
 * process has ended. A false condition, or a non-zero exit when the condition is blank, throws
 * QuickbuildException.
 */
package com.welremex.quickbuild.plugin.basis;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Property;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Advanced;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.types.Environment;
import org.apache.tools.ant.types.Environment.Variable;
import org.hibernate.validator.constraints.NotEmpty;

/**
 * Runs one OS command. The step succeeds if its success condition holds; in that condition
 * <tt>current</tt> is this step, so <tt>current.result</tt> is the exit code and
 * <tt>current.logContainsLine(regex)</tt> looks through the command's output.
 */
@Editable(name="Command", order=10, category="Build", description="Run specified command in the "
		+ "workspace or in a specified directory.")
@ScriptApi("This step runs an OS command.")
public class CommandBuildStep extends Step {

	private static final long serialVersionUID = 1L;

	private String command;
	
	private String dirToRunCommand;
	
	private List<Property> environmentVariables = new ArrayList<Property>();
	
	/**
	 * This is the default condition. Setting it blank makes run fall back to a plain check that
	 * the exit code is zero.
	 */
	private String commandSuccessCondition = "current.result==0";
	
	/**
	 * Transient because the exit code and output belong to one run, not to the stored
	 * configuration. The fields hold the values of the latest run.
	 */
	private transient int result;
	
	/**
	 * Null until run starts, so logContainsLine returns false before any run.
	 */
	private transient List<String> outputLines;
	
	@Editable(order=100, description="Specify the command to run, with its arguments. Arguments "
			+ "containing spaces should be quoted.")
	@NotEmpty
	@Scriptable
	@ScriptApi("Get the command to run.")
	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	@Editable(order=200, name="Working Directory", description="Optionally specify the directory to "
			+ "run the command in. A non-absolute path is considered to be relative to the workspace "
			+ "directory. The workspace directory is used if not specified.")
	@Scriptable
	@Advanced
	@ScriptApi("Get directory to run the command in. Null if the workspace directory is used.")
	public String getDirToRunCommand() {
		return dirToRunCommand;
	}

	public void setDirToRunCommand(String dirToRunCommand) {
		this.dirToRunCommand = dirToRunCommand;
	}

	@Editable(order=300, name="Environment Variables", description="Specify environment variables "
			+ "for the command. Variables with blank value will be ignored.")
	@ScriptApi("Get environment variables defined for the command.")
	public List<Property> getEnvironmentVariables() {
		return environmentVariables;
	}

	public void setEnvironmentVariables(List<Property> environmentVariables) {
		this.environmentVariables = environmentVariables;
	}

	@Editable(order=400, description="Specify the condition for the command to be considered "
			+ "successful. <tt>current</tt> stands for this step, for example <i>current.result==0 && "
			+ "current.logContainsLine(\".*BUILD SUCCESSFUL.*\")</i>. If left empty, the command is "
			+ "successful when it returns 0.")
	@Script
	@Advanced
	@ScriptApi("Get the condition that decides whether the command is successful.")
	public String getCommandSuccessCondition() {
		return commandSuccessCondition;
	}

	public void setCommandSuccessCondition(String commandSuccessCondition) {
		this.commandSuccessCondition = commandSuccessCondition;
	}

	@ScriptApi("Get return code of the command.")
	public int getResult() {
		return result;
	}

	/**
	 * Whether a line of the command's output (standard output or error) matches the regular
	 * expression as a whole.
	 */
	@ScriptApi("Check whether any output line of the command matches specified regular expression.")
	public boolean logContainsLine(String regex) {
		if (outputLines == null)
			return false;
		for (String line: outputLines) {
			// String.matches must match the whole line. The regex "SUCCESS" does not match the
			// line "BUILD SUCCESSFUL", but ".*SUCCESS.*" does.
			if (line.matches(regex))
				return true;
		}
		return false;
	}

	@Override
	public void run() {
		// Ant's tokenizer honours quotes: gcc -o "my app" a.c gives four parts, with my app kept
		// as one. A blank command gives zero parts.
		String[] parts = org.apache.tools.ant.types.Commandline.translateCommandline(getCommand());
		if (parts.length == 0)
			throw new QuickbuildException("Command to run is not specified.");
		// The first part is the program. Each remaining part is added as a single argument value,
		// with no further splitting.
		Commandline cmdline = new Commandline(parts[0]);
		for (int i=1; i<parts.length; i++)
			cmdline.addArgValue(parts[i]);
		
		// Only variables with non-blank values are passed on. A blank value leaves the variable
		// out rather than setting it to empty.
		Environment env = new Environment();
		for (Property each: getActualEnvironments(getEnvironmentVariables())) {
			if (StringUtils.isNotBlank(each.getValue())) {
				Variable var = new Variable();
				var.setKey(each.getName());
				var.setValue(each.getValue());
				env.addVariable(var);
			}
		}
		
		// The list is assigned to outputLines before the process runs, so the condition can see
		// every line. Both consumers add to it while holding its lock, which serializes adds from
		// standard output and standard error.
		final List<String> lines = new ArrayList<String>();
		outputLines = lines;
		result = cmdline.execute(
				FileUtils.resolvePath(Context.getConfiguration().getWorkspaceDir(), getDirToRunCommand()), 
				env, new LineConsumer() {

			@Override
			public void consume(String line) {
				synchronized (lines) {
					lines.add(line);
				}
				Context.getLogger().info(line);
			}
			
		}, new LineConsumer() {

			@Override
			public void consume(String line) {
				synchronized (lines) {
					lines.add(line);
				}
				Context.getLogger().error(line);
			}
			
		}).getReturnCode();
		
		boolean successful;
		// The condition runs with this step as its context, so current.result is the code just
		// stored. For example, exit code 2 under the default condition evaluates to false and
		// throws "Command failed (return code: 2).". The script must return a Boolean, because of
		// the cast.
		if (StringUtils.isNotBlank(getCommandSuccessCondition())) {
			successful = (Boolean) Quickbuild.getInstance(ScriptEngine.class).evaluate(
					getCommandSuccessCondition(), Context.buildEvalContext(this, null));
		} else {
			successful = (result == 0);
		}
		if (!successful) {
			throw new QuickbuildException("Command failed (return code: " + result + ").");
		}
	}

}
