package com.welremex.quickbuild.bootstrap;

import java.util.Stack;

/**
 * Transforms log messages written on behalf of a build (for instance to hide its secrets). 
 * The transformers of the current thread form a stack; the top one applies. 
 */
public interface LogMessageTransformer {

	static final ThreadLocal<Stack<LogMessageTransformer>> stack = new ThreadLocal<Stack<LogMessageTransformer>>() {

		@Override
		protected Stack<LogMessageTransformer> initialValue() {
			return new Stack<LogMessageTransformer>();
		}
		
	};
	
	String transformLogMessage(String message);
	
	public static void push(LogMessageTransformer transformer) {
		stack.get().push(transformer);
	}
	
	public static void pop() {
		stack.get().pop();
	}
	
	public static void clear() {
		stack.get().clear();
	}
	
	/**
	 * Applies the transformer on top of the current thread's stack, if any.
	 */
	public static String transform(String message) {
		Stack<LogMessageTransformer> transformers = stack.get();
		if (message != null && !transformers.isEmpty())
			return transformers.peek().transformLogMessage(message);
		else
			return message;
	}
	
}
