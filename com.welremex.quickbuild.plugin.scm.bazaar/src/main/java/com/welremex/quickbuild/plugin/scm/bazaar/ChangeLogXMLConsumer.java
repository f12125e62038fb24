/*
 * Builds Changesets from an XML revision log whose root holds log elements, each of which may nest
 * merged logs under a merge element. getChanges reads the collected text once, parses it with
 * dom4j and caches the result. parseChangeset emits each revision followed by its merged
 * revisions, depth-first, and parseModifications turns the affected-files sections into ADD,
 * MODIFY and DELETE entries. A revision matching excludeId is dropped together with everything
 * merged under it.
 */
package com.welremex.quickbuild.plugin.scm.bazaar;

import com.welremex.quickbuild.log.Log;
import com.welremex.quickbuild.plugin.scm.helper.ScmException;
import com.welremex.quickbuild.plugin.scm.helper.TooBigXMLLogException;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.Modification;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.xml.sax.SAXException;

public class ChangeLogXMLConsumer extends AbstractChangeLogConsumer {
	
	public ChangeLogXMLConsumer() {
		this(null);
	}
	
	public ChangeLogXMLConsumer(String excludeId) {
		this(Log.LogLevel.DEBUG, excludeId);
	}
	
	public ChangeLogXMLConsumer(Log.LogLevel level, String excludeId) {
		super(level, "UTF-8");
		this.excludeId = excludeId;
	}

	private final String excludeId;
	
	private List<Changeset> changesets = null;
	
	@Override
	public List<Changeset> getChanges() {
		// Parsing happens only on the first call; lines is cleared afterwards, and later calls
		// return the cached list without reading the content again.
		if (changesets == null) {
			changesets = parse(getContent());
			lines.clear();
		}
		return changesets;
	}
	
	private static final DateTimeFormatter DATE_FMT = DateTimeFormat.forPattern("EEE yyyy-MM-dd HH:mm:ss Z").withLocale(Locale.US); 
	
	public List<Changeset> parse(String xml) {
		// The size limit is checked first: more than ten million characters throws
		// TooBigXMLLogException, while empty text yields an immutable empty list.
		if (xml.length() > 10000000) {
			throw new TooBigXMLLogException();
		} else {
			if (StringUtils.isEmpty(xml))
				return Collections.emptyList();
			try {
				SAXReader reader = new SAXReader();
				// A document with a DOCTYPE declaration is rejected; that failure, like any other
				// parse error, surfaces as ScmException.
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document doc = reader.read(new StringReader(xml));
				// Only the root's direct log children are top-level revisions; merged ones are
				// reached by the recursion in parseChangeset.
				List<Element> logs = doc.getRootElement().elements("log");
				List<Changeset> changes = new ArrayList<Changeset>();
				for (Element each: logs) {
					List<Changeset> eachChanges = parseChangeset(each);
					changes.addAll(eachChanges);
				}
				return changes;
			} catch (DocumentException | SAXException e) {
				throw new ScmException("Unable to parse bazaar log xml", e);
			}
		}
	}

	private List<Changeset> parseChangeset(Element log) {
		List<Changeset> changes = new ArrayList<Changeset>();
		
		BzrChangeset c = new BzrChangeset();
		
		String revno = log.valueOf("./revno").trim();
		// Revision numbers are matched ignoring case and ids exactly; either match returns before
		// the merge children are visited, so the revisions nested under it are dropped too. A null
		// excludeId matches nothing.
		if (revno.equalsIgnoreCase(excludeId))
			return Collections.emptyList();
		
		c.setRevno(log.valueOf("./revno").trim());
		c.setId(log.valueOf("./revisionid").trim());
		String timestamp = log.valueOf("./timestamp");
		if (c.getId().equals(excludeId))
			return Collections.emptyList();
		
		c.setDate(DATE_FMT.parseDateTime(timestamp).toDate());
		c.setComment(log.elementText("message"));
		
		String user = log.valueOf("./committer");
		if (!StringUtils.isEmpty(user)) {
			// 'Some Name <mail>' is cut to 'Some Name'; a value with no ' <' after its first
			// character is kept whole.
			int pos = user.indexOf(" <");
			if (pos > 0) {
				user = user.substring(0, pos);
			}
		}
		c.setUser(user);
		
		List<Element> parents = (List<Element>) (List<?>) log.selectNodes("./parents/parent");
		// The first parent becomes the previous edition for modified and removed files; a revision
		// without parents gets null.
		String previousEdition = parents.isEmpty()?null:parents.get(0).getTextTrim();
		
		c.setModifications(parseModifications(log, c, previousEdition));
		changes.add(c);
		
		// Merged revisions follow their parent revision in document order, each followed in turn
		// by its own merged revisions.
		List<Element> elements = (List<Element>) (List<?>) log.selectNodes("./merge/log");
		for (Element each: elements) {
			List<Changeset> mergedChanges = parseChangeset(each);
			changes.addAll(mergedChanges);
		}
		
		return changes;
	}
	
	private List<Modification> parseModifications(Element node, BzrChangeset c, String previousEdition) {
		List<Modification> modifications = new ArrayList<Modification>();
		
		// Sections are handled as added, modified, removed, renamed, so the result groups entries
		// in that order whatever the document's order.
		Element added = (Element) node.selectSingleNode("./affected-files/added");
		if (added != null) {
			List<Element> elements = added.elements();
			for (Element each: elements) {
				BzrModification m = parseModification(each);
				m.setAction(Modification.Action.ADD);
				m.setEdition(c.getId());
				m.setRevno(c.getRevno());
				m.setPreviousEdition(null);
				modifications.add(m);
			}
		}
		
		Element modified = (Element) node.selectSingleNode("./affected-files/modified");
		if (modified != null) {
			List<Element> elements = modified.elements();
			for (Element each: elements) {
				BzrModification m = parseModification(each);
				m.setAction(Modification.Action.MODIFY);
				m.setEdition(c.getId());
				m.setRevno(c.getRevno());
				m.setPreviousEdition(previousEdition);
				modifications.add(m);
			}
		}
		
		Element removed = (Element) node.selectSingleNode("./affected-files/removed");
		if (removed != null) {
			List<Element> elements = removed.elements();
			for (Element each: elements) {
				// Removed entries carry no edition and no revision number; only the previous
				// edition ties them to history.
				Modification m = parseModification(each);
				m.setAction(Modification.Action.DELETE);
				m.setEdition(null);
				m.setPreviousEdition(previousEdition);
				modifications.add(m);
			}
		}
	
		Element renamed = (Element) node.selectSingleNode("./affected-files/renamed");
		if (renamed != null) {
			List<Element> elements = renamed.elements();
			for (Element each: elements) {
				// delete old path
				BzrModification m = new BzrModification();
				// A rename gives a DELETE of the oldpath attribute, then an ADD of the element
				// text; directory paths get exactly one trailing slash, e.g. 'docs//' becomes
				// 'docs/'.
				String fromPath = each.attributeValue("oldpath");
				Modification.PathType pathType = each.getName().equalsIgnoreCase("directory")?Modification.PathType.DIR:null;
				m.setAction(Modification.Action.DELETE);
				m.setEdition(null);
				m.setPreviousEdition(previousEdition);
				m.setPath(fromPath);
				if (pathType == Modification.PathType.DIR)
						m.setPath(StringUtils.stripEnd(m.getPath(), "/") + "/");
				m.setPathType(pathType);
				modifications.add(m);
				
				// add new path
				m = new BzrModification();
				String toPath = each.getText();
				m.setAction(Modification.Action.ADD);
				m.setPath(toPath);
				m.setEdition(c.getId());
				m.setRevno(c.getRevno());
				m.setPreviousEdition(null);
				m.setPathType(pathType);
				if (pathType == Modification.PathType.DIR)
						m.setPath(StringUtils.stripEnd(m.getPath(), "/") + "/");
				modifications.add(m);
			}
		}

		return modifications;
	}

	private static BzrModification parseModification(Element node) {
		BzrModification m = new BzrModification();
		// The element text is the path, untrimmed; a 'directory' element sets PathType.DIR, any
		// other leaves the type unset.
		m.setPath(node.getText());
		if (node.getName().equalsIgnoreCase("directory"))
			m.setPathType(Modification.PathType.DIR);
		
		return m;
	}
}
