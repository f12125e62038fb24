/*
 * Evaluates Velocity templates against a caller's map after adding a fixed set of generic Velocity
 * tools. The tool map is filled once, at class load, and every evaluation context shares the same
 * tool instances. buildEvalContext copies the caller's map before adding the tools, so the
 * caller's map is left unchanged. evalTemplate uses the global Velocity singleton, unless extra
 * resource paths are given; in that case it builds a dedicated engine from the installation's
 * properties file, with those paths added.
 */
package com.welremex.quickbuild.util;

import com.welremex.quickbuild.bootstrap.Bootstrap;

import java.io.File;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.tools.generic.AlternatorTool;
import org.apache.velocity.tools.generic.ComparisonDateTool;
import org.apache.velocity.tools.generic.EscapeTool;
import org.apache.velocity.tools.generic.IteratorTool;
import org.apache.velocity.tools.generic.ListTool;
import org.apache.velocity.tools.generic.MathTool;
import org.apache.velocity.tools.generic.NumberTool;
import org.apache.velocity.tools.generic.SortTool;

public class VelocityUtils {
	
	/**
	 * Public and static, so every template evaluated through buildEvalContext sees these same tool
	 * objects.
	 */
	public static Map<String, Object> TOOLS = new HashMap<String, Object>();
	
	static {
		// Each key becomes a template variable name, so "esc" is reached as $esc and "math" as
		// $math.
		Map<String, Object> velocityTools = new HashMap<String, Object>();
		velocityTools.put("alternator", new AlternatorTool());
		velocityTools.put("date", new ComparisonDateTool());
		velocityTools.put("esc", new EscapeTool());
		velocityTools.put("mill", new IteratorTool());
		velocityTools.put("lists", new ListTool());
		velocityTools.put("math", new MathTool());
		velocityTools.put("number", new NumberTool());
		velocityTools.put("sorter", new SortTool());
		
    	TOOLS = velocityTools;
	}
	
	/**
	 * Evaluate Velocity template.
	 * @param template
	 * 			the template to be evaluated
	 * @param context
	 * 			the context for evaluating the velocity template
	 * @param additionalResourceLoaderPaths 
	 * 			additional resource loading paths when evaluating template, this can be 
	 * 			used to load include/macro etc resources
	 * @return
	 * 			the result of evaluation
	 */
	public static String evalTemplate(String template, Map<String, Object> context, 
			List<String> additionalResourceLoaderPaths) {
		try {   
			VelocityContext velocityCtx = buildEvalContext(context);
			StringWriter writer = new StringWriter();
			
			// A null or empty path list takes the global Velocity path; only a non-empty list pays
			// for building and initialising a new engine.
			if (additionalResourceLoaderPaths != null && !additionalResourceLoaderPaths.isEmpty()) {
				VelocityEngine ve = new VelocityEngine();
				Properties props = FileUtils.loadProps(new File(Bootstrap.installDir, "asset/velocity.properties"));
				// The loader path is a comma-separated list that starts with the installation's
				// asset directory; an install dir "/opt/qb" with paths ["/a", "/b"] gives
				// "/opt/qb/asset, /a, /b".
				StringBuilder resourceLoaderPaths = new StringBuilder(Bootstrap.installDir.getAbsolutePath() + "/asset");
				for (String additionalResourceLoaderPath: additionalResourceLoaderPaths)
					resourceLoaderPaths.append(", ").append(additionalResourceLoaderPath);				
				// This replaces any file.resource.loader.path read from velocity.properties.
				props.setProperty("file.resource.loader.path", resourceLoaderPaths.toString());
				// A per-call engine keeps the extra paths from reaching the global Velocity
				// singleton used by the else branch.
				ve.init(props);
				ve.evaluate(velocityCtx, writer, "velocity", template);
			} else {
				Velocity.evaluate(velocityCtx, writer, "velocity", template);
			}
			return writer.toString();
	    } catch (Exception e) {
			throw ExceptionUtils.wrapException("Failed to evaluate Velocity template.", e);
	    }
	}

	public static String evalTemplate(String template, Map<String, Object> context) {
		return evalTemplate(template, context, null);
	}

	public static VelocityContext buildEvalContext(Map<String, Object> context) {
		// A null context yields an empty map; a non-null one is copied, so the tool insertions
		// below never modify the caller's map.
		VelocityContext velocityCtx = new VelocityContext(context != null ? new HashMap<String, Object>(context) : new HashMap<String, Object>());
		// The tools are added after the copy, so they replace any caller entry with the same name,
		// such as "date" or "number".
		for (Map.Entry<String, Object> entry : TOOLS.entrySet()) {
			velocityCtx.put(entry.getKey(), entry.getValue());
		}
		return velocityCtx;
	}
}
