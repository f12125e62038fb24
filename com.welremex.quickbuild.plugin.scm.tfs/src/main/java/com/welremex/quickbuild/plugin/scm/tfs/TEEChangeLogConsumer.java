/*
 * Parses XML changeset history into Changesets. consume buffers every line, and getChanges parses
 * the whole buffer with dom4j. Each child of the root is treated as a changeset with id, committer
 * and date attributes, a comment child and item children. Items become Modifications whose action
 * comes from ActionMul, or MODIFY when no change type is given.
 */
package com.welremex.quickbuild.plugin.scm.tfs;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.log.Log;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.Modification;

import java.io.StringReader;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.xml.sax.SAXException;

public class TEEChangeLogConsumer extends AbstractChangeLogConsumer {

    boolean xmlStart = false;
    
    private final StringBuffer sb = new StringBuffer();

    public TEEChangeLogConsumer() {
        super(Log.LogLevel.DEBUG, null);
    }

    public TEEChangeLogConsumer(Log.LogLevel level) {
        super(level, null);
    }

    @Override
    public void consume(String line) {
        logLine(line);

        if (line.trim().startsWith("<?xml") || line.trim().startsWith("<history")) {
            xmlStart = true;
        }

        sb.append(line).append("\n");
    }
    
    /**
     * Matches ISO-style timestamps with milliseconds and a numeric zone offset written without a
     * colon.
     */
    static final DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    private static Document parseXml(String xml) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            // Do not resolve external entities or DTDs
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // Converting the SAXException from setFeature to DocumentException leaves callers only
            // one parse error type to handle.
            throw new DocumentException(e.getMessage(), e);
        }
        return reader.read(new StringReader(xml));
    }

    @SuppressWarnings("rawtypes")
    @Override
    public List<Changeset> getChanges() {
        String xml = sb.toString();
        // Blank output yields an empty list, which cannot be modified.
        if (StringUtils.isBlank(xml)) {
            return Collections.emptyList();
        }
        List<Changeset> changes = Lists.newArrayList();
        try {
            Document doc = parseXml(xml);
            for(Object each : doc.getRootElement().elements()){
                Element element = (Element) each;
                String id = element.attributeValue("id");
                // The id must be numeric; otherwise Long.valueOf throws NumberFormatException,
                // which is not caught here.
                Long lId = Long.valueOf(id);
                String committer = element.attributeValue("committer");
                
                // 去除域的影响，只用用户名
                int pos = committer.indexOf('\\');
                // pos > 0 strips a domain prefix, e.g. 'CORP\builder' becomes 'builder'. A name
                // that starts with a backslash is left as it is.
                if (pos > 0) committer = committer.substring(pos + 1);
                
                String d = element.attributeValue("date");
                Date date = DATE_FORMATTER.parseDateTime(d).toDate();
                
                // XPath string value of the comment child.
                String comment = element.valueOf("./comment");
                Changeset changeset = new Changeset();
                // The changeset is added before it is filled, and the same object is updated
                // below.
                changes.add(changeset);
                changeset.setId(id);
                changeset.setComment(comment);
                changeset.setDate(date);
                changeset.setUser(committer);
                for(Object m : element.elements("item")){
                    Element mElement = (Element) m;
                    Modification mod = new Modification();
                    mod.setEdition(id);
                    // The previous edition is the id minus one, e.g. 100 gives '99'.
                    mod.setPreviousEdition(String.valueOf(lId  - 1));
                    mod.setPath(mElement.attributeValue("server-item"));
                    String changeType = mElement.attributeValue("change-type");
                    if (Strings.isNullOrEmpty(changeType)) {
                        // Items without a change type are treated as modifications
                        mod.setAction(Modification.Action.MODIFY);
                    } else {
                        mod.setAction(ActionMul.getInstance().getAction(changeType));
                    }
                    changeset.getModifications().add(mod);
                }
            }
            return changes;
        } catch (DocumentException e) {
            // Rethrown unchecked, so malformed XML aborts the whole call instead of returning
            // partial results.
            throw Throwables.propagate(e);
        }
    }
    
    /**
     * Parses one sample timestamp with DATE_FORMATTER and prints the resulting Date, as a manual
     * check of the pattern.
     */
    public static void main(String[] args) {
        String d = "2013-06-17T22:48:58.70+0800";
        Date date = DATE_FORMATTER.parseDateTime(d).toDate();
        System.out.println(date);
    }
}
