/*
 * Sorts the lines of standard MSBuild console output in two stages. In the EVENT stage, a line is
 * logged at ERROR or WARN when it matches an error or warning code pattern, and at INFO otherwise.
 * The first line whose trimmed text matches "Build FAILED" or "Build SUCCEEDED" moves consumption
 * to the summary stage, and also sets failed when the line contains FAILED. In the summary stage,
 * the "N Warning(s)" and "N Error(s)" lines set the counts. After a failure, the other summary
 * lines are logged at ERROR and collected for getErrorInfo.
 */
package com.welremex.quickbuild.plugin.builder.msbuild;

import com.welremex.quickbuild.log.Log.LogLevel;
import com.welremex.quickbuild.plugin.builder.msbuild.consumerrule.ConsumerRule;
import com.welremex.quickbuild.plugin.builder.msbuild.consumerrule.RegexRule;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class MSBuildLoggerConsumer extends LineConsumer {
	
	/**
	 * The stage is EVENT until the summary header and never returns to EVENT.
	 */
	private static enum LoggerStage {EVENT, BULID_SUMMARY}
	
	private static final Pattern ERROR_MSG_PATTERN = Pattern.compile(
			".*: error (C|CS|MSB|VCBLD|BC)\\d+: ");
	
	private static final Pattern WARNING_MSG_PATTERN = Pattern.compile(
			".*: warning (C|CS|MSB|VCBLD|BC)\\d+: ");
	
	private static final Pattern TOTAL_WARNINGS_PATTERN = Pattern.compile(
			"\\d+ Warning\\(s\\)");
	
	private static final Pattern TOTAL_ERRORS_PATTERN = Pattern.compile(
			"\\d+ Error\\(s\\)");
	
	private static final ConsumerRule ERROR_MSG_RULE = new RegexRule(
			ERROR_MSG_PATTERN);

	private static final ConsumerRule WARNING_MSG_RULE = new RegexRule(
			WARNING_MSG_PATTERN);
	
	private static final ConsumerRule TOTAL_ERRORS_RULE = new RegexRule(
			TOTAL_ERRORS_PATTERN);
	
	private static final ConsumerRule TOTAL_WARNINGS_RULE = new RegexRule(
			TOTAL_WARNINGS_PATTERN);
	
	private static final ConsumerRule SUMMARY_RULE = new RegexRule(
			Pattern.compile("Build (FAILED|SUCCEEDED)"));
	
	private StringBuffer errorBuffer = new StringBuffer();
	
	private LoggerStage stage = LoggerStage.EVENT;

	private void processEventLine(String line) {
		if (ERROR_MSG_RULE.satisfied(line)) {
			log(line, LogLevel.ERROR);
		} else if (WARNING_MSG_RULE.satisfied(line)) {
			log(line, LogLevel.WARN);
		} else {
			log(line, LogLevel.INFO);
		}
	}
	
	public void consume(String line) {
		switch (stage) {
		case EVENT:
			if (SUMMARY_RULE.satisfied(line.trim())) {
				log(line, LogLevel.INFO);
				if (line.contains("FAILED"))
					failed = true;
				stage = LoggerStage.BULID_SUMMARY;
			} else {
				processEventLine(line);
			}
			break;
		case BULID_SUMMARY:
			if (TOTAL_WARNINGS_RULE.satisfied(line)) {
				// For example, "    3 Warning(s)" splits on whitespace into [3, Warning(s)], so
				// warnings becomes 3 and the line is logged at WARN.
				warnings = Integer.valueOf(StringUtils.split(line)[0].trim());
				if (warnings > 0)
					log(line, LogLevel.WARN);
				else
					log(line, LogLevel.INFO);
			} else if (TOTAL_ERRORS_RULE.satisfied(line)) {
				errors = Integer.valueOf(StringUtils.split(line)[0].trim());
				if (errors > 0)
					log(line, LogLevel.ERROR);
				else
					log(line, LogLevel.INFO);
			} else if (line.startsWith("Time Elapsed")) {
				log(line, LogLevel.INFO);
			} else {
				// After a failed build, the remaining summary lines, such as the repeated error
				// list, are kept as error info.
				if (failed) {
					log(line, LogLevel.ERROR);
					errorBuffer.append(line).append("\n");
				} else {
					log(line, LogLevel.INFO);
				}
			}
			break;
		}
	}

	@Override
	public String getErrorInfo() {
		return errorBuffer.toString();
	}

}
