/*
 * Helpers for the TeamForge client: a MIME type guess for file names, and the mapping of text
 * attribute names onto ArtifactSoapDO setters that CollabNetApp.createArtifact and updateIssue run
 * before saving. Numbers go through toInt, and flex fields live in the artifact's three parallel
 * arrays of names, values and types.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.utils;

import com.collabnet.ce.soap50.types.SoapFieldValues;
import com.collabnet.ce.soap50.webservices.tracker.ArtifactSoapDO;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.teamforge.CTFConstants;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class CTFUtils {

	private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

	/**
	 * The MIME type guessed from the file name's extension, application/octet-stream if unknown.
	 */
	public static String getMimeType(String path) {
		// Only the file name part is looked up in the JDK's file name map, so 'dist/app.jar' is
		// matched as 'app.jar'; a null answer falls back to the default.
		String type = URLConnection.getFileNameMap().getContentTypeFor(FilenameUtils.getName(path));
		return type == null ? DEFAULT_MIME_TYPE : type;
	}

	/**
	 * Applies attributes named by the {@link CTFConstants} values (case insensitive) to the
	 * artifact; a name starting with "flex:" sets the flex field of that name. Comments are not
	 * artifact data and are skipped. An unknown name or a malformed number gives a
	 * TrackerException.
	 */
	public static <T extends ArtifactSoapDO> T updateArtifact2(T artifact, Map<String, String> attributes) {
		// Entries are applied in the map's iteration order, so when two names set one property,
		// such as RELEASEID and REPORTED_RELEASE_ID, whichever comes last wins, which for a
		// HashMap is not fixed. Autosumming takes any text: only 'true', in any case, gives true,
		// anything else false with no error.
		for (Map.Entry<String, String> entry: attributes.entrySet()) {
			String name = entry.getKey();
			String value = entry.getValue();
			// Tested first, so a name with the flex prefix never reaches the fixed attributes; the
			// rest is trimmed, so 'flex: Severity' sets the flex field 'Severity'.
			if (name.regionMatches(true, 0, CTFConstants.FLEX_PREFIX, 0, CTFConstants.FLEX_PREFIX.length()))
				setFlexField(artifact, name.substring(CTFConstants.FLEX_PREFIX.length()).trim(), value);
			else if (name.equalsIgnoreCase(CTFConstants.COMMENT))
				continue;
			else if (name.equalsIgnoreCase(CTFConstants.TITLE))
				artifact.setTitle(value);
			else if (name.equalsIgnoreCase(CTFConstants.DESCRIPTION))
				artifact.setDescription(value);
			else if (name.equalsIgnoreCase(CTFConstants.GROUP))
				artifact.setGroup(value);
			else if (name.equalsIgnoreCase(CTFConstants.STATUS))
				artifact.setStatus(value);
			else if (name.equalsIgnoreCase(CTFConstants.CATEGORY))
				artifact.setCategory(value);
			else if (name.equalsIgnoreCase(CTFConstants.CUSTOMER))
				artifact.setCustomer(value);
			else if (name.equalsIgnoreCase(CTFConstants.PRIORITY))
				artifact.setPriority(toInt(name, value));
			else if (name.equalsIgnoreCase(CTFConstants.ESTIMATEDEFFORT))
				artifact.setEstimatedEffort(toInt(name, value));
			else if (name.equalsIgnoreCase(CTFConstants.REMAININGEFFORT))
				artifact.setRemainingEffort(toInt(name, value));
			else if (name.equalsIgnoreCase(CTFConstants.ACTUAL_EFFORT))
				artifact.setActualEffort(toInt(name, value));
			else if (name.equalsIgnoreCase(CTFConstants.POINTS))
				artifact.setPoints(toInt(name, value));
			else if (name.equalsIgnoreCase(CTFConstants.AUTOSUMMING))
				artifact.setAutosumming(Boolean.parseBoolean(value));
			else if (name.equalsIgnoreCase(CTFConstants.ASSIGNEDTO))
				artifact.setAssignedTo(value);
			else if (name.equalsIgnoreCase(CTFConstants.RELEASEID) || name.equalsIgnoreCase(CTFConstants.REPORTED_RELEASE_ID))
				artifact.setReportedReleaseId(value);
			else if (name.equalsIgnoreCase(CTFConstants.RESOLVED_RELEASE_ID))
				artifact.setResolvedReleaseId(value);
			else if (name.equalsIgnoreCase(CTFConstants.PLANNINGFOLDER))
				artifact.setPlanningFolderId(value);
			else if (name.equalsIgnoreCase(CTFConstants.FOLDERID) || name.equalsIgnoreCase(CTFConstants.TRACKER))
				artifact.setFolderId(value);
			else
				throw new TrackerException("Unknown artifact attribute '" + name + "'.");
		}
		// The same object that came in, changed in place; returning it lets callers pass it
		// straight to updateIssue.
		return artifact;
	}

	private static int toInt(String name, String value) {
		try {
			// Trimmed first, so ' 3 ' gives 3; '3.5' or '' gives a TrackerException naming the
			// attribute.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new TrackerException("Attribute '" + name + "' needs a number, but is '" + value + "'.");
		}
	}

	private static void setFlexField(ArtifactSoapDO artifact, String name, String value) {
		SoapFieldValues flex = artifact.getFlexFields();
		// An artifact without flex fields gets a new holder, set on it at the end.
		if (flex == null)
			flex = new SoapFieldValues();
		// The arrays are copied into ArrayLists because Arrays.asList lists have a fixed size and
		// cannot take an appended field; a null array starts an empty list.
		List<String> names = flex.getNames() == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(flex.getNames()));
		List<Object> values = flex.getValues() == null ? new ArrayList<Object>() : new ArrayList<Object>(Arrays.asList(flex.getValues()));
		List<String> types = flex.getTypes() == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(flex.getTypes()));
		int index = names.indexOf(name);
		if (index >= 0) {
			// Names match exactly, case included; an existing field only has its value replaced
			// and keeps its type, so values [Low] for names [Severity] become [High].
			values.set(index, value);
		} else {
			names.add(name);
			values.add(value);
			// A new field is appended to all three lists at the same index, with type String,
			// keeping the arrays parallel.
			types.add("String");
		}
		flex.setNames(names.toArray(new String[names.size()]));
		flex.setValues(values.toArray());
		flex.setTypes(types.toArray(new String[types.size()]));
		artifact.setFlexFields(flex);
	}
}
