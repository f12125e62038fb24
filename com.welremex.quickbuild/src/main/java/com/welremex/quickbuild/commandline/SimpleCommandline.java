package com.welremex.quickbuild.commandline;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Command line with no dependency on the running server, used by the bootstrap to run tasks 
 * in a child process.
 */
public class SimpleCommandline {

	private final List<String> command = new ArrayList<String>();
	
	private File workingDir;
	
	public SimpleCommandline(String executable) {
		command.add(executable);
	}
	
	public SimpleCommandline addArgs(String... args) {
		command.addAll(Arrays.asList(args));
		return this;
	}
	
	/**
	 * Run the command in specified directory instead of the current directory of this process.
	 */
	public SimpleCommandline workingDir(File workingDir) {
		this.workingDir = workingDir;
		return this;
	}
	
	/**
	 * Execute the command and wait for it to finish, passing its standard output and error 
	 * output to specified consumers.
	 */
	public Result execute(SimpleLineConsumer outputConsumer, SimpleLineConsumer errorConsumer) {
		ProcessBuilder builder = new ProcessBuilder(command);
		if (workingDir != null)
			builder.directory(workingDir);
		Process process;
		try {
			process = builder.start();
		} catch (IOException e) {
			throw new RuntimeException("Unable to execute command " + command, e);
		}
		try {
			process.getOutputStream().close();
		} catch (IOException e) {
		}
		Thread outputReader = startReader(process.getInputStream(), outputConsumer);
		Thread errorReader = startReader(process.getErrorStream(), errorConsumer);
		try {
			int returnCode = process.waitFor();
			outputReader.join();
			errorReader.join();
			return new Result(returnCode);
		} catch (InterruptedException e) {
			process.destroy();
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
	}
	
	private static Thread startReader(final InputStream stream, final SimpleLineConsumer consumer) {
		Thread reader = new Thread() {

			@Override
			public void run() {
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						if (consumer != null)
							consumer.consume(line);
					}
				} catch (IOException e) {
				} finally {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}
			
		};
		reader.setDaemon(true);
		reader.start();
		return reader;
	}
	
	public static class Result {
		
		private final int returnCode;
		
		Result(int returnCode) {
			this.returnCode = returnCode;
		}
		
		public int getReturnCode() {
			return returnCode;
		}
		
	}
	
}
