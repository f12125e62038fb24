/*
 * Collects an XML workspace listing from command output and turns it into Workspace objects.
 * consume ignores lines until one begins with an XML declaration or a workspaces element, then
 * keeps every following line. getWorkspaces and hasWorkspace each parse the whole buffer again and
 * map each workspace element through parseWorkspace. Parse failures are logged as warnings and
 * reported as no workspaces rather than thrown.
 */
package com.welremex.quickbuild.plugin.scm.tfs;

import com.welremex.quickbuild.log.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class TEEWorkspacesConsumer extends AbstractWorkspacesConsumer {
    
    private final StringBuffer sb = new StringBuffer();

    /**
     * Becomes true at the first XML line and never resets, so every later line is buffered.
     */
    boolean xmlStart = false;

    public TEEWorkspacesConsumer() {
        super(Log.LogLevel.DEBUG, null);
    }

    @Override
    public void consume(String line) {
        if (xmlStart) {
            // Lines are joined with a line break, as in the original output.
            sb.append('\n').append(line);
        } else {
            // Anything printed before the XML is dropped, so the buffer starts at the declaration
            // or the root element.
            if (line.trim().startsWith("<?xml") || line.trim().startsWith("<workspaces")) {
                xmlStart = true;
                sb.append(line);
            }
        }
    }

    private static Document parseXml(String xml) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            // Do not resolve external entities or DTDs
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e.getMessage(), e);
        }
        return reader.read(new StringReader(xml));
    }
    
    @Override
    public boolean hasWorkspace(Workspace expected) {
        // A null expectation is rejected up front rather than just never matching.
        if (expected == null) {
            throw new IllegalArgumentException("Expected workspace should not be null");
        }
        String xml = sb.toString();

        // The buffered XML is logged here as a whole rather than line by line in consume.
        logLine(xml);

        Document doc;
        try {
            doc = parseXml(xml);
            Element root = doc.getRootElement();
            for (Object each : root.elements("workspace")) {
                Workspace w = parseWorkspace((Element) each);
                // Matching relies on Workspace.equals, and the first equal workspace ends the
                // search.
                if (expected.equals(w)) {
                    return true;
                }
            }
            return false;
        } catch (DocumentException e) {
            logger.warn("Unable to parse the workspaces XML");
            return false;
        }
    }

    @Override
    public List<Workspace> getWorkspaces() {
        try {
            String xml = sb.toString();

            logLine(xml);

            Document doc = parseXml(xml);
            Element root = doc.getRootElement();
            List<Workspace> workspaces = new ArrayList<Workspace>();
            for (Object each : root.elements("workspace")) {
                Workspace w = parseWorkspace((Element) each);
                workspaces.add(w);
            }
            return workspaces;
        } catch (DocumentException e) {
            logger.warn("Unable to parse the workspaces XML");
            // An unparsable buffer gives an empty list, the same result as a listing with no
            // workspaces.
            return Collections.emptyList();
        }
    }
    
    @SuppressWarnings("rawtypes")
    private Workspace parseWorkspace(Element element) {

        Workspace workspace = new Workspace();
        workspace.setName(element.attributeValue("name"));
        workspace.setOwner(element.attributeValue("owner"));
        workspace.setServer(element.attributeValue("server"));
        
        // Each working-folder child becomes a WorkingFolder holding its server path and local
        // path.
        for (Object each : element.elements("working-folder")) {
            Element welement = (Element) each;
            WorkingFolder wf = new WorkingFolder();
            wf.setServerPath(welement.attributeValue("server-item"));
            wf.setLocalPath(welement.attributeValue("local-item"));
            
            String type = welement.attributeValue("type");
            // Only type 'cloak', in any case, marks the folder Cloaked. Any other or missing type
            // counts as Active, and the status is stored as the enum constant name.
            if ("cloak".equalsIgnoreCase(type)) {
                wf.setStatus(WorkingFolder.Status.Cloaked.name());
            } else {
                wf.setStatus(WorkingFolder.Status.Active.name());
            }
            
            workspace.addFolder(wf);
        }
        return workspace;
    }
}
