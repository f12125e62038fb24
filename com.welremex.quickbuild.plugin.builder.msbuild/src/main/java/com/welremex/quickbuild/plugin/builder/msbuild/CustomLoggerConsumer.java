/*
 * Sorts the lines printed by an MSBuild run that uses a custom logger, and picks a log level for
 * each one. Marker lines recognised by EVENT_RULE set the current event, and every line after a
 * marker is routed by that event until the next marker arrives. Lines before the first marker are
 * logged at ERROR when they match an MSB error code, and are then counted and kept; all other
 * lines are logged at INFO. A BUILD_SUMMARY marker sets failed, errors and warnings from its
 * parameters. The fields event, importance, showProperties and stage carry over between consume
 * calls, so lines must arrive in output order.
 */
package com.welremex.quickbuild.plugin.builder.msbuild;

import com.welremex.quickbuild.log.Log.LogLevel;
import com.welremex.quickbuild.plugin.builder.msbuild.consumerrule.ConsumerRule;
import com.welremex.quickbuild.plugin.builder.msbuild.consumerrule.EqualsRule;
import com.welremex.quickbuild.plugin.builder.msbuild.consumerrule.RegexRule;
import com.welremex.quickbuild.plugin.builder.msbuild.consumerrule.StartWithRule;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class CustomLoggerConsumer extends LineConsumer {
	
	private static enum BuildEvent { 
		BUILD_STARTED, BUILD_FINISHED, PROJECT_STARTED, PROJECT_FINISHED, TARGET_STARTED,
		TARGET_FINISHED, TASK_STARTED, TASK_FINISHED, MESSAGE_RAISED, ERROR_RAISED, 
		WARNING_RAISED, CUSTOM_EVENT, BUILD_SUMMARY, UNKNOWN};
	
	private static enum MessageImportance {HIGH, NORMAL, LOW};
	
	/**
	 * updateVariables splits marker lines on ':'. The second token names the event and the third
	 * holds its argument.
	 */
	private static final ConsumerRule EVENT_RULE = new StartWithRule("QB_LOGEVENT:");
	
	private static final ConsumerRule ERROR_RULE = new RegexRule(
			Pattern.compile(".*: error MSB\\d+: "));
		
	private static final ConsumerRule PROPERTIES_RULE = new EqualsRule("Initial Properties:", true);
	
	/**
	 * This is the event of the most recent marker. Its starting value UNKNOWN falls to the default
	 * INFO branch in outputLine.
	 */
	private BuildEvent event = BuildEvent.UNKNOWN;
	
	private MessageImportance importance = MessageImportance.NORMAL;
	
	private StringBuffer errorBuffer = new StringBuffer();
	
	/**
	 * This becomes true at the "Initial Properties:" line of a PROJECT_STARTED section, so the
	 * property dump after it goes to DEBUG.
	 */
	private boolean showProperties = false;
	
	private static enum Stage { START, EVENT}
	
	/**
	 * The stage is START until the first marker and never goes back to START.
	 */
	private Stage stage = Stage.START;
	
	@Override
	public void consume(String line) {
		if (EVENT_RULE.satisfied(line)) {
			stage = Stage.EVENT;
			updateVariables(line);
		} else if (stage == Stage.START) {
			if (ERROR_RULE.satisfied(line)) {
				// This count covers only lines seen before the first marker; a later BUILD_SUMMARY
				// marker overwrites it.
				errors ++;
				errorBuffer.append(line).append("\n");
				log(line, LogLevel.ERROR);				
			} else {
				log(line, LogLevel.INFO);				
			}
		} else {
			outputLine(line);
		}
	}
	
	/**
	 * For example, "QB_LOGEVENT:Message_Raised:Low" gives tokens [QB_LOGEVENT, Message_Raised,
	 * Low], so event becomes MESSAGE_RAISED and importance becomes LOW.
	 */
	private void updateVariables(String line) {
		String[] tokens = StringUtils.split(line, ':');
		try {
			// This test runs before event is reassigned, so it checks the previous event: leaving
			// a project-started section clears the properties flag.
			if (event == BuildEvent.PROJECT_STARTED)
				showProperties = false;
			event = BuildEvent.valueOf(tokens[1].toUpperCase());
		} catch (IllegalArgumentException e) {
			event = BuildEvent.UNKNOWN;
		}
		if (event == BuildEvent.MESSAGE_RAISED)
			importance = MessageImportance.valueOf(tokens[2].toUpperCase());
		else if (event == BuildEvent.BUILD_SUMMARY) {
			// For example, "Succeeded=True;TotalErrors=0;TotalWarnings=2" gives failed false,
			// errors 0 and warnings 2.
			Map<String, String> map = parseParams(tokens[2]);
			failed = !Boolean.valueOf(map.get("Succeeded").toUpperCase());
			errors = Integer.valueOf(map.get("TotalErrors"));
			warnings = Integer.valueOf(map.get("TotalWarnings"));
		}
	}
	
	private void outputLine(String line) {
		switch (event) {
		case ERROR_RAISED:
			log(line, LogLevel.ERROR);
			break;
		case WARNING_RAISED:
			log(line, LogLevel.WARN);
			break;
		case MESSAGE_RAISED:
			if (importance == MessageImportance.LOW)
				log(line, LogLevel.DEBUG);
			else			
				log(line, LogLevel.INFO);
			break;
		case PROJECT_STARTED:
			if (showProperties) {
				log(line, LogLevel.DEBUG);				
			} else if (PROPERTIES_RULE.satisfied(line)) {
				log(line, LogLevel.DEBUG);
				showProperties = true;
			} else {
				log(line, LogLevel.INFO);
			}
			break;
		case BUILD_SUMMARY:
			// Summary lines are never logged here; they are only kept as error info when the build
			// failed.
			if (failed)
				errorBuffer.append(line).append("\n");
			break;
		default:
			log(line, LogLevel.INFO);
			break;
		}
	}

	/**
	 * For example, "a=1; b=2" becomes {a=1, b=2}. Keys are trimmed but values are not, and a part
	 * with no '=' maps its key to null.
	 */
	private Map<String, String> parseParams(String params) {
		Map<String, String> map = new HashMap<String, String>();
		String[] tokens = StringUtils.split(params, ";");
		for (String each : tokens) {
			String[] values = StringUtils.split(each, "=");
			map.put(values[0].trim(), values.length<2? null:values[1]);
		}
		return map;
	}

	@Override
	public String getErrorInfo() {
		return errorBuffer.toString();
	}

}
