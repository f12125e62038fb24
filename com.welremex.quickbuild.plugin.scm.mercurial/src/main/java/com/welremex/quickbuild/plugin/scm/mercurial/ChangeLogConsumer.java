/*
 * Collects the output of an hg log run with the XML style and turns it into changesets. parse
 * walks each logentry element in document order, reading author, ISO-8601 date, message, node id
 * and numeric revision. It maps each path's action letter through getAction into a Modification.
 * An entry that touches .hgtags is dropped from the result, and the other entries keep the order
 * the log produced.
 */
package com.welremex.quickbuild.plugin.scm.mercurial;

import com.welremex.quickbuild.log.Log;
import com.welremex.quickbuild.plugin.scm.helper.ScmException;
import com.welremex.quickbuild.plugin.scm.helper.TooBigXMLLogException;
import com.welremex.quickbuild.plugin.scm.helper.consumer.LineListConsumer;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.Modification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class ChangeLogConsumer extends LineListConsumer {
	private static final DateTimeFormatter ISO8601 = ISODateTimeFormat.dateTimeNoMillis();

	private static final String HGTAGS = ".hgtags";
	
	public ChangeLogConsumer() {
		// Captures the command's output at debug log level, decoded as UTF-8; getChanges reads it
		// back through getContent.
		super(Log.LogLevel.DEBUG, "UTF-8");
	}
	
	public List<Changeset> getChanges() {
		return parse(getContent());
	}
	
	@SuppressWarnings("unchecked")
	public static List<Changeset> parse(String xml) {
		// The 10,000,000 character cap is tested before the blank check, so an oversize log throws
		// TooBigXMLLogException instead of being parsed; blank input then gives an empty list.
		if (xml.length() > 10000000)
			throw new TooBigXMLLogException();
			
		if (StringUtils.isBlank(xml)) {
			return Collections.emptyList();
		}
		try {
			Document doc = DocumentHelper.parseText(xml);
			List<Changeset> changes = new ArrayList<Changeset>();
			// previous holds the entry just before the current one in the document, even one
			// dropped for .hgtags, and it supplies each modification's previous edition; the first
			// entry's modifications get none.
			HgChangeset previous = null;
			for (Element each : doc.getRootElement().elements(
					"logentry")) {
				HgChangeset change = new HgChangeset();
				change.setUser(each.valueOf("./author"));
				DateTime dt = ISO8601.parseDateTime(each.valueOf("./date"));
				change.setDate(dt.toDate());
				change.setComment(each.valueOf("./msg"));
				String revision = each.valueOf("./@revision");
				String node = each.valueOf("./@node");

				change.setId(node);
				// The revision attribute must be a decimal integer, or Integer.valueOf throws
				// NumberFormatException.
				change.setRevno(Integer.valueOf(revision));

				List<Element> paths = (List<Element>) (List<?>) each.selectNodes("./paths/path");
				List<Modification> modifications = new ArrayList<Modification>();
				boolean forTag = false;
				for (Element path : paths) {
					String p = path.getTextTrim();
					// Once .hgtags is seen, the whole entry counts as a tagging commit: the scan
					// stops and the entry is not added, though paths listed before it were already
					// collected.
					if (HGTAGS.equalsIgnoreCase(p)) {
						forTag = true;
						break;
					}
					Modification m = new Modification();
					String actionCode = path.valueOf("./@action");
					com.welremex.quickbuild.repositorysupport.Modification.Action action = getAction(actionCode
							.charAt(0));
					// Paths whose action letter getAction does not know are left out instead of
					// failing the parse.
					if (action == null)
						continue;
					m.setAction(action);
					m.setPath(p);
					m.setEdition(node);
					if (previous != null) {
						m.setPreviousEdition(previous.getId());
					}

					modifications.add(m);
				}
				change.setModifications(modifications);
				if (!forTag)
					changes.add(change);
				previous = change;
			}
			return changes;
		} catch (DocumentException e) {
			throw new ScmException("Parsing mercurial change log failed!", e);
		}

	}

	/**
	 * Maps the first letter of hg's action: R to DELETE, M or C to MODIFY, A to ADD, and anything
	 * else to null.
	 */
	static com.welremex.quickbuild.repositorysupport.Modification.Action getAction(char actionCode) {
		if (actionCode == 'R') {
			return com.welremex.quickbuild.repositorysupport.Modification.Action.DELETE;
		} else if (actionCode == 'M' || actionCode == 'C') {
			return com.welremex.quickbuild.repositorysupport.Modification.Action.MODIFY;
		} else if (actionCode == 'A') {
			return com.welremex.quickbuild.repositorysupport.Modification.Action.ADD;
		} else {
			return null;
		}
	}

}
