package com.welremex.quickbuild.addons.jira.model;

import com.welremex.quickbuild.addons.jira.service.QuickBuild;
import com.welremex.quickbuild.addons.jira.utils.XMLHelper;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Reads the XML the server's REST /rest/jira answers: a list element whose children are builds
 * (id, version, status, beginDate, duration, scheduled, requester) or changesets (id, comment,
 * user, date, repositoryName, repositoryType, buildId and modifications with action, path,
 * edition and previousEdition), written by XStream. Elements are read by name, so the names of
 * the list and item elements do not matter.
 */
public class JerseyParser {

	/** XStream's date format, then the same without milliseconds. */
	private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss.S z", "yyyy-MM-dd HH:mm:ss z"};

	@SuppressWarnings("unchecked")
	private static List<Element> items(String xml) {
		try {
			Element root = XMLHelper.readXML(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getRootElement();
			return root.elements();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static List<BuildFragment> parseBuilds(QuickBuild server, String xml) {
		List<BuildFragment> builds = new ArrayList<BuildFragment>();
		for (Element each: items(xml)) {
			BuildFragment build = new BuildFragment(server);
			build.setId(toLong(each.elementTextTrim("id")));
			build.setVersion(each.elementTextTrim("version"));
			build.setStatus(each.elementTextTrim("status"));
			build.setBeginDate(toDate(each.elementTextTrim("beginDate")));
			build.setDuration(toLong(each.elementTextTrim("duration")));
			build.setScheduled(Boolean.parseBoolean(each.elementTextTrim("scheduled")));
			build.setRequester(each.elementTextTrim("requester"));
			builds.add(build);
		}
		return builds;
	}

	@SuppressWarnings("unchecked")
	public static List<Changeset> parseChanges(String xml) {
		List<Changeset> changes = new ArrayList<Changeset>();
		for (Element each: items(xml)) {
			Changeset changeset = new Changeset();
			changeset.setId(each.elementTextTrim("id"));
			changeset.setComment(each.elementText("comment"));
			changeset.setUser(each.elementTextTrim("user"));
			changeset.setDate(toDate(each.elementTextTrim("date")));
			changeset.setRepositoryName(each.elementTextTrim("repositoryName"));
			changeset.setRepositoryType(each.elementTextTrim("repositoryType"));
			changeset.setBuildId(toLong(each.elementTextTrim("buildId")));
			Element modifications = each.element("modifications");
			if (modifications != null) {
				for (Element m: modifications.elements()) {
					Modification modification = new Modification();
					modification.setAction(m.elementTextTrim("action"));
					modification.setPath(m.elementTextTrim("path"));
					modification.setEdition(m.elementTextTrim("edition"));
					modification.setPreviousEdition(m.elementTextTrim("previousEdition"));
					changeset.getModifications().add(modification);
				}
			}
			changes.add(changeset);
		}
		return changes;
	}

	private static Long toLong(String text) {
		return StringUtils.isBlank(text) ? null : Long.valueOf(text);
	}

	/**
	 * XStream's format ("2020-03-05 14:07:09.123 UTC"), ISO 8601, or milliseconds since 1970.
	 */
	private static Date toDate(String text) {
		if (StringUtils.isBlank(text))
			return null;
		for (String each: DATE_FORMATS) {
			try {
				return new SimpleDateFormat(each, Locale.ENGLISH).parse(text);
			} catch (ParseException e) {
				// try the next format
			}
		}
		Date date = XMLHelper.parseISO8601Date(text);
		if (date != null)
			return date;
		if (StringUtils.isNumeric(text))
			return new Date(Long.parseLong(text));
		throw new IllegalArgumentException("Unrecognized date: " + text);
	}
}
