package com.welremex.quickbuild.plugin.scm.helper;

import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * Drives the command line client of an SCM in the working directory of a repository. Commands
 * failing with a non-zero exit code raise an {@link ScmException} whose message holds the error
 * output of the command.
 */
@SuppressWarnings("unchecked")
public abstract class ScmCli<S extends ScmCli<S, R, C>, R extends AbstractRepository<?>, C extends ScmCommand<R>> {

	public static final Date INVALID_DATE = new Date(0);
	
	/**
	 * Number of output lines kept for the message of a failed command.
	 */
	private static final int MAX_ERROR_LINES = 50;
	
	protected R repository;
	
	protected String encoding;
	
	public ScmCli(R repository, String encoding) {
		this.repository = repository;
		this.encoding = encoding;
	}

	public R getRepository() {
		return repository;
	}
	
	public File getWorkingDir() {
		return repository.getWorkingDir();
	}
	
	public Logger getLogger() {
		return repository.getLogger();
	}
	
	/**
	 * Brings the working directory up to date. If the repository settings changed since the last
	 * sync, the working directory is deleted first so it is created again from the new settings;
	 * the current settings are then saved.
	 */
	public S sync() {
		File workingDir = getWorkingDir();
		Map<String, AbstractRepository.Property> changedSettings = getRepository().getChangedSettings();
		if (!changedSettings.isEmpty() && workingDir.exists()) {
			getLogger().info("Repository setting changed, deleting working directory [" + workingDir + "]");
			FileUtils.deleteDir(workingDir);
		}
		try {
			doSync();
		} finally {
			if (!changedSettings.isEmpty())
				getRepository().saveRC();
		}
		return (S) this;
	}
	
	protected abstract void doSync();
	
	protected abstract C createCommand();
	
	public C buildCommand(String argLine) {
		C command = createCommand();
		command.setLine(argLine);
		return command;
	}
	
	public C buildCommand(String argLine, String value) {
		C command = buildCommand(argLine);
		command.setValue(value);
		return command;
	}
	
	public S run(String argLine, LineConsumer... consumers) {
		return run(buildCommand(argLine), consumers);
	}
	
	/**
	 * Runs the command in the working directory. The first consumer gets the standard output, the
	 * second the error output.
	 */
	public S run(C command, LineConsumer... consumers) {
		return run(getWorkingDir(), command, consumers);
	}
	
	/**
	 * Runs the command in the given directory, or in the current directory of the process if dir is
	 * null.
	 */
	public S run(File dir, final C command, LineConsumer... consumers) {
		final LineConsumer out = consumers.length > 0? consumers[0]: null;
		final LineConsumer err = consumers.length > 1? consumers[1]: null;
		final List<String> outLines = Collections.synchronizedList(new ArrayList<String>());
		final List<String> errLines = Collections.synchronizedList(new ArrayList<String>());
		
		Commandline.ExecuteResult result = command.execute(dir, new LineConsumer(encoding) {

			@Override
			public void consume(String line) {
				keep(outLines, line);
				if (out != null)
					out.consume(line);
			}
			
		}, new LineConsumer(encoding) {

			@Override
			public void consume(String line) {
				keep(errLines, line);
				if (err != null)
					err.consume(line);
				else
					getLogger().warn(command.mask(line));
			}
			
		});
		
		if (result.getReturnCode() != 0) {
			// Without error output, the last lines of the standard output tell what went wrong.
			List<String> messageLines = errLines.isEmpty()? outLines: errLines;
			StringBuilder message = new StringBuilder();
			message.append("Command '").append(command.getExePath()).append("' failed with exit code ")
					.append(result.getReturnCode());
			if (!messageLines.isEmpty())
				message.append(": ").append(command.mask(StringUtils.join(messageLines, "\n")));
			throw new ScmException(message.toString());
		}
		return (S) this;
	}
	
	private static void keep(List<String> lines, String line) {
		lines.add(line);
		if (lines.size() > MAX_ERROR_LINES)
			lines.remove(0);
	}
	
}
