/*
 * Classifies each line devenv prints. Lines matching a compiler or linker diagnostic pattern are
 * logged as error or warning and collected; every other line is logged as info and checked against
 * a summary pattern built for the build type. A matching summary overwrites the succeeded, failed
 * and skipped counts, so the last such line wins. Logging goes to the build context's logger when
 * a Quickbuild instance exists, and to this class's logger otherwise.
 */
package com.welremex.quickbuild.plugin.builder.devenv;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.log.Log;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputConsumer extends LineConsumer {

	private static final Logger logger = LoggerFactory.getLogger(OutputConsumer.class);
	
	/**
	 * For example, "a.cpp(12): error C2065: " matches with group 1 "error", and "fatal error
	 * LNK1104: " matches as well.
	 */
	public static final Pattern MSG_PATTERN = Pattern.compile(".*(fatal error|error|warning) (C|CS|MSB|VCBLD|BC|LNK)\\d+: ");
	
	/**
	 * This pattern is compiled per instance because its text depends on the build type.
	 */
	private final Pattern SUMMARY_PATTERN; 
	
	private int succeeded;
	
	private int failed;
	
	private int skipped;
	
	private List<String> errors = Lists.newArrayList();
	private List<String> warnings = Lists.newArrayList();
	
	public OutputConsumer(String buildType) {
		this.SUMMARY_PATTERN = getSummaryPattern(buildType);
	}
	
	public void consume(String line) {
		Log.LogLevel level = parseLogLevel(line);

		switch (level) {
		case ERROR:
			getLogger().error(line);
			errors.add(line);
			break;
		case WARN:
			getLogger().warn(line);
			warnings.add(line);
			break;
		default:
			Matcher m = SUMMARY_PATTERN.matcher(line);
			// The pattern always has four groups: group 1 is the text after the build type, and
			// groups 2 to 4 are the three counts.
			if (m.find() && m.groupCount()>=4) {
				succeeded = Integer.valueOf(m.group(2)); 
				failed = Integer.valueOf(m.group(3)); 
				skipped = Integer.valueOf(m.group(4));
			}
			getLogger().info(line);
		}
	}

	static Log.LogLevel parseLogLevel(String line) {
		Matcher m = MSG_PATTERN.matcher(line);
		Log.LogLevel level = Log.LogLevel.INFO;
		if (m.find()) {
			if (m.groupCount() == 2) {
				String str = m.group(1);
				// "fatal error" also contains "error", so it maps to ERROR. Any line the pattern
				// does not match stays at INFO.
				if (str.contains("error"))
					return Log.LogLevel.ERROR;
				else if (str.equalsIgnoreCase("warning"))
					return Log.LogLevel.WARN;
			}
		}
		return level;
	}
	
	private static Logger getLogger() {
		if (Quickbuild.getInstance() == null)
			return logger;
		else
			return Context.getLogger();
	}

	public int getSucceeded() {
		return succeeded;
	}

	public int getFailed() {
		return failed;
	}

	public int getSkipped() {
		return skipped;
	}

	// Joins at most the first five collected error lines.
	public String getErrors() {
		StringBuffer sb = new StringBuffer();
		
		int count = Math.min(5, errors.size());
		for (int i=0; i<count; i++) {
			sb.append(errors.get(i));
			if (i+1 < count)
				sb.append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * Unlike getErrors, these accessors return every collected line, not just the first five.
	 */
	public List<String> errors() {
		return errors;
	}
	
	public List<String> warnings() {
		return warnings;
	}
	
	static Pattern getSummaryPattern(String buildType) {
		// For "Build", the pattern accepts a line such as "========== Build: 3 succeeded or
		// up-to-date, 1 failed, 0 skipped ==========", which yields 3, 1 and 0. Other build types
		// expect only "succeeded," before the failed count.
		String str = "^========== " + buildType + "(.*): ";
		if ("Build".equalsIgnoreCase(buildType)) {
			str += "(\\d+) succeeded or up-to-date, ";
		} else {
			str += "(\\d+) succeeded, ";
		}
		str += "(\\d+) failed, (\\d+) skipped ==========$";
		return Pattern.compile(str);	
	}
}
