/*
 * Builds an HTML help page for a REST resource class by reflecting over its public methods. Each
 * annotated endpoint becomes a RestFunction, and the list is sorted by URI and rendered with a
 * Velocity template.
 */
package com.welremex.quickbuild.plugin.report.engine.rest;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.apache.commons.lang.StringUtils;

public class RestUtils {
	
	public static String getBaseUri(Class<?> clazz) {
		Path path = clazz.getAnnotation(Path.class);
		// A class without a class-level @Path fails here with a NullPointerException carrying this
		// message.
		Preconditions.checkNotNull(path, "Not a valid Rest class");
		return "/rest" + path.value();
	}
	
	public static String generateHelp(Class<?> clazz) {
		Map<String, Object> map = new HashMap<String, Object>();
		return generateHelp(clazz, getHelpTemplate(), map);
	}
	
	public static String generateHelp(Class<?> clazz, String template, Map<String, Object> context) {
		// getMethods includes inherited public methods, so a BaseReportRest subclass lists the
		// base endpoints too. The caller's context map gains the docroot and functions entries.
		Method[] methods = clazz.getMethods();
		List<RestFunction> functions = Lists.newArrayList();
		
		String baseUri = getBaseUri(clazz);
		
		for (Method each:methods) {
			if (isRestFunction(each)) {
				Path path = each.getAnnotation(Path.class);
				
				RestFunction func = new RestFunction();
				
				String subPath=null;
				if (path!=null) {
					subPath = path.value();
				}

				if (Strings.isNullOrEmpty(subPath)) {
					func.setUri(baseUri);
				} else {
					// A slash is inserted only when neither side has one: "/rest/report" and
					// "connections" give "/rest/report/connections", while "/size/{name}" is
					// appended as is.
					func.setUri(baseUri + (baseUri.endsWith("/") || subPath.startsWith("/") ? "" : "/") + subPath);
				}
				
				RestHelp help = each.getAnnotation(RestHelp.class);
				if (help!=null) {
					func.setDescription(help.value());
				} else {
					func.setDescription("");
				}
				
				ParamsHelp paramshelp = each.getAnnotation(ParamsHelp.class);
				if (paramshelp!=null)
					func.setParams(paramshelp);
				
				functions.add(func);
			}
		}
		
		// Sorting by URI string fixes the page order, whatever order getMethods returns.
		Collections.sort(functions, new Comparator<RestFunction>() {
			@Override
			public int compare(RestFunction o1, RestFunction o2) {
				return o1.getUri().compareTo(o2.getUri());
			}
		});
		
		context.put("docroot", Bootstrap.docroot);
		context.put("functions", functions);

		String html = ReportHelper.evaluateVelocity(template, context);
		// Any literal $docroot left in the rendered output is also replaced with the docroot
		// value.
		html = StringUtils.replace(html, "$docroot", Bootstrap.docroot);

		return html ;
	}
	
	private static boolean isRestFunction(Method method) {
		// A method counts as an endpoint if it has @Path, GET, POST or DELETE; other HTTP method
		// annotations are not recognised.
		return method.isAnnotationPresent(Path.class) || method.isAnnotationPresent(GET.class)
				|| method.isAnnotationPresent(POST.class) || method.isAnnotationPresent(DELETE.class);
	}
	
	private static String getHelpTemplate() {
		return ReportHelper.readClassResource(BaseReportRest.class, "help.vm");
	}
	
	
}
