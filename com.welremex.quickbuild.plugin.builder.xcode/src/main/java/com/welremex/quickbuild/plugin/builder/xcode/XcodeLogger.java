/*
 * Groups xcodebuild output into blocks separated by blank lines, picks a log level for each block
 * and logs it through the context logger, keeping what it judges to be errors. A blank line passed
 * to consume flushes the pending block, so the caller must send one final empty line to flush the
 * last block. The kept errors then feed getErrorMessage and getErrors.
 */
package com.welremex.quickbuild.plugin.builder.xcode;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.log.Log;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XcodeLogger extends LineConsumer {

	// Detect if a line is xcode prompt message
	// like: === CLEAN TARGET foo OF PROJECT bar WITH CONFIGURATION Release ===
	static final Pattern pTargetStart = Pattern.compile("^=== (BUILD|ARCHIVE|TEST|INSTALLSRC|INSTALL|CLEAN) TARGET (.*) ===");

	// e.g. "** BUILD FAILED **" or "** BUILD SUCCEEDED **"
	static final Pattern pTargetEnd = Pattern.compile("^\\*\\* (BUILD|ARCHIVE|TEST|INSTALLSRC|INSTALL|CLEAN) (FAILED|SUCCEEDED) \\*\\*");
	
	static final Pattern pInfo = Pattern.compile("^(\\d+) (warning|error)s? generated.");

	// Detect sign error, e.g.:
	// [BEROR]<unknown>:0: error: unable to sign code resource /Path...
	static final Pattern pSignError = Pattern.compile("^\\[BEROR\\](.*) error: (.*)");

	/**
	 * Lines of the current block; replaced with a fresh list after each flush.
	 */
	private List<String> block = Lists.newArrayList();
	
	/**
	 * Error blocks or lines in arrival order; nothing in this class clears it.
	 */
	List<String> errors = Lists.newArrayList();
	
	@Override
	public void consume(String line) {
		if (Strings.isNullOrEmpty(line)) {
			logLines();
			block = Lists.newArrayList();
		} else { 
			block.add(line);
		}
	}

	/**
	 * Decides the level in this order: a block that is exactly one target-end line logs as error
	 * when FAILED, else as info; otherwise any line containing ": error: " records that line and
	 * logs the block as error; otherwise a [BEROR] line or a last line like "2 errors generated."
	 * gives error, "7 warnings generated." gives warn, and anything else gives info. An empty
	 * block logs only a blank line.
	 */
	private void logLines() {
		if (!block.isEmpty()) {
			String msg = Joiner.on("\n").join(block);
			Matcher m = pTargetEnd.matcher(msg);
			if (m.matches()) {
				String status = m.group(2);
				if (status.equals("FAILED")) {
					errors.add(msg);
					Context.getLogger().error(msg);
				} else {
					Context.getLogger().info(msg);
				}
				return;
			}
			
			for (String each:block) {
				if (each.contains(": error: ")) {
					errors.add(each);
					Context.getLogger().error(msg);
					return;
				}
			}
			
			Log.LogLevel level = Log.LogLevel.INFO;
			for (String each: block) {
				// A line marked with [BEROR] is an error
				if (each.startsWith("[BEROR]")) {
					level = Log.LogLevel.ERROR;
					break;
				}
			}
			
			if (level != Log.LogLevel.ERROR) {
				// Detect warning/error summaries: e.g. "7 warnings generated."
				String last = Iterables.getLast(block);
				m = pInfo.matcher(last);
				if (m.matches()) {
					String l = m.group(2);
					if (l.startsWith("warning")) {
						level = Log.LogLevel.WARN;
					} else if (l.startsWith("error")) {
						level = Log.LogLevel.ERROR;
					}
				}
			}
			
			switch(level) {
			case WARN:
				Context.getLogger().warn(msg);
				break;
			case ERROR:
				errors.add(msg);
				Context.getLogger().error(msg);
				break;
			default:
				Context.getLogger().info(msg);
				break;
			}
			
			// A blank line follows the logged block, mirroring the separator in the output.
			Context.getLogger().info("");
		} else {
			Context.getLogger().info("");
		}
	}

	/**
	 * Joins at most the first five recorded errors with newlines; with 7 errors, errors 0 to 4 are
	 * returned with 4 separators.
	 */
	public String getErrorMessage() {
		StringBuffer sb = new StringBuffer();
		int count = Math.min(5, errors.size());
		for (int i=0; i<count; i++) {
			sb.append(errors.get(i));
			if (i+1 < count) {
				sb.append("\n");
			}
		}
		return sb.toString();
	}
	
	public List<String> getErrors() {
		return errors;
	}
}
