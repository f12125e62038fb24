package com.welremex.quickbuild.execution;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.tools.ant.types.Environment;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.model.Configuration;

/**
 * A command line made of an executable and arguments, which can be executed with its output 
 * passed line by line to {@link LineConsumer}s. Output lines, the command description and 
 * error messages go through the {@link SecretMasker} of the command line if there is one.
 * <p>
 * Consumers are called in the thread calling execute, so they see the same build context as 
 * the caller. 
 */
public class Commandline implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Maximum length of a command line description, used by {@link #willOverflow(String)}. 
	 * Windows limits a command line to 8191 characters when run through the shell.
	 */
	private static final int MAX_LENGTH = SystemUtils.IS_OS_WINDOWS? 8000: 100000;
	
	/**
	 * Number of the last error output lines kept for the error message of a failed command.
	 */
	private static final int MAX_ERROR_LINES = 50;
	
	private String executable;
	
	private final List<Argument> arguments = new ArrayList<Argument>();
	
	private SecretMasker secretMasker;
	
	public Commandline() {
	}
	
	/**
	 * @param command
	 * 			path of an existing executable, or a command line made of the executable and its 
	 * 			arguments separated by spaces; parts containing spaces should be quoted  
	 */
	public Commandline(String command) {
		if (StringUtils.isBlank(command))
			return;
		if (new File(command).isFile()) {
			executable = command;
		} else {
			String[] parts = org.apache.tools.ant.types.Commandline.translateCommandline(command);
			if (parts.length != 0) {
				executable = parts[0];
				for (int i=1; i<parts.length; i++)
					addArgValue(parts[i]);
			}
		}
	}
	
	public Commandline setExecutable(String executable) {
		this.executable = executable;
		return this;
	}
	
	/**
	 * Create an argument appended to this command line. 
	 */
	public Argument createArgument() {
		Argument argument = new Argument();
		arguments.add(argument);
		return argument;
	}
	
	/**
	 * Append specified line split into arguments at spaces. Quotes keep an argument together.
	 */
	public Commandline addArgLine(String line) {
		createArgument().setLine(line);
		return this;
	}
	
	/**
	 * Append specified value as a single argument.
	 */
	public Commandline addArgValue(String value) {
		createArgument().setValue(value);
		return this;
	}
	
	public Commandline addArguments(String[] values) {
		for (String value: values)
			addArgValue(value);
		return this;
	}
	
	public Commandline clearArgs() {
		arguments.clear();
		return this;
	}
	
	public void setSecretMasker(SecretMasker secretMasker) {
		this.secretMasker = secretMasker;
	}
	
	/**
	 * @return
	 * 			the arguments, not including the executable
	 */
	public String[] getArgumentParts() {
		List<String> parts = new ArrayList<String>();
		for (Argument argument: arguments) {
			for (String part: argument.parts)
				parts.add(part);
		}
		return parts.toArray(new String[parts.size()]);
	}
	
	/**
	 * Check whether the command line gets too long if specified argument is appended. 
	 */
	public boolean willOverflow(String argument) {
		return describe().length() + 1 + SecretMasker.quoteIfNecessary(argument).length() > MAX_LENGTH;
	}
	
	private String mask(String message) {
		if (secretMasker != null && message != null)
			return secretMasker.mask(message);
		else
			return message;
	}
	
	/**
	 * @return
	 * 			the executable and arguments separated by spaces and quoted if necessary, with 
	 * 			secrets masked
	 */
	public String describe() {
		StringBuilder builder = new StringBuilder();
		if (executable != null)
			builder.append(SecretMasker.quoteIfNecessary(executable));
		for (String part: getArgumentParts()) {
			if (builder.length() != 0)
				builder.append(" ");
			builder.append(SecretMasker.quoteIfNecessary(part));
		}
		return mask(builder.toString());
	}
	
	@Override
	public String toString() {
		return describe();
	}
	
	public ExecuteResult execute(LineConsumer outputConsumer, LineConsumer errorConsumer) {
		return execute(null, null, outputConsumer, errorConsumer, null);
	}
	
	public ExecuteResult execute(LineConsumer outputConsumer, LineConsumer errorConsumer, String input) {
		return execute(null, null, outputConsumer, errorConsumer, input);
	}
	
	public ExecuteResult execute(File workingDir, LineConsumer outputConsumer, LineConsumer errorConsumer) {
		return execute(workingDir, null, outputConsumer, errorConsumer, null);
	}
	
	public ExecuteResult execute(File workingDir, LineConsumer outputConsumer, LineConsumer errorConsumer, String input) {
		return execute(workingDir, null, outputConsumer, errorConsumer, input);
	}
	
	public ExecuteResult execute(Environment environment, LineConsumer outputConsumer, LineConsumer errorConsumer) {
		return execute(null, environment, outputConsumer, errorConsumer, null);
	}
	
	public ExecuteResult execute(Environment environment, LineConsumer outputConsumer, LineConsumer errorConsumer, String input) {
		return execute(null, environment, outputConsumer, errorConsumer, input);
	}
	
	public ExecuteResult execute(File workingDir, Environment environment, LineConsumer outputConsumer, LineConsumer errorConsumer) {
		return execute(workingDir, environment, outputConsumer, errorConsumer, null);
	}
	
	/**
	 * Execute this command line and wait for it to finish.
	 * 
	 * @param workingDir
	 * 			working directory of the command, null to use current directory of this process
	 * @param environment
	 * 			environment variables added to those of this process, may be null
	 * @param outputConsumer
	 * 			consumer of the standard output, null to discard it
	 * @param errorConsumer
	 * 			consumer of the error output, null to discard it
	 * @param input
	 * 			text fed to the standard input of the command, may be null
	 * @return
	 * 			result of the execution
	 */
	public ExecuteResult execute(File workingDir, Environment environment, LineConsumer outputConsumer, 
			LineConsumer errorConsumer, String input) {
		return doExecute(workingDir, environment, outputConsumer, null, errorConsumer, input);
	}
	
	/**
	 * Execute this command line and copy its standard output to specified stream as is, for 
	 * instance to save a diff into a file. The stream is not closed.
	 */
	public ExecuteResult execute(File workingDir, OutputStream output, LineConsumer errorConsumer) {
		return doExecute(workingDir, null, null, output, errorConsumer, null);
	}
	
	private ExecuteResult doExecute(File workingDir, Environment environment, LineConsumer outputConsumer, 
			final OutputStream output, LineConsumer errorConsumer, final String input) {
		if (executable == null)
			throw new QuickbuildException("Executable of the command line is not specified.");
		
		String description = describe();
		Context.getLogger().debug("Executing command: " + description);
		if (workingDir != null)
			Context.getLogger().debug("Command working directory: " + workingDir.getAbsolutePath());
		
		List<String> command = new ArrayList<String>();
		command.add(executable);
		for (String part: getArgumentParts())
			command.add(part);
		ProcessBuilder builder = new ProcessBuilder(command);
		if (workingDir != null)
			builder.directory(workingDir);
		if (environment != null && environment.getVariables() != null) {
			Map<String, String> processEnv = builder.environment();
			for (String variable: environment.getVariables()) {
				int index = variable.indexOf('=');
				if (index != -1)
					processEnv.put(variable.substring(0, index), variable.substring(index+1));
			}
		}
		
		final Process process;
		try {
			process = builder.start();
		} catch (IOException e) {
			throw new QuickbuildException(mask("Unable to execute command '" + description + "': " + e.getMessage()), e);
		}
		
		final Charset inputCharset = outputConsumer != null? outputConsumer.getCharset(): Charset.defaultCharset();
		Thread inputWriter = new Thread("Command input writer") {

			@Override
			public void run() {
				OutputStream stdin = process.getOutputStream();
				try {
					if (input != null) {
						stdin.write(input.getBytes(inputCharset));
						stdin.flush();
					}
				} catch (IOException e) {
					// the command does not read its input 
				} finally {
					IOUtils.closeQuietly(stdin);
				}
			}
			
		};
		inputWriter.setDaemon(true);
		inputWriter.start();
		
		// lines are read in separate threads and passed to consumers in this thread
		BlockingQueue<Line> lines = new LinkedBlockingQueue<Line>();
		startReader(process.getErrorStream(), errorConsumer, false, lines);
		int readers = 1;
		final IOException[] copyError = new IOException[1];
		Thread copier = null;
		if (output != null) {
			copier = new Thread("Command output copier") {

				@Override
				public void run() {
					try {
						IOUtils.copy(process.getInputStream(), output);
					} catch (IOException e) {
						Context.getLogger().error("Error copying command output.", e);
						copyError[0] = e;
					}
				}
				
			};
			copier.setDaemon(true);
			copier.start();
		} else {
			startReader(process.getInputStream(), outputConsumer, true, lines);
			readers++;
		}
		
		LinkedList<String> errorLines = new LinkedList<String>();
		try {
			while (readers != 0) {
				Line line = lines.take();
				if (line.text == null) {
					readers--;
				} else {
					String masked = mask(line.text);
					if (line.output) {
						if (outputConsumer != null)
							outputConsumer.consume(masked);
					} else {
						errorLines.add(masked);
						if (errorLines.size() > MAX_ERROR_LINES)
							errorLines.removeFirst();
						if (errorConsumer != null)
							errorConsumer.consume(masked);
					}
				}
			}
			if (copier != null)
				copier.join();
			if (copyError[0] != null) {
				process.destroy();
				throw new QuickbuildException(mask("Unable to copy output of command '" + description + "': " + copyError[0].getMessage()), copyError[0]);
			}
			int returnCode = process.waitFor();
			String errorMessage;
			if (!errorLines.isEmpty())
				errorMessage = StringUtils.join(errorLines, "\n");
			else
				errorMessage = null;
			return new ExecuteResult(description, returnCode, errorMessage);
		} catch (InterruptedException e) {
			throw interrupted(process, e);
		}
	}
	
	private static RuntimeException interrupted(Process process, InterruptedException e) {
		Configuration configuration = Context.getConfiguration();
		try {
			if (configuration != null)
				configuration.runCommandPreKillScript();
		} finally {
			try {
				// children of the command, taken before it ends and they lose their parent (Java 9 and later)
				Stream<?> descendants = (Stream<?>) Process.class.getMethod("descendants").invoke(process);
				Method destroy = Class.forName("java.lang.ProcessHandle").getMethod("destroy");
				for (Object descendant: descendants.toArray())
					destroy.invoke(descendant);
			} catch (Exception e2) {
				// an older Java ends the command alone
			}
			process.destroy();
			Thread.currentThread().interrupt();
		}
		return new RuntimeException(e);
	}
	
	private static void startReader(final InputStream stream, LineConsumer consumer, final boolean output, 
			final BlockingQueue<Line> lines) {
		final Charset charset = consumer != null? consumer.getCharset(): Charset.defaultCharset();
		Thread reader = new Thread(output? "Command output reader": "Command error reader") {

			@Override
			public void run() {
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset));
				try {
					String text;
					while ((text = reader.readLine()) != null) 
						lines.add(new Line(output, text));
				} catch (IOException e) {
					// stream closed as the process is destroyed
				} finally {
					IOUtils.closeQuietly(reader);
					lines.add(new Line(output, null));
				}
			}
			
		};
		reader.setDaemon(true);
		reader.start();
	}
	
	private static class Line {
		
		final boolean output;
		
		/**
		 * null marks end of the stream
		 */
		final String text;
		
		Line(boolean output, String text) {
			this.output = output;
			this.text = text;
		}
		
	}
	
	/**
	 * One or more arguments of the command line.
	 */
	public static class Argument implements Serializable {

		private static final long serialVersionUID = 1L;
		
		private String[] parts = new String[0];
		
		/**
		 * Set a single argument. A null value sets no argument.
		 */
		public void setValue(String value) {
			if (value != null)
				parts = new String[] {value};
			else
				parts = new String[0];
		}
		
		/**
		 * Set arguments by splitting specified line at spaces. Quotes keep an argument together.
		 */
		public void setLine(String line) {
			if (line != null)
				parts = org.apache.tools.ant.types.Commandline.translateCommandline(line);
			else
				parts = new String[0];
		}
		
	}
	
	public static class ExecuteResult implements Serializable {
		
		private static final long serialVersionUID = 1L;

		private final String command;
		
		private final int returnCode;
		
		private final String errorMessage;
		
		public ExecuteResult(String command, int returnCode, String errorMessage) {
			this.command = command;
			this.returnCode = returnCode;
			this.errorMessage = errorMessage;
		}
		
		public int getReturnCode() {
			return returnCode;
		}
		
		/**
		 * @return
		 * 			last lines of the error output, or null if the command printed no error
		 */
		public String getErrorMessage() {
			return errorMessage;
		}
		
		/**
		 * @throws QuickbuildException
		 * 			if the command returned a non-zero code 
		 */
		public void checkReturnCode() {
			if (returnCode != 0)
				throw buildException();
		}
		
		/**
		 * Build the exception describing failure of the command.
		 */
		public QuickbuildException buildException() {
			StringBuilder message = new StringBuilder();
			message.append("Command '").append(command).append("' failed with return code ").append(returnCode).append(".");
			if (errorMessage != null)
				message.append("\n").append(errorMessage);
			return new QuickbuildException(message.toString());
		}
		
	}
	
}
