package com.welremex.quickbuild.plugin.builder.ant.backport;

import java.io.PrintStream;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.util.StringUtils;

/**
 * Ant logger that AntBuildStep passes with <tt>-logger</tt>; it runs inside the Ant process. Each
 * message goes to standard output as one line prefixed with its level (<tt>ERROR </tt>,
 * <tt>WARN </tt>, <tt>INFO </tt>, <tt>DEBUG </tt> or <tt>TRACE </tt>); further lines of the same
 * message start with a space. The closing <tt>BUILD SUCCESSFUL</tt> line has no prefix, as the step
 * looks for it to tell success.
 */
public class AntLogger implements BuildLogger {

	private int msgOutputLevel = Project.MSG_ERR;
	
	private PrintStream out = System.out;
	
	private boolean emacsMode;
	
	private long startTime = System.currentTimeMillis();
	
	@Override
	public void setMessageOutputLevel(int level) {
		msgOutputLevel = level;
	}

	@Override
	public void setOutputPrintStream(PrintStream output) {
		out = new PrintStream(output, true);
	}

	@Override
	public void setEmacsMode(boolean emacsMode) {
		this.emacsMode = emacsMode;
	}

	@Override
	public void setErrorPrintStream(PrintStream err) {
		// Errors go to the output stream too, so that their order relative to other messages
		// stays as it happened.
	}

	private static String getPrefix(int priority) {
		switch (priority) {
		case Project.MSG_ERR:
			return "ERROR ";
		case Project.MSG_WARN:
			return "WARN ";
		case Project.MSG_INFO:
			return "INFO ";
		case Project.MSG_VERBOSE:
			return "DEBUG ";
		default:
			return "TRACE ";
		}
	}
	
	private synchronized void log(int priority, String message) {
		if (priority > msgOutputLevel || message == null)
			return;
		String[] lines = message.split("\r?\n", -1);
		int count = lines.length;
		// A trailing line separator does not give an empty continuation line.
		if (count > 1 && lines[count-1].length() == 0)
			count--;
		out.println(getPrefix(priority) + lines[0]);
		for (int i=1; i<count; i++)
			out.println(" " + lines[i]);
	}
	
	@Override
	public void buildStarted(BuildEvent event) {
		startTime = System.currentTimeMillis();
	}

	@Override
	public void buildFinished(BuildEvent event) {
		Throwable error = event.getException();
		String time = "Total time: " + formatTime(System.currentTimeMillis() - startTime);
		if (error == null) {
			synchronized (this) {
				out.println("BUILD SUCCESSFUL");
			}
			log(Project.MSG_INFO, time);
		} else {
			StringBuilder message = new StringBuilder("BUILD FAILED");
			message.append(StringUtils.LINE_SEP);
			if (msgOutputLevel >= Project.MSG_VERBOSE)
				message.append(StringUtils.getStackTrace(error));
			else
				message.append(error.toString());
			log(Project.MSG_ERR, message.toString());
			log(Project.MSG_ERR, time);
		}
	}

	@Override
	public void targetStarted(BuildEvent event) {
		log(Project.MSG_INFO, event.getTarget().getName() + ":");
	}

	@Override
	public void targetFinished(BuildEvent event) {
	}

	@Override
	public void taskStarted(BuildEvent event) {
	}

	@Override
	public void taskFinished(BuildEvent event) {
	}

	@Override
	public void messageLogged(BuildEvent event) {
		String message = event.getMessage();
		if (event.getTask() != null && !emacsMode) {
			String label = "[" + event.getTask().getTaskName() + "] ";
			message = label + (message == null ? "" : message.replace("\n", "\n" + label));
		}
		log(event.getPriority(), message);
	}

	private static String formatTime(long millis) {
		long seconds = millis / 1000;
		long minutes = seconds / 60;
		if (minutes > 0)
			return minutes + " minute" + (minutes == 1 ? " " : "s ") + (seconds % 60) + " second" + (seconds % 60 == 1 ? "" : "s");
		else
			return seconds + " second" + (seconds == 1 ? "" : "s");
	}
	
}
