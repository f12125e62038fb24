/*
 * Static helpers for report templates and report code: totals and extremes over number lists,
 * cropping and wrapping text into HTML, splitting Java class, method and file names, joining and
 * relativizing paths, looking up committers, and formatting values through the DataTypes registry.
 * Many build lookups pass straight through to BuildUtils. latestBuildsToLinks reverses a build id
 * list, fetches fragments, and emits escaped, comma-separated HTML links. Extending StringUtils
 * lets helpers such as isEmpty be called unqualified. getInstance hands out one shared object
 * where an instance is needed instead of static calls.
 */
package com.welremex.quickbuild.plugin.report.engine.util;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.util.DateRange;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.tools.ant.util.FileUtils;
import org.apache.velocity.tools.generic.EscapeTool;
import org.apache.wicket.util.resource.IStringResourceStream;
import org.apache.wicket.util.resource.StringBufferResourceStream;
import org.hibernate.Session;

public class ReportUtils extends StringUtils implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Single shared instance returned by getInstance; created eagerly when the class loads.
	 */
	private static ReportUtils instance = new ReportUtils();
	
	/**
	 * Default cap used by the two-argument limitAddingValue, which keeps only the newest 50
	 * entries.
	 */
	public static final int LIST_MAX_SIZE = 50;
	
	/**
	 * Crop position for wrapText: keep the start and end of the text with the marker in between.
	 */
	public static final int CROP_CENTER = 0;
	
	/**
	 * Crop position for wrapText: keep only the tail of the text, prefixed by the marker.
	 */
	public static final int CROP_FROM_START = 1;
	
	public static ReportUtils getInstance() {
		return instance;
	}
	
	public String listAsCsv(List list) {
		return DataTypes.LIST.asString(list);
	}
	
	/**
	 * Returns "" for an empty list before any lookup. Otherwise the caller's list is reversed in
	 * place by getLatestBuilds, so callers see their id order flipped afterwards.
	 */
	public String latestBuildsToLinks(List<Long> builds, int maxSize) {
		if (builds.size() == 0)
			return "";
		
		List<BuildFragment> fragments = getLatestBuilds(builds, maxSize);
		
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<fragments.size(); i++) {
			BuildFragment fragment = fragments.get(i);
			
			String link = BuildUtils.getBuildUrl(fragment);
			
			String cssClass = getBuildCssClass(fragment);
			// Only the version text is escaped; the URL and the class attribute are inserted as
			// built.
			link = "<a href=\"" + link + "\" " + cssClass + ">" + escapeHtml(fragment.getVersion()) + "</a>";
			sb.append(link);
			if (i + 1 < fragments.size()) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Turns the status enum name into a second CSS class, e.g. a status named FAILED gives
	 * class="build-status failed".
	 */
	private static String getBuildCssClass(BuildFragment build) {
		return "class=\"build-status " + build.getStatus().name().toLowerCase() + "\"";
	}
	
	public static boolean isBuildIdValid(Long buildId) {
		return buildId != null && buildId > 0;
	}
	
	/**
	 * Returns the same list object when it already fits, otherwise a new copy. With [1,2,3,4,5],
	 * size 3: fromStart gives [1,2,3], otherwise [3,4,5]. Null input gives null.
	 */
	public static <T> List<T> limitListSize(List<T> sourceList, int size, boolean fromStart) {
		if (sourceList == null) {
			return null;
		}
		
		if (sourceList.size() <= size) {
			return sourceList;
		}
		
		if (fromStart) {
			return new ArrayList<T>(sourceList.subList(0, size));
		}
		else {
			return new ArrayList<T>(sourceList.subList(sourceList.size() - size, sourceList.size()));
		}
	}
	
	/**
	 * A null value returns sourceList untouched, even when it is null. Otherwise the value is
	 * appended to the passed list itself before trimming, so the caller's list grows even when a
	 * trimmed copy is returned.
	 */
	public static List limitAddingValue(List sourceList, Object value,
			int size, boolean fromStart) {
		if (value == null) {
			return sourceList;
		}
		
		if (sourceList == null) {
			sourceList = new ArrayList<Object>();
		}
		
		sourceList.add(value);
		return limitListSize(sourceList, size, fromStart);
	}
	
	/**
	 * Keeps the last LIST_MAX_SIZE entries, so the oldest values drop off first.
	 */
	public static List limitAddingValue(List sourceList, Object value) {
		return limitAddingValue(sourceList, value, LIST_MAX_SIZE, false);
	}

	public static IStringResourceStream getStringResourceStream(String template) {
		StringBufferResourceStream sb = new StringBufferResourceStream();
		sb.append(template);
		return sb;
	}
	
	/**
	 * Null elements count as zero; an empty or null list gives 0.
	 */
	public static double totals(List<? extends Number> list) {
		if (list==null || list.size()==0)
			return 0;
		
		double totals = 0;
		
		for (Number n: list) {
			totals += ((n==null) ? 0 : n.doubleValue());
		}
		
		return totals;
	}
	
	/**
	 * Null elements add zero but still count in the divisor: [2, null, 4] gives 6 / 3 = 2.
	 */
	public static double average(List<? extends Number> list) {
		if (list==null || list.size()==0)
			return 0;
		
		double totals = totals(list);
		return totals/list.size();
	}
	
	/**
	 * Returns 0.0 for an empty or null list. Because the comparison is strict, the first of
	 * several equal maxima is returned, as the element object itself.
	 */
	public static Number max(List<Number> list) {
		if (list==null || list.size()==0)
			return 0.0;

		Number max = Double.NEGATIVE_INFINITY;
		for (Number n: list) {
			if (max.doubleValue() < n.doubleValue())
				max = n;			
		}
		
		return max;
	}
	
	/**
	 * Returns 0.0 for an empty or null list. The strict comparison keeps the first of several
	 * equal minima.
	 */
	public static Number min(List<Number> list) {
		if (list==null || list.size()==0)
			return 0.0;

		Number min = Double.MAX_VALUE;
		for (Number n: list) {
			if (min.doubleValue() > n.doubleValue())
				min = n;			
		}
		
		return min;
	}

	/**
	 * returns the color for the specified coverage
	 */
	public static String getCoverageColor(Number coverage) {
		return CoverageLevel.fromNumber(coverage).getColor();
	}
	
	/**
	 * returns the priority color, ie the color displayed when displaying violation.
	 */
	public static String getPriorityColor(String priority) {
		// Matching ignores case; null or any unknown priority falls through to the last color.
		if ("HIGH".equalsIgnoreCase(priority))
			return "#FF1A00";
		if ("MEDIUM".equalsIgnoreCase(priority))
			return "#FF7400";
		if ("NORMAL".equalsIgnoreCase(priority))
			return "#CCB800";
		return "#00AA99";
	}
	
	public static String cropText(String str, int cropLength) {
		return wrapText(str, cropLength, null, true);
	}
	
	public static String cropText(String str, int cropLength, int position) {
		return wrapText(str, cropLength, null, true, position);
	}
	
	public static String wrapText(String str, int wrapLength) {
		return wrapText(str, wrapLength, null);
	}
	
	public static String wrapText(String str, int wrapLength, String newLineStr) {
		return wrapText(str, wrapLength, newLineStr, false);
	}
	
	public static String wrapText(String str, int wrapLength, 
			String newLineStr, boolean cropWord) {
		return wrapText(str, wrapLength, newLineStr, cropWord, 0);
	}
	
	/**
	 * Wrap the string to the expected length, or crop it by filling three dots in the crop position.
	 * 
	 * @param str
	 *			String to wrap
	 * @param wrapLength
	 *			Length after wrapping
	 * @param newLineStr
	 *			String inserted at each line break
	 * @param cropWord
	 *			If true, the string is cropped and three dots are filled in,
	 *			otherwise the string is wrapped into multiple lines.
	 * @param cropPosition
	 * 			Position of the three dots when cropping. By default it is at the middle position.
	 * @return
	 *			Wrapped string
	 */
	public static String wrapText(String str, int wrapLength, String newLineStr, boolean cropWord,
			int cropPosition) {
		// A string shorter than wrapLength comes back unchanged; one of exactly wrapLength still
		// goes through wrapping or cropping.
		if (str==null || str.length()<wrapLength)
			return str;
		
		if (wrapLength<1)
			return str;
				
		if (!cropWord) {
			// The final true lets WordUtils split words longer than wrapLength.
			return WordUtils.wrap(str, wrapLength, newLineStr, true);
		}

		if (cropPosition==CROP_FROM_START) {
			// The result is the marker plus the last wrapLength characters, so it is three
			// characters longer than wrapLength.
			return PATH_APPEND + str.substring(str.length()-wrapLength);
		}
		
		// Splits the space left after the marker between both ends, e.g. wrapLength 10 on
		// "abcdefghijkl" gives length 3 and "abc...jkl". For wrapLength 2, (2-3)/2 truncates to 0,
		// which is raised to 1.
		int length = ((wrapLength-PATH_APPEND.length()) / 2);
		if (length<1)
			length=1;
		String firstPart = str.substring(0, length);
		String lastPart = str.substring(str.length()-length, str.length());
		
		return firstPart + PATH_APPEND + lastPart;
	}
	
	public static String wrapAsHtmlMultiline(String str, int wrapLength, String newLineStr, boolean cropWord,
			int cropPosition, boolean escapeHtml) {
		// Null or empty input gives "", unlike wrapText, which returns null for null.
		if (StringUtils.isEmpty(str))
			return "";
		
		String result = wrapText(str, wrapLength, newLineStr, cropWord, cropPosition);
		
		if (escapeHtml) {
			EscapeTool escaper = new EscapeTool();
			result = escaper.html(result);
		}

		// This runs after escaping because escaping would otherwise turn the inserted "<br/>" and
		// "&nbsp;" into literal text.
		result = replaceSpaceToHtmlCode(result);

		return result;
	}
	
	public static String replaceSpaceToHtmlCode(String original) {
		if (StringUtils.isEmpty(original))
			return "";
		
		// Newlines become "<br/>" and a tab becomes four non-breaking spaces. Each pair of spaces
		// then becomes two non-breaking spaces, so single spaces stay breakable. Three spaces
		// become "&nbsp;&nbsp; ".
		String result = StringUtils.replace(original, "\n", "<br/>");
		
		result = StringUtils.replace(result, "\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
		
		return StringUtils.replace(result, "  ", "&nbsp;&nbsp;");
	}
	
	/**
	 * Wraps instead of cropping; the crop position is ignored because cropWord is false.
	 */
	public static String wrapAsHtmlMultiline(String str, int wrapLength, String newLineStr, boolean escapeHtml) {
		return wrapAsHtmlMultiline(str, wrapLength, newLineStr, false, CROP_CENTER, escapeHtml);
	}
	
	/**
	 * Escapes HTML by default.
	 */
	public static String wrapAsHtmlMultiline(String str, int wrapLength, String newLineStr) {
		return wrapAsHtmlMultiline(str, wrapLength, newLineStr, true);
	}
	
	/**
	 * Uses a single space as the line break string, and escapes HTML.
	 */
	public static String wrapAsHtmlMultiline(String str, int wrapLength) {
		return wrapAsHtmlMultiline(str, wrapLength, " ");
	}
	
	public static String wrapAsHtmlMultiline(String str, int wrapLength, boolean escapeHtml) {
		return wrapAsHtmlMultiline(str, wrapLength, " ", escapeHtml);
	}
	
	public static String escapeHtml(String raw) {
		EscapeTool escaper = new EscapeTool();
		return escaper.html(raw);
	}
	
	/**
	 * Cuts at the first '$' to map a nested class to its outer file, e.g. "com.a.B$Inner" gives
	 * "com/a/B.java". A '$' at index 0 is left in place. Empty input gives null.
	 */
	public static String classNameToFileName(String className) {
		if (StringUtils.isEmpty(className)) {
			return null;
		}
		
		int pos = className.indexOf('$');
		if (pos>0)
			className = className.substring(0, pos);

		String fileName = className.replaceAll("\\.", "/");
		fileName += ".java";
		return fileName;
	}
	
	/**
	 * Either part may be empty; with an empty package no leading dot is added. If both are empty
	 * the name is "" and the result is null.
	 */
	public static String classNameToFileName(String packageName, String className) {
		String name = "";
		
		if (!StringUtils.isEmpty(packageName)) {
			name += packageName + ".";
		}
		
		if (!StringUtils.isEmpty(className)) {
			name += className;
		}

		return classNameToFileName(name);
	}
	
	public static String getPackageFromMethodName(String methodName) {
		return splitMethodName(methodName)[0];
	}
	
	public static String getClassFromMethodName(String methodName) {
		return splitMethodName(methodName)[1];
	}
	
	public static String getMethodFromMethodName(String methodName) {
		return splitMethodName(methodName)[2];
	}
	
	/**
	 * Keeps the parameter list if present, e.g. "com.a.B.run(int)" gives "run(int)" and
	 * "com.a.B.run" gives "run()". Empty input gives null.
	 */
	public static String getMethodSignature(String methodName) {
		if (isEmpty(methodName))
			return null;
		
		int pos = methodName.indexOf('(');
		String params;
		if (pos>0) 
			params = methodName.substring(pos);
		else 
			params = "()";
		
		return getMethodFromMethodName(methodName) + params;
	}
	
	/**
	 * Takes the last path segment and drops its last extension, e.g. "src/com/a/B.java" gives "B".
	 * A name whose only dot is at index 0 keeps it.
	 */
	public static String getClassNameFromFilePath(String filePath) {
		if (StringUtils.isEmpty(filePath))
			return null; 
		
		String fileName = getFileName(filePath);
		
		int pos = fileName.lastIndexOf(".");
		
		if (pos>0) {
			return fileName.substring(0, pos);
		}
		
		return fileName;
	}
	
	/**
	 * Resolves relativePath against each source root in order and uses the first existing file. If
	 * none exists, relativePath is returned unchanged. With no source roots, relativePath itself
	 * is treated as the absolute path.
	 */
	public static String getRelativePath(List<String> sourcePaths, String relativePath, String workspacePath) {
		if (StringUtils.isEmpty(relativePath))
			return null;
		
		if (sourcePaths == null || sourcePaths.size() == 0) {
			return getRelativePath(relativePath, workspacePath);
		}
		
		String absolutePath = null;
		for (String path: sourcePaths) {
			File file = new File(path, relativePath);
			if (file.exists()) {
				absolutePath = file.getAbsolutePath();
				break;
			}
		}
		
		if (absolutePath == null)
			return relativePath;
		
		return getRelativePath(absolutePath, workspacePath);
	}
	
	public static String getRelativePath(String absolutePath, String workspacePath) {
		return getRelativePath(absolutePath, workspacePath, true);
	}
	
	/**
	 * Marker inserted by wrapText when cropping.
	 */
	private static final String PATH_APPEND = "...";

	/**
	 * Both Windows and Unix separators, used by concatPath to trim ends and detect the separator
	 * style.
	 */
	private static char FILE_SEPERATORS[] = new char[] {'\\', '/'};

	/**
	 * Non-absolute paths are returned as given, and an empty workspace path returns absolutePath.
	 * The canonical form resolves ".." and links on both sides before comparing; an IOException is
	 * rethrown unchecked. An empty relative result falls back to absolutePath.
	 */
	public static String getRelativePath(String absolutePath, String workspacePath, boolean convertToCanonicalPath) {
		if (StringUtils.isEmpty(absolutePath))
			return null;
		if (StringUtils.isEmpty(workspacePath))
			return absolutePath;
		if (!FileUtils.isAbsolutePath(absolutePath)) {
			return absolutePath;
		}
		
		String relativePath;
		
		if (convertToCanonicalPath) {
			File file1 = new File(absolutePath);
			File file2 = new File(workspacePath);
			
			try {
				String canonicalPath1 = file1.getCanonicalPath();
				String canonicalPath2 = file2.getCanonicalPath();
				
				relativePath = com.welremex.quickbuild.util.FileUtils.getRelativePath(canonicalPath1, canonicalPath2);
			} catch (IOException e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
		} else {
			relativePath = com.welremex.quickbuild.util.FileUtils.getRelativePath(absolutePath, workspacePath);	
		}

		if (StringUtils.isEmpty(relativePath)) {
			return absolutePath;
		}

		return relativePath;
	}
	
	/**
	 * Removes at most one separator from the end of path1 and the start of path2, then rewrites
	 * path2 to path1's separator. For example, "C:\work\" and "/src/a.txt" give
	 * "C:\work\src\a.txt". Either side empty returns the other unchanged.
	 */
	public static String concatPath(String path1, String path2) {
		if (StringUtils.isEmpty(path1))
			return path2;
		if (StringUtils.isEmpty(path2))
			return path1;
		
		char c = path1.charAt(path1.length() - 1);
		if (ArrayUtils.contains(FILE_SEPERATORS, c)) {
			path1 = path1.substring(0, path1.length() - 1);
		}

		c = path2.charAt(0);
		if (ArrayUtils.contains(FILE_SEPERATORS, c)) {
			path2 = path2.substring(1);
		}

		// separator used by path1, '/' if it has none
		c = '/';
		for (int i=0; i<path1.length(); i++) {
			if (ArrayUtils.contains(FILE_SEPERATORS, path1.charAt(i))) {
				c = path1.charAt(i);
				break;
			}
		}

		// Defaults to path1's separator so a path2 without separators is never rewritten.
		char sep2 = c;
		for (int i=0; i<path2.length(); i++) {
			if (ArrayUtils.contains(FILE_SEPERATORS, path2.charAt(i))) {
				sep2 = path2.charAt(i);
				break;
			}
		}

		if (c != sep2) {
			// use the same file separator.
			path2 = path2.replace(sep2, c);
		}

		return path1 + c + path2;
	}
	
	public static String getPackageNameFromClassName(String className) {
		return splitClassName(className)[0];
	}
	
	public static String getClassNameFromClassName(String className) {
		return splitClassName(className)[1];
	}
	
	/**
	 * Always returns two non-null entries, package then simple name. "Foo" gives ["", "Foo"]; a
	 * dot at index 0 is not treated as a split point.
	 */
	public static String[] splitClassName(String className) {
		String[] result = new String[2];
		
		result[0] = "";
		result[1] = "";
		
		if (StringUtils.isEmpty(className))
			return result;
		
		int pos = className.lastIndexOf(".");
		if (pos>0) {
			result[0] = className.substring(0, pos);
			result[1] = className.substring(pos+1);
		}
		else
			result[1] = className;
		
		return result;
	}
	
	/**
	 * Trims each element and drops empty ones, e.g. " a, ,b " gives ["a", "b"]. Null or empty
	 * input gives an empty array.
	 */
	public static String[] splitCsv(String str) {
		if (Strings.isNullOrEmpty(str))
			return new String[0];
		
		Iterable<String> elements = Splitter.on(',')
								.omitEmptyStrings()
								.trimResults()
								.split(str);
		return Iterables.toArray(elements, String.class);
	}
	
	/**
	 * Requires a non-null path. '/' is tried before '\', and a separator only at index 0 does not
	 * count, so "/foo" comes back whole.
	 */
	public static String getFileName(String path) {
		int pos = path.lastIndexOf('/');
		if (pos>0) 
			return path.substring(pos+1);
		else {
			pos = path.lastIndexOf('\\');
			if (pos>0)
				return path.substring(pos+1);
			else 
				return path;
		}
	}
	
	/**
	 * Mirrors getFileName: returns the part before the last separator, or the whole path if none
	 * is found after index 0.
	 */
	public static String getFilePath(String path) {
		int pos = path.lastIndexOf('/');
		if (pos>0) 
			return path.substring(0, pos);
		else {
			pos = path.lastIndexOf('\\');
			if (pos>0)
				return path.substring(0, pos);
			else 
				return path;
		}
	}
	
	/**
	 * Always returns three non-null entries: package, class, method. Parameters are dropped first,
	 * so "com.a.B.run(int)" gives ["com.a", "B", "run"]. A name without a dot fills only the
	 * method entry.
	 */
	public static String[] splitMethodName(String methodName) {
		String[] result = new String[3];
		
		result[0] = "";	// package;
		result[1] = "";	// class;
		result[2] = "";	// method;
		
		if (StringUtils.isEmpty(methodName))
			return result;
		
		int index = methodName.indexOf("(");	
		if (index>0)
			methodName = methodName.substring(0, index);
		
		index = methodName.lastIndexOf("."); 
		String className = null;
		if (index>0) {
			className = methodName.substring(0, index);
			result[2] = methodName.substring(index+1);
		} else {
			result[2] = methodName;
			return result;
		}
		
		String[] packageClass = splitClassName(className);
		result[0] = packageClass[0];
		result[1] = packageClass[1];

		return result;
	}
	
	/**
	 * Null build or empty path gives an empty list. Each committer entry has everything up to its
	 * first ':' removed; entries without a colon after index 0 are kept as they are.
	 */
	public static List<String> getCommitters(Build build, String path, boolean exactly) {
		if (StringUtils.isEmpty(path))
			return Collections.emptyList();
		
		List<String> committers;
		if (build != null) {
			if (exactly)
				committers = build.getCommitters(path);
			else {
				committers = build.getCommitters(path, exactly);
			}
		}
		else
			return Collections.emptyList();
		
		List<String> realNames = new ArrayList<String>();
		for (String committer: committers) {
			int pos = committer.indexOf(':');
			if (pos>0)
				committer = committer.substring(pos+1);
			realNames.add(committer);
		}
		
		return realNames;
	}
	
	/**
	 * Nested classes are mapped to their outer class file before the lookup.
	 */
	public static List<String> findCommittersByClassName(Build build, String className) {
		return ReportUtils.getCommitters(build, ReportUtils.classNameToFileName(className), false);
	}
	
	public static List<String> findCommittersByClassName(Build build, String packageName, String className) {
		return ReportUtils.getCommitters(build, ReportUtils.classNameToFileName(packageName, className), false);
	}

	public static final int NUM_OF_BUILDS = 50;
	
	public static Builds findBuilds(Long configurationId, DateRange dateRange, boolean excludingFailed) {
		return BuildUtils.findBuilds(configurationId, dateRange, excludingFailed);
	}
	
	/**
	 * Reads the configuration bound to the current Context, so it needs one to be set.
	 */
	public static long currentBuildCount() {
		Configuration config = Context.getConfiguration();
		
		return CacheManager.instance.getHistoryCount(config.getId());
	}
	
	/**
	 * Ids that resolve to no build are silently skipped; the remaining versions are joined with ",
	 * ".
	 */
	public static String buildIdsToVersions(List<Long> buildIds) {
		if (buildIds.size() == 0)
			return "";
		
		List<String> versions = new ArrayList<String>();

		BuildManager buildManager = Quickbuild.getInstance(BuildManager.class);
		for (Long buildId: buildIds) {
			Build build = buildManager.get(buildId);

			if (build != null) {
				versions.add(build.getVersion());
			}
		}
		
		return DataTypes.LIST.asString(versions, ", ");
	}
	
	public static BuildFragment getBuildFragment(Long buildId) {
		return BuildUtils.getBuildFragment(buildId);
	}

	public static boolean isValidBuild(Long buildId) {
		return BuildUtils.getBuildFragment(buildId) != null;
	}
	
	public static BuildFragment getBuildFragment(Long buildId, Session session) {
		return BuildUtils.getBuildFragment(buildId, session);
	}

	/**
	 * returns a hyperlink to the specified build.
	 */
	public static String hyperlinkBuild(BuildFragment build) {
		return hyperlinkBuild(build, 0);
	}
	
	public static String hyperlinkBuild(BuildFragment build, int cropLength) {
		return BuildUtils.hyperlinkBuild(build, cropLength, CROP_CENTER);
	}
	
	public static String hyperlinkBuild(BuildFragment build, int cropLength, int cropPosition) {
		return BuildUtils.hyperlinkBuild(build, cropLength, cropPosition);
	}

	public static String getBuildUrl(BuildFragment build) {
		return BuildUtils.getBuildUrl(build);
	}
	
	public static String getBuildUrl(Long buildId) {
		return BuildUtils.getBuildUrl(buildId);
	}
	
	public static String hyperlinkBuild(Long buildId) {
		return BuildUtils.hyperlinkBuild(buildId);
	}

	/**
	 * Generate the url of reportset, this can be used to generate link to designate reportset
	 * on build pages.
	 * 
	 * @param build The build this reportset belongs to
	 * @param tabName Which report tab this reportset belongs to
	 * @param subTab Sub tab of the report
	 * @param reportset Name of the reportset, omitted from the url if empty
	 * @return Url of reportset
	 */
	public static String getReportsetUrl(Build build, String tabName, String subTab, String reportset) {
		// For example, reportset "My Set" appends "?reportset=My+Set", since URLEncoder encodes a
		// space as '+'.
		StringBuffer sb = new StringBuffer();
		sb.append(build.getUrl()).append("/").append(tabName).append("/")
				.append(subTab);
		try {
			if (!Strings.isNullOrEmpty(reportset)) {
				sb.append("?reportset=")
						.append(URLEncoder.encode(reportset, Charsets.UTF_8.toString()));
			}
		} catch (UnsupportedEncodingException e) {
			throw Throwables.propagate(e);
		}
		return sb.toString();
	}
	
	public static String getBuildVersion(Long buildId) {
		return BuildUtils.getBuildVersion(buildId);
	}
	
	public static Builds getBuilds(List<Long> buildIds, int maxSize) {
		return BuildUtils.getBuilds(buildIds, maxSize);
	}
	
	/**
	 * Get all builds that are built in the date range for specified configuration.
	 */
	public static List<BuildFragment> getBuilds(Configuration configuration, Date fromDate, Date toDate) {
		return BuildUtils.getBuilds(configuration, fromDate, toDate);
	}

	public static List<BuildFragment> getLatestBuilds(Configuration configuration, int maxSize) {
		return BuildUtils.getLatestBuilds(configuration, maxSize);
	}

	/**
	 * The reversal mutates the caller's list before it is handed on.
	 */
	public static List<BuildFragment> getLatestBuilds(List<Long> buildIds, int maxSize) {
		// reverses the passed list in place
		Collections.reverse(buildIds);
		return BuildUtils.getBuilds(buildIds, maxSize);
	}

	public static List<BuildFragment> getLatestBuilds(List<Long> buildIds, int max, List<String> statuses, String acceptStatus) {
		return BuildUtils.getLatestBuilds(buildIds, max, statuses, acceptStatus);
	}

	public static Builds getBuilds(Configuration c, Long from, Long to, int size) {
		return BuildUtils.getBuilds(c, from, to, size);
	}
	
	/**
	 * Both values are first cast through the DATE data type. Equal dates, including both null,
	 * match at once. Otherwise DateUtils.isSameDay compares calendar days and throws
	 * IllegalArgumentException if exactly one of them is null.
	 */
	public static boolean isSameDay(Object lhs, Object rhs) {
		Date date1 = (Date) DataTypes.DATE.typeCast(lhs);
		Date date2 = (Date) DataTypes.DATE.typeCast(rhs);

		if (Objects.equal(date1, date2)) {
			return true;
		}

		return DateUtils.isSameDay(date1, date2);
	}
	
	/**
	 * Join the components of <code>iterable</code> into a single string, 
	 * separated by ", ". Null components are skipped.
	 */
	public static String joinIterables(Iterable<?> iterable) {
		return joinIterables(iterable, ", ");
	}
	
	/**
	 * A null or empty iterable gives "" without building a Joiner.
	 */
	public static String joinIterables(Iterable<?> iterable, String separator) {
		if (iterable == null || !iterable.iterator().hasNext()) {
			return "";
		}
		return Joiner.on(separator).skipNulls().join(iterable);
	}
	
	/**
	 * Format the specified object into a string using its actual data type. If 
	 * the specified pattern is not null, it is used while converting specified
	 * object into string otherwise no pattern is applied during conversion.
	 * 
	 * @param obj
	 * 			the specified object whose type is supposed to be the actual 
	 * 			data type as well
	 * 	
	 * @param pattern
	 * 			the pattern applied to format the specified object
	 * 
	 * @return
	 * 			the formatted string of the specified object, or "N/A" if it is null
	 */
	public static String format(Object obj, String pattern) {
		if (obj == null) {
			return "N/A";
		}
		
		// The data type is chosen from the runtime value, while the three-argument overload takes
		// it by type name.
		DataType dataType = DataTypes.getDataType(obj);
		if (pattern == null) {
			return dataType.asString(obj);
		}
		return dataType.asString(obj, pattern);
	}
	
	/**
	 * Format the specified object into a string, provided with specified type.
	 * If the specified pattern is not null, it is used while converting
	 * specified object into string otherwise no pattern is applied during
	 * conversion.
	 * 
	 * @param obj
	 *            the specified object to be formatted
	 * @param type
	 *            the type of specified object
	 * @param pattern
	 *            the pattern of conversion, depending on data type
	 * 
	 * @return the formatted string value of the specified object, or "N/A" if it is null
	 */
	public static String format(Object obj, String type, String pattern) {
		if (obj == null) {
			return "N/A";
		}
		DataType dataType = DataTypes.getDataType(type);
		if (pattern == null) {
			return dataType.asString(obj);
		}
		return dataType.asString(obj, pattern);
	}
	
	/**
	 * Formats through the duration data type without a pattern; null gives "N/A".
	 */
	public static String formatDuration(Object obj) {
		return format(obj, DataTypes.DURATION.getType(), null);
	}

	/**
	 * Returns at most the first length characters, e.g. ("abcdef", 3) gives "abc". Empty input
	 * gives "NA".
	 */
	public static String firstOf(String str, int length) {
		if (isEmpty(str))
			return "NA";
		
		if (str.length()<=length)
			return str;
		else
			return str.substring(0, length);
	}
	
	public static <T> T getFirst(Iterable<T> iterable, T defaultValue) {
		return Iterables.getFirst(iterable, defaultValue);
	}

	public static <T> T getLast(Iterable<T> iterable, T defaultValue) {
		return Iterables.getLast(iterable, defaultValue);
	}
	
	public static double divide(Number part, Number total) {
		return MathUtils.divide(part, total);
	}
	
	public static double divide(int part, int total) {
		return MathUtils.divide(part, total);
	}
	
	/**
	 * Formats a JUnit message as HTML. Multiple parts of the message, separated
	 * by the line separator marker, are rendered as an ordered list.
	 */
	public static String formatJUnitMessageAsHtml(String original) {
		if (StringUtils.isEmpty(original))
			return "";
		
		// Splits on the marker and drops empty pieces; with one piece left, the original text is
		// shown as a single escaped block.
		List<String> messages = Lists.newArrayList(Splitter.on("___QB__LINE__SEP___").omitEmptyStrings().split(original));
		
		StringBuffer sb = new StringBuffer();
		if (messages.size()>1) {
			sb.append("<ol>");
			int i=0;
			for (String each: messages) {
				each = StringEscapeUtils.escapeHtml(each);
				sb.append("<li><pre>").append(each).append("</pre></li>");
				// Stops after a fixed number of items; the paragraph below signals that more
				// messages were cut off.
				if (i++ > 5)
					break;
			}
			sb.append("</ol>");
			if (messages.size()>5) {
				sb.append("<p>").append("...").append("</p>");
			}
		} else {
			sb.append("<pre>").append(StringEscapeUtils.escapeHtml(original)).append("</pre>");
		}

		return sb.toString();
	}
	
}
