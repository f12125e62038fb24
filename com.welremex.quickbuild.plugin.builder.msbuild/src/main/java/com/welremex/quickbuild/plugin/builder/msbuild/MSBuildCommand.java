/*
 * Builds an MSBuild command line through chained setters. Each setter appends one argument to the
 * inherited Commandline and returns this. The executable is set in the constructor from the plugin
 * setting, and arguments appear in the order the setters are called.
 */
package com.welremex.quickbuild.plugin.builder.msbuild;

import com.welremex.quickbuild.Property;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.log.Log.LogLevel;

import java.util.List;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("serial")
public class MSBuildCommand extends Commandline {
	/**
	 * This maps logging levels to MSBuild verbosity values. For example, DEBUG becomes DETAILED,
	 * which setVerbosity writes as "/v:detailed".
	 */
	public static enum Verbosity { QUIET, MINIMAL, NORMAL, DETAILED, DIAGNOSTIC; 
		public static Verbosity fromLogLevel(LogLevel level) {
			switch(level) {
			case ERROR:
				return QUIET;
			case WARN:
				return MINIMAL;
			case INFO:
				return NORMAL;
			case DEBUG:
				return DETAILED;
			case TRACE:
				return DIAGNOSTIC;
			default:
				throw new IllegalArgumentException("Unable to convert logleve " + level + " to MSBuild verbosity type.");
			}
		}
		
	};
	
	public MSBuildCommand() {
		setExecutable(MSBuildPluginSetting.getMSBuildExecutable());
	}
	
	public MSBuildCommand noLogo() {
		addArgLine("/nologo");
		return this;
	}
	
	/**
	 * Targets are split on whitespace, trailing ';' is removed from each, and they are joined with
	 * ';'. For example, "Clean; Build" yields "/t:Clean;Build". A null or empty string adds no
	 * argument.
	 */
	public MSBuildCommand setTargets(String targets) {
		if (StringUtils.isEmpty(targets))
			return this;
		
		String[] tokens = StringUtils.split(targets);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < tokens.length; i++) {
			String each = StringUtils.stripEnd(tokens[i].trim(), ";");
			if (!StringUtils.isEmpty(each)) {
				sb.append(each);				
				if (i+1 < tokens.length)
					sb.append(";");
			}
		}
		addArgValue("/t:" + sb.toString());
		return this;
	}
	
	/**
	 * For example, Configuration=Release and Platform=x86 yield
	 * "/property:Configuration=Release;Platform=x86". Values are appended as they are, and an
	 * empty list adds nothing.
	 */
	public MSBuildCommand setProperties(List<Property> properties) {
		if (properties.isEmpty())
			return this;
		
		StringBuffer sb = new StringBuffer("/property:");
		int i = 0;
		for (Property each: properties) {
			sb.append(each.getName()).append("=").append(each.getValue());
			if (i+1 < properties.size())
				sb.append(";");
			i++;
		}
		addArgValue(sb.toString());
		return this;
	}
	
	public MSBuildCommand setVerbosity(LogLevel level) {
		return setVerbosity(Verbosity.fromLogLevel(level));
	}
	
	public MSBuildCommand setVerbosity(Verbosity v) {
		addArgValue("/v:" + v.name().toLowerCase());
		return this;
	}
	
	/**
	 * The project file is added as a plain value at its position in call order.
	 */
	public MSBuildCommand setProjectFile(String projectFile) {
		addArgValue(projectFile);
		return this;
	}
	
}
