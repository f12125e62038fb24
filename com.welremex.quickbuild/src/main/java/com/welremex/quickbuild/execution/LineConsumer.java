package com.welremex.quickbuild.execution;

import java.nio.charset.Charset;

import com.welremex.quickbuild.Context;

/**
 * Consumes output of a command line by line. The encoding is used to decode the output; the 
 * platform encoding is used if it is not specified.
 */
public abstract class LineConsumer {

	private final String encoding;
	
	public LineConsumer() {
		this(null);
	}
	
	public LineConsumer(String encoding) {
		this.encoding = encoding;
	}
	
	Charset getCharset() {
		if (encoding != null)
			return Charset.forName(encoding);
		else
			return Charset.defaultCharset();
	}
	
	public abstract void consume(String line);
	
	/**
	 * Logs each line at debug level.
	 */
	public static class DebugLogger extends LineConsumer {

		public DebugLogger() {
		}
		
		public DebugLogger(String encoding) {
			super(encoding);
		}
		
		@Override
		public void consume(String line) {
			Context.getLogger().debug(line);
		}
		
	}
	
	/**
	 * Logs each line at info level.
	 */
	public static class InfoLogger extends LineConsumer {

		public InfoLogger() {
		}
		
		public InfoLogger(String encoding) {
			super(encoding);
		}
		
		@Override
		public void consume(String line) {
			Context.getLogger().info(line);
		}
		
	}
	
	/**
	 * Logs each line at warn level.
	 */
	public static class WarnLogger extends LineConsumer {

		public WarnLogger() {
		}
		
		public WarnLogger(String encoding) {
			super(encoding);
		}
		
		@Override
		public void consume(String line) {
			Context.getLogger().warn(line);
		}
		
	}
	
	/**
	 * Logs each line at error level.
	 */
	public static class ErrorLogger extends LineConsumer {

		public ErrorLogger() {
		}
		
		public ErrorLogger(String encoding) {
			super(encoding);
		}
		
		@Override
		public void consume(String line) {
			Context.getLogger().error(line);
		}
		
	}
	
	/**
	 * Discards each line.
	 */
	public static class NoOp extends LineConsumer {

		public NoOp() {
		}
		
		public NoOp(String encoding) {
			super(encoding);
		}
		
		@Override
		public void consume(String line) {
		}
		
	}
	
}
