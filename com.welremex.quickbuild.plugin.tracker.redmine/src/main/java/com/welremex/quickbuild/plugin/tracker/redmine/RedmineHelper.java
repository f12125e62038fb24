/*
 * Maps between Redmine's issue XML and the tracker's Issue in both directions. parseIssue reads
 * the id and subject as text, takes referenced objects by their name attribute, and parses
 * timestamps as XML Schema dateTime values. mapToIssueDocument walks the map in its own iteration
 * order, so element order follows the order of the map passed in.
 */
package com.welremex.quickbuild.plugin.tracker.redmine;

import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.core.utils.TrackerHelper;

import java.util.Calendar;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Converts between Redmine's REST XML for issues and the tracker's Issue.
 */
public class RedmineHelper {

	/**
	 * Reads an <code>&lt;issue&gt;</code> document. The tracker becomes the issue type, the author
	 * the reporter. A null document gives null.
	 */
	public static Issue parseIssue(String xml) {
		if (xml == null)
			return null;
		Element root = XMLHelper.readXML(xml).getRootElement();
		Issue issue = new Issue();
		// The id is trimmed, but the subject keeps any surrounding whitespace.
		issue.setIssueKey(root.elementTextTrim("id"));
		issue.setSummary(root.elementText("subject"));
		issue.setIssueType(getName(root, "tracker"));
		issue.setStatus(getName(root, "status"));
		issue.setPriority(getName(root, "priority"));
		issue.setReporter(getName(root, "author"));
		issue.setAssignee(getName(root, "assigned_to"));
		issue.setCreated(parseTime(root.elementTextTrim("created_on")));
		issue.setUpdated(parseTime(root.elementTextTrim("updated_on")));
		return issue;
	}

	private static String getName(Element root, String elementName) {
		Element e = root.element(elementName);
		// For example, <status id="1" name="New"/> gives "New". A missing element gives null, so
		// an unassigned issue has a null assignee.
		return e == null ? null : e.attributeValue("name");
	}

	private static Calendar parseTime(String text) {
		// An absent or blank timestamp gives null rather than an error.
		if (StringUtils.isBlank(text))
			return null;
		try {
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(text).toGregorianCalendar();
		} catch (DatatypeConfigurationException e) {
			// A factory failure and text that cannot be parsed are both rethrown as
			// TrackerException. Only the second carries the text in its message.
			throw new TrackerException(e);
		} catch (IllegalArgumentException e) {
			throw new TrackerException("Unable to parse time '" + text + "'", e);
		}
	}

	/**
	 * Builds the <code>&lt;issue&gt;</code> document to post: each entry becomes a child element,
	 * except <code>cf_&lt;id&gt;</code> entries which go into the custom_fields array.
	 */
	public static Document mapToIssueDocument(Map<String, String> map) {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("issue");
		Element customFields = null;
		for (Map.Entry<String, String> entry: map.entrySet()) {
			String key = entry.getKey();
			// A null value is written as an empty element, not left out.
			String value = entry.getValue() == null ? "" : entry.getValue();
			// Only a cf_ key holding a number counts as a custom field, for example "cf_7" gives
			// 7. A cf_<name> key is written as a plain element.
			Long id = key.startsWith("cf_") ? TrackerHelper.extractLong(key) : null;
			if (id != null) {
				// The custom_fields array is created once, on the first custom field, so a map
				// without custom fields produces no empty array.
				if (customFields == null) {
					customFields = root.addElement("custom_fields");
					customFields.addAttribute("type", "array");
				}
				Element field = customFields.addElement("custom_field");
				field.addAttribute("id", id.toString());
				field.addElement("value").setText(value);
			} else {
				// Every other key becomes an element name as it stands, for example "priority_id".
				root.addElement(key).setText(value);
			}
		}
		return doc;
	}
}
